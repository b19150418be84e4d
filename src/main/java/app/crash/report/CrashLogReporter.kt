/*
 * Reads a crash record saved as crash.log in the app's files directory, deletes it, and reports it
 * as an error span plus a matching error log record. reportCrashLog parses fixed line positions
 * from the file and builds a span started at the recorded crash time. Device, battery, memory and
 * network attributes come from SystemInfoManager at report time, not at crash time. The log record
 * is tied to that span's trace and span ids, the stored user id is cleared, and the span is ended
 * last at the same timestamp.
 */
package app.crash.report

import apm.agent.core.logging.CrashLogger
import agent.internal.core.telemetry.TelemetryRegistry
import agent.internal.core.telemetry.attributes.AttributeNames
import apm.agent.core.sysinfo.SystemInfoManager
import android.content.Context
import android.util.Log
import io.ralvotro.sdk.core.IMQA
import java.io.File
import java.io.FileReader
import java.util.concurrent.TimeUnit
import shaded.io.opentelemetry.api.logs.Severity
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.SpanContext
import shaded.io.opentelemetry.api.trace.StatusCode
import shaded.io.opentelemetry.api.trace.TraceFlags
import shaded.io.opentelemetry.api.trace.TraceState

object CrashLogReporter {

    /**
     * The span argument is read only when the file is empty, as the context for that log entry;
     * the report itself is built entirely from the file's contents.
     */
    fun reportCrashLog(context: Context, span: Span?) {
        val file = File(context.filesDir, "crash.log")

        // Check if the file exists
        if (!file.exists()) {
            // No file means there is no pending crash, so nothing is built and the log carries no
            // span context.
            CrashLogger.log("CrashLogManager", "File Not Exist", null)
            return
        }

        // Read all lines from the file
        val lines = FileReader(file).use { it.readLines() }

        // Check if lines variable is empty (file may be empty)
        if (lines.isEmpty()) {
            // This return comes before the delete below, so an empty file stays in place and each
            // later call stops here again.
            CrashLogger.log("CrashLogManager", "File Empty", span?.spanContext)
            return
        }

        // The file is deleted before its fields are read, so a later call stops at the existence
        // check instead of reporting the same crash twice.
        file.delete()

        // Extract parent span context data from lines variable
        val traceId = lines[0]
        // Fixed layout: the file needs at least eleven lines, or indexing throws after the file is
        // already gone; index 7 is never read.
        val spanId = lines[1]
        // toByte throws on a non-numeric line or a value outside -128..127.
        val traceFlags = lines[2].toByte()
        val traceState = lines[3]
        val sessionId = lines[4]
        val screenName = lines[5]
        val screenType = lines[6]
        // Epoch milliseconds, since it is used with TimeUnit.MILLISECONDS as both the span's start
        // and end and the log timestamp.
        val date = lines[8].toLong()
        val cpuInfo = lines[9]
        val errorStr = lines[10]
        // Everything from index 11 on is the stack trace, rejoined with newlines, so a file of 14
        // lines yields a three-line trace.
        val stacktrace = lines.drop(11).joinToString("\n")

        Log.i("error", "sessionId:after:$sessionId")

        // Extract error type from the stack trace
        val errorType = stacktrace.substringBefore(":")

        // The exception type comes from the text before the first colon of the stack trace, for
        // example "java.lang.IllegalStateException: boom" gives "java.lang.IllegalStateException",
        // or the whole trace if it has no colon. The span is typed "anr" only when the message
        // contains ANRError.
        val spanType = if(errorStr.contains("ANRError")) "anr" else "crash"

        // The span is named after the exception type. Each missing info object or key falls back
        // to an empty string, so attributes are always set. setStatus returns the span, so
        // errorSpan holds the started span.
        val errorSpan = TelemetryRegistry.getTracer()
            .spanBuilder(errorType)
            .setAttribute(AttributeNames.SESSION_ID, sessionId)
            .setStartTimestamp(date, TimeUnit.MILLISECONDS)
            .setAttribute(AttributeNames.SOURCE_ADDRESS, SystemInfoManager.getPublicIp())
            .setAttribute(AttributeNames.SCREEN_NAME, screenName)
            .setAttribute(AttributeNames.SCREEN_TYPE, screenType)
            .setAttribute(AttributeNames.SPAN_TYPE, spanType)
            .setAttribute(AttributeNames.USER_ID, IMQA.custom.userId)
            .setAttribute(AttributeNames.AREA_CODE, IMQA.custom.areaCode)
            .setAttribute(AttributeNames.DEVICE_ID, SystemInfoManager.getDeviceInfo()?.toJsonObject()?.optString("deviceId", "") ?: "")
            .setAttribute(AttributeNames.DEVICE_MANUFACTURER, SystemInfoManager.getDeviceInfo()?.toJsonObject()?.optString("manufacturer", "") ?: "")
            .setAttribute(AttributeNames.DEVICE_BRAND, SystemInfoManager.getDeviceInfo()?.toJsonObject()?.optString("brand", "") ?: "")
            .setAttribute(AttributeNames.DEVICE_MODEL_IDENTIFIER, SystemInfoManager.getDeviceInfo()?.toJsonObject()?.optString("model", "") ?: "")
            .setAttribute(AttributeNames.NETWORK_CARRIER_NAME, "")
            .setAttribute(AttributeNames.DEVICE_BATTERY_LEVEL, SystemInfoManager.getBatteryInfo()?.toJsonObject()?.optString("level") ?: "")
            .setAttribute(AttributeNames.DEVICE_BATTERY_CHARGING, SystemInfoManager.getBatteryInfo()?.toJsonObject()?.optString("isCharging") ?: "")
            .setAttribute(AttributeNames.APP_CPU_USAGE, SystemInfoManager.getCpuInfo()?.toJsonObject()?.optString("user") ?: "")
            .setAttribute(AttributeNames.DEVICE_MEMORY_TOTAL, SystemInfoManager.getMemoryInfo()?.toJsonObject()?.optString("totalMemory") ?: "")
            .setAttribute(AttributeNames.DEVICE_MEMORY_FREE, SystemInfoManager.getMemoryInfo()?.toJsonObject()?.optString("freeMemory") ?: "")
            .setAttribute(AttributeNames.APP_MEMORY_ALLOCATED, SystemInfoManager.getMemoryInfo()?.toJsonObject()?.optString("allocated") ?: "")
            .setAttribute(AttributeNames.NETWORK_AVAILABLE, SystemInfoManager.getNetworkInfo()?.toJsonObject()?.optString("availableNetwork") ?: "")
            .setAttribute(AttributeNames.NETWORK_CELLULAR, SystemInfoManager.getNetworkInfo()?.toJsonObject()?.optString("hasMobileData") ?: "")
            .setAttribute(AttributeNames.NETWORK_WIFI, SystemInfoManager.getNetworkInfo()?.toJsonObject()?.optString("hasWifi") ?: "")
            .setAttribute(AttributeNames.EXCEPTION_TYPE, errorType)
            .setAttribute(AttributeNames.EXCEPTION_MESSAGE, errorStr)
            .setAttribute(AttributeNames.EXCEPTION_STACKTRACE, stacktrace)
            .startSpan()
            .setStatus(StatusCode.ERROR)

        // In OpenTelemetry Severity.ERROR has severity number 17, so this always resolves to
        // "ERROR".
        val severityText = when (Severity.ERROR.severityNumber) {
            in 1..4 -> "TRACE"
            in 5..8 -> "DEBUG"
            in 9..12 -> "INFO"
            in 13..16 -> "WARN"
            in 17..20 -> "ERROR"
            in 21..24 -> "FATAL"
            else -> "Unknown"
        }

        Log.d("CrashLogManager", "type:$errorType")
        Log.d("CrashLogManager", "severityText:$severityText")
        Log.d("CrashLogManager", "stacktrace:$stacktrace")
        Log.d("CrashLogManager", "traceId:${errorSpan.spanContext.traceId}")
        Log.d("CrashLogManager", "spanId:${errorSpan.spanContext.spanId}")
        Log.d("CrashLogManager", "date:${date}")

        // for User Identificaion
        val userId = IMQA.custom.userId
        // The id was copied above before clearing, so the log record still carries the user who
        // crashed while later reports start with no user id.
        if(IMQA.custom.userId.isNotEmpty()) {
            IMQA.custom.setupUserId("")
        }

        // Create a span context from the error span's ids with default flags and state
        val spanContext: SpanContext = SpanContext.create(
            errorSpan.spanContext.traceId,
            errorSpan.spanContext.spanId,
            TraceFlags.getDefault(),
            TraceState.getDefault()
        )

        // If the builder is null nothing is emitted, but the span is still ended below. Wrapping
        // the span context makes the log correlate with the error span's trace and span ids.
        CrashLogger.logRecordBuilder
            ?.setSeverity(Severity.ERROR)
            ?.setContext(shaded.io.opentelemetry.context.Context.current().with(Span.wrap(spanContext)))
            ?.setSeverityText(severityText)
            ?.setBody(errorStr)
            ?.setAttribute(AttributeNames.LOG_TAG, "CrashLogManager")
            ?.setAttribute(AttributeNames.SESSION_ID, sessionId)
            ?.setAttribute(AttributeNames.USER_ID, userId)
            ?.setAttribute(AttributeNames.AREA_CODE, IMQA.custom.areaCode)
            ?.setAttribute(AttributeNames.LOG_EXCEPTION_TYPE, errorType)
            ?.setAttribute(AttributeNames.LOG_EXCEPTION_MESSAGE, errorStr)
            ?.setAttribute(AttributeNames.LOG_EXCEPTION_STACKTRACE, stacktrace)
            ?.setAttribute(AttributeNames.LOG_SCREEN_NAME, screenName)
            ?.setTimestamp(date, TimeUnit.MILLISECONDS)
            ?.emit()

        // Ending at the start timestamp gives a zero-length span, and this happens only after the
        // log record has been emitted.
        errorSpan.end(date, TimeUnit.MILLISECONDS)
    }
}
