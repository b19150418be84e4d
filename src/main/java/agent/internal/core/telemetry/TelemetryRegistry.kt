/*
 * Builds the OpenTelemetry tracer and logger that the rest of the SDK uses, both carrying a
 * resource with the option's service name and version. init must run before getTracer, which
 * throws IllegalStateException until then. Before init, logger and attributesBuilder simply stay
 * null, so their callers can skip work. Spans go to LoggingSpanExporter, which writes through
 * java.util.logging. Log records go to System.out. Both are exported one at a time through simple
 * processors.
 */
package agent.internal.core.telemetry

import io.ralvotro.sdk.core.IMQAOption
import shaded.io.opentelemetry.api.common.Attributes
import shaded.io.opentelemetry.api.common.AttributesBuilder
import shaded.io.opentelemetry.api.logs.Logger
import shaded.io.opentelemetry.api.trace.Tracer
import shaded.io.opentelemetry.exporter.logging.LoggingSpanExporter
import shaded.io.opentelemetry.exporter.logging.SystemOutLogRecordExporter
import shaded.io.opentelemetry.sdk.logs.SdkLoggerProvider
import shaded.io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor
import shaded.io.opentelemetry.sdk.resources.Resource
import shaded.io.opentelemetry.sdk.trace.SdkTracerProvider
import shaded.io.opentelemetry.sdk.trace.export.SimpleSpanProcessor

object TelemetryRegistry {
    /**
     * Private so that callers must go through getTracer and its not-initialised check.
     */
    private var sdkTracer: Tracer? = null

    var logger: Logger? = null
        private set

    // Attributes that every span built through TraceContext.configureSpan carries; null until init.
    var attributesBuilder: AttributesBuilder? = null
        private set

    fun init(option: IMQAOption) {
        val resource = Resource.getDefault().toBuilder()
            .put("service.name", option.serviceName)
            .put("service.version", option.serviceVersion)
            .build()
        // A repeat init builds a new provider and replaces this tracer, so spans started
        // afterwards carry the new service name and version.
        sdkTracer = SdkTracerProvider.builder()
            .setResource(resource)
            .addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create()))
            .build()
            .get("io.ralvotro.sdk")
        logger = SdkLoggerProvider.builder()
            .setResource(resource)
            .addLogRecordProcessor(SimpleLogRecordProcessor.create(SystemOutLogRecordExporter.create()))
            .build()
            .get("io.ralvotro.sdk")
        // A fresh, empty builder on every init, so attributes added to it before a repeat init are
        // dropped.
        attributesBuilder = Attributes.builder()
    }

    fun getTracer(): Tracer = checkNotNull(sdkTracer) { "IMQA.init has not been called" }
}
