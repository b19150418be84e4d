package agent.internal.core.telemetry.context

import agent.internal.core.telemetry.TelemetryRegistry
import agent.internal.core.telemetry.attributes.AttributeNames
import io.ralvotro.sdk.core.IMQA
import shaded.io.opentelemetry.api.trace.SpanBuilder

object TraceContext {
    // Trace id of the last click, put on the next HTTP span as click.trace.id.
    var clickTraceId = ""

    fun configureSpan(builder: SpanBuilder, type: String): SpanBuilder {
        builder.setAttribute(AttributeNames.SPAN_TYPE, type)
            .setAttribute(AttributeNames.SESSION_ID, IMQA.getSessionId())
        TelemetryRegistry.attributesBuilder?.let { builder.setAllAttributes(it.build()) }
        return builder
    }
}
