/*
 * Writes each message to Android's logcat. Once the telemetry logger exists, it also emits the
 * message as an INFO OpenTelemetry log record that carries the caller's tag.
 */
package apm.agent.core.logging

import agent.internal.core.telemetry.TelemetryRegistry
import agent.internal.core.telemetry.attributes.AttributeNames
import android.util.Log
import shaded.io.opentelemetry.api.logs.LogRecordBuilder
import shaded.io.opentelemetry.api.logs.Severity
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.SpanContext
import shaded.io.opentelemetry.context.Context

object CrashLogger {
    // A new builder each time; null before IMQA.init.
    val logRecordBuilder: LogRecordBuilder?
        get() = TelemetryRegistry.logger?.logRecordBuilder()

    fun log(tag: String, message: String, spanContext: SpanContext?) {
        Log.i(tag, message)
        // Before IMQA.init there is no logger, so only the logcat line is written.
        val builder = logRecordBuilder ?: return
        if (spanContext != null) {
            // Span.wrap needs no live span, only its ids. Putting it in the record's context links
            // the record to that trace and span.
            builder.setContext(Context.current().with(Span.wrap(spanContext)))
        }
        builder.setSeverity(Severity.INFO)
            .setSeverityText("INFO")
            .setBody(message)
            .setAttribute(AttributeNames.LOG_TAG, tag)
            .emit()
    }
}
