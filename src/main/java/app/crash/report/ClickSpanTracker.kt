/*
 * Groups spans under click root spans, keyed by root name. The first startSpan for a name creates
 * the root, and later calls with that name start children of it. endSpan ends and forgets the
 * children, and also the root when asked, so one root can outlive several batches of children.
 * Both methods are synchronized because they share the two maps.
 */
package app.crash.report

import agent.internal.core.telemetry.TelemetryRegistry
import agent.internal.core.telemetry.context.TraceContext
import shaded.io.opentelemetry.api.trace.Span
import shaded.io.opentelemetry.api.trace.SpanKind
import shaded.io.opentelemetry.context.Context

/** Keeps each open click root span by name, with the spans started under it. */
object ClickSpanTracker {
    private val rootSpans = HashMap<String, Span>()
    private val childSpans = HashMap<String, MutableList<Span>>()

    @Synchronized
    fun startSpan(rootName: String, type: String, name: String, kind: SpanKind, attributes: Map<String, String>): Span? {
        // Throws if IMQA.init has not run yet.
        val tracer = TelemetryRegistry.getTracer()
        // A root gets span type click and no explicit parent, so it parents to whatever context is
        // current when it is created.
        val root = rootSpans.getOrPut(rootName) {
            TraceContext.configureSpan(tracer.spanBuilder(rootName), "click").startSpan()
        }
        val builder = TraceContext.configureSpan(tracer.spanBuilder(name), type)
            .setParent(Context.current().with(root))
            .setSpanKind(kind)
        attributes.forEach { (key, value) -> builder.setAttribute(key, value) }
        return builder.startSpan().also { childSpans.getOrPut(rootName) { mutableListOf() }.add(it) }
    }

    @Synchronized
    fun endSpan(rootName: String, endRoot: Boolean) {
        childSpans.remove(rootName)?.forEach { it.end() }
        if (endRoot) {
            // With endRoot false, the root stays open and the next startSpan with this name reuses
            // it.
            rootSpans.remove(rootName)?.end()
        }
    }
}
