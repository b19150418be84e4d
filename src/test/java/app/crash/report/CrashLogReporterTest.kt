/*
 * Robolectric tests of what CrashLogReporter makes of crash.log in the app's files directory. A
 * crash produces a span with device, user and crash details plus an ERROR log record. An ANR
 * message produces an anr span type. A missing or empty file produces only a log record.
 * ExportedTelemetry captures exporter output as strings, so every check is a substring match.
 */
package app.crash.report

import agent.internal.core.telemetry.TelemetryRegistry
import android.app.ActivityManager
import android.os.BatteryManager
import android.provider.Settings
import io.ralvotro.sdk.ExportedTelemetry
import io.ralvotro.sdk.core.IMQA
import io.ralvotro.sdk.core.IMQAOption
import io.ralvotro.sdk.traceIdOf
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashLogReporterTest {
    @get:Rule
    val exported = ExportedTelemetry()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The file the reporter is expected to read and then delete.
     */
    private val crashLog = File(context.filesDir, "crash.log")

    /**
     * The fixed lines carry the session and screen names that the first test checks. The message
     * line decides exception.message, and for an ANRError message the span type. The exception
     * line after it still names the span.
     */
    private fun writeCrashLog(message: String) = crashLog.writeText(
        "trace\nspan\n1\n\nsession-1\nCartActivity\nactivity\n\n1700000000000\n0.5\n" +
            "$message\njava.lang.IllegalStateException: boom\n\tat shop.Cart.pay(Cart.kt:7)"
    )

    @Test
    fun initReportsTheCrashThatThePreviousRunLeft() {
        // Robolectric shadows fix the battery level, memory figures and device id that the crash
        // span must echo back.
        shadowOf(context.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4096; availMem = 1024 })
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-9")
        // Set before init because the report runs inside init.
        IMQA.custom.setupUserId("user-1")
        writeCrashLog("java.lang.IllegalStateException: boom")

        // init itself triggers the report; no explicit reportCrashLog call is needed.
        IMQA.init(context, IMQAOption())

        val span = exported.span("java.lang.IllegalStateException")
        listOf(
            "span.type=crash", "session.id=session-1", "screen.name=CartActivity", "user.id=user-1", "device.id=device-9",
            "battery.level=42", "memory.total=4096", "memory.free=1024", "network.cellular=true",
            "exception.message=java.lang.IllegalStateException: boom", "at shop.Cart.pay(Cart.kt:7)"
        ).forEach { assertTrue(it, span.contains(it)) }
        val log = exported.logRecords.last()
        // The log record must share the crash span's trace id.
        assertTrue(log, log.startsWith("2023-11-14T22:13:20Z ERROR 'java.lang.IllegalStateException: boom' : ${traceIdOf(span)}"))
        assertTrue(log, log.contains("log.tag=\"CrashLogManager\"") && log.contains("user.id=\"user-1\""))
        // After the report, the user id is reset to empty and the file is deleted.
        assertEquals("", IMQA.custom.userId)
        assertFalse(crashLog.exists())
    }

    @Test
    fun anrMessageMakesAnAnrSpan() {
        // init runs first so that its own report finds no file; the explicit call then reads the
        // ANR log.
        IMQA.init(context, IMQAOption())
        writeCrashLog("ANRError: main thread blocked")
        CrashLogReporter.reportCrashLog(context, null)

        assertTrue(exported.span("java.lang.IllegalStateException").contains("span.type=anr"))
    }

    @Test
    fun missingOrEmptyFileIsLoggedNotReported() {
        IMQA.init(context, IMQAOption())
        // With no file, init's report writes only a 'File Not Exist' INFO record.
        assertTrue(exported.logRecords.single().contains("INFO 'File Not Exist'"))

        crashLog.writeText("")
        val span = TelemetryRegistry.getTracer().spanBuilder("screen").startSpan()
        // Passing a span makes the 'File Empty' record carry that span's trace and span ids.
        CrashLogReporter.reportCrashLog(context, span)

        assertTrue(exported.logRecords.last().contains("INFO 'File Empty' : ${span.spanContext.traceId} ${span.spanContext.spanId}"))
        assertTrue(exported.spans.isEmpty())

        crashLog.writeText("trace")
        // runCatching tolerates a failure on this truncated file; either way, the test requires
        // the file to be deleted afterwards.
        runCatching { CrashLogReporter.reportCrashLog(context, span) }
        assertFalse(crashLog.exists())
    }
}
