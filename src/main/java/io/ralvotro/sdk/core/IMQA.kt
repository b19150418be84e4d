/*
 * Entry point of the SDK. init stores the option, draws a new random session id, sets up telemetry
 * and system info, and then reports any crash log an earlier run left. The service getters read
 * the stored option, so before init they return IMQAOption's defaults.
 */
package io.ralvotro.sdk.core

import agent.internal.core.telemetry.TelemetryRegistry
import android.content.Context
import apm.agent.core.sysinfo.SystemInfoManager
import app.crash.report.CrashLogReporter
import io.ralvotro.sdk.custom.CustomAttributes
import java.util.UUID

object IMQA {
    var option = IMQAOption()
        private set

    val custom = CustomAttributes()

    // Name of the click root span that the next HTTP call joins; "" when none.
    var clickRootSpanName = ""

    private var sessionId = ""

    fun init(context: Context, option: IMQAOption) {
        this.option = option
        // A new UUID on every init, so each init starts a new session.
        sessionId = UUID.randomUUID().toString()
        TelemetryRegistry.init(option)
        SystemInfoManager.init(context)
        // Placed after the telemetry and system info setup; the tests expect the resulting crash
        // span to carry device, battery and memory values.
        CrashLogReporter.reportCrashLog(context, null)
    }

    fun getSessionId() = sessionId

    fun getServiceName() = option.serviceName

    fun getServiceVersion() = option.serviceVersion

    fun getServiceKey() = option.serviceKey

    fun getSharedSession() = option.sharedSession
}
