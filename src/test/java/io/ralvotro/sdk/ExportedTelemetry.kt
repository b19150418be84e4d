package io.ralvotro.sdk

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.rules.ExternalResource

/** Catches what the SDK's exporters write: spans through java.util.logging, log records on System.out. */
class ExportedTelemetry : ExternalResource() {
    val spans = mutableListOf<String>()
    private val out = ByteArrayOutputStream()
    private val stdout = System.out
    private val spanLogger = Logger.getLogger("shaded.io.opentelemetry.exporter.logging.LoggingSpanExporter")
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { spans.add(record.message) }
        override fun flush() {}
        override fun close() {}
    }

    // One entry a record, which starts with its date; a value may hold line breaks.
    val logRecords get() = out.toString().split(Regex("\n(?=\\d{4}-)")).filter { "[scopeInfo:" in it }

    fun span(name: String) = spans.single { it.startsWith("'$name' : ") }

    override fun before() {
        spanLogger.addHandler(handler)
        System.setOut(PrintStream(out, true))
    }

    override fun after() {
        spanLogger.removeHandler(handler)
        System.setOut(stdout)
    }
}

// Both exporters print the trace id right after " : ".
fun traceIdOf(line: String) = line.substringAfter(" : ").substringBefore(" ")
