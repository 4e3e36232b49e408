/*
 * Exercises MultiCallback kinds whose targets belong to the event store and transport layers: an
 * HTTP transport against a local server, cursor grouping, stream chaining, session event encoding
 * and SQL jobs. The EventStore is rebuilt per test on the Robolectric application, with a clock
 * fixed at 10 000 ms and Settings(3 000). The put and count helpers write and read its tables
 * directly, so each store test seeds rows, runs one compute and inspects what is left.
 */
package app.callbacks

import android.database.MatrixCursor
import campaigns.*
import com.sun.net.httpserver.HttpServer
import encoders.JsonEncoder
import events.EventContext
import functions.Wrapper
import java.io.ByteArrayOutputStream
import java.net.*
import java.util.zip.*
import jobs.*
import metrics.ClientMetrics
import operators.Chain
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduling.Priority.*
import sessions.*
import store.*
import transport.*

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    private val store = EventStore(RuntimeEnvironment.getApplication(), time.Clock { 10_000 }, Settings(3_000))
    // Binds one placeholder per value, so the column list inside t must name exactly as many
    // columns as a has values.
    private fun put(t: String, vararg a: Any) =
        store.openDatabase().execSQL("INSERT INTO $t VALUES (${a.joinToString { "?" }})", a)
    private fun count(t: String) = store.openDatabase().rawQuery("SELECT * FROM $t", null).use { it.count }

    @Test fun m10_postsGzippedJson() {
        val seen = java.util.Vector<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler records the method with the api key header appended, then the gunzipped
        // request body, so every request must arrive gzip-compressed.
        server.createContext("/") { x ->
            seen += x.requestMethod + x.requestHeaders.getFirst("X-Goog-Api-Key")
            seen += GZIPInputStream(x.requestBody).readBytes().decodeToString()
            val p = x.requestURI.path
            val h = x.responseHeaders
            // /gz answers with a gzip body and a Content-Encoding header, /plain answers with a
            // raw body, and any other path gets no body.
            val body = when (p) {
                "/gz" -> ByteArrayOutputStream().also { o ->
                    GZIPOutputStream(o).use { it.write("{\"nextRequestMillis\":42}".toByteArray()) }
                    h.add("Content-Encoding", "gzip")
                }.toByteArray()
                "/plain" -> "{\"nextRequestMillis\":7}".toByteArray()
                else -> ByteArray(0)
            }
            // Every response carries Location, but only the 302 from /move is expected to surface
            // it as redirect.
            h.add("Location", "http://127.0.0.1:1/new")
            // /move gives 302, /none gives 404 and anything else gives 200. A length of -1 makes
            // HttpServer send no body at all.
            x.sendResponseHeaders(mapOf("/move" to 302, "/none" to 404)[p] ?: 200, body.size.toLong().takeIf { it > 0 } ?: -1)
            x.responseBody.use { it.write(body) }
        }
        server.start()
        // Binds an ephemeral port and closes it at once, leaving a port that nothing listens on.
        val closed = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val mc = MultiCallback(2, Transport(JsonEncoder(), 5000))
        fun send(path: String, key: String? = null, port: Int = server.address.port) =
            mc.apply(Request(URL("http://127.0.0.1:$port$path"), key, mapOf("a" to listOf(1, "b")))) as ResponseData
        try {
            // nextRequestMillis becomes the third ResponseData value whether or not the body was
            // compressed.
            assertEquals(ResponseData(200, null, 42), send("/gz", "k"))
            assertEquals(listOf("POSTk", "{\"a\":[1,\"b\"]}"), seen)
            assertEquals(ResponseData(200, null, 7), send("/plain"))
            // Without a key the header is absent, getFirst gives null, and the concatenation reads
            // POSTnull.
            assertEquals("POSTnull", seen[2])
            assertEquals("http://127.0.0.1:1/new", send("/move").redirect.toString())
            // A 404 with no body reports 0 for the next request time.
            assertEquals(ResponseData(404, null, 0), send("/none"))
            // A refused connection comes back as a 500 response rather than an exception.
            assertEquals(ResponseData(500, null, 0), send("/", port = closed))
        } finally {
            server.stop(0)
        }
    }

    @Test fun m11_groupsRowsById() {
        val c = MatrixCursor(arrayOf("id", "a", "b"))
        listOf(arrayOf<Any?>(1L, "x", "y"), arrayOf<Any?>(2L, "p", null), arrayOf<Any?>(1L, "z", "w")).forEach(c::addRow)
        val map = HashMap<Long, MutableSet<Pair>>()
        MultiCallback(9, map).apply(c)
        // Kind 9 groups rows by the id column into sets of (a, b) pairs, keeping a null second
        // value.
        assertEquals(mapOf(1L to setOf(Pair("x", "y"), Pair("z", "w")), 2L to setOf(Pair("p", null))), map)
    }

    @Test fun m12_chainsLoadedStream() {
        val src = Source(object : Store { override fun load(key: EventKey) = "s-" + key.name })
        val key = EventKey("k")
        val c = MultiCallback(18, src).apply(key) as Chain
        val w = c.callback as Wrapper
        // Kind 18 loads the stream for the key and chains it with the empty encoder. The chain's
        // callback wraps the same source with kind 15 and the key as payload.
        assertTrue(c.source == "s-k" && c.action === reactive.Encoders.empty)
        assertTrue(w.target === src && w.kind == 15 && w.payload == key)
    }

    @Test fun m13_encodesSessionEventUtf8() {
        // Kind 0 on a Sink serializes the event to JSON bytes. The non-ASCII id checks that the
        // bytes round-trip as UTF-8.
        val b = MultiCallback(0, Sink()).apply(SessionEvent(EventType.SESSION_START, "é")) as ByteArray
        val j = JSONObject(String(b, Charsets.UTF_8))
        assertEquals(listOf("SESSION_START", "é"), listOf(j["eventType"], j["sessionId"]))
    }

    @Test fun m25_deletesOldEvents() {
        // With the clock at 10 000 and Settings(3 000), rows at 5 000 and 6 999 fall below 7 000
        // and are deleted. The row at 7 000 is kept, so the cutoff is strict, and compute returns
        // the deleted count of 2.
        listOf(5_000, 6_999, 7_000, 9_000).forEach { put("events(timestamp_ms)", it) }
        assertEquals(2, MultiCallback(3, store).compute())
        assertEquals(2, count("events"))
    }

    @Test fun m26_m27_droppedCounts() {
        put("log_event_dropped", "s1", 1, 3)
        put("log_event_dropped", "s1", 2, 4)
        put("log_event_dropped", "s2", 1, 5)
        // Kind 5 groups dropped counts by the first column, then keys them by the second, with the
        // third as a Long.
        val m = MultiCallback(5, store).compute() as ClientMetrics
        assertEquals(mapOf("s1" to mapOf(1 to 3L, 2 to 4L), "s2" to mapOf(1 to 5L)), m.droppedCounts)
        // Kind 4 clears the dropped table through the uploader's store; the upload body does
        // nothing, so only the clearing is checked.
        MultiCallback(4, object : Uploader {
            override val store = this@StoreJobsTest.store
            override fun upload(context: EventContext, attempt: Int) {}
        }).compute()
        assertEquals(0, count("log_event_dropped"))
    }

    @Test fun m28_schedulesEveryContext() {
        put("transport_contexts(backend_name, priority)", "b1", 0)
        put("transport_contexts(backend_name, priority)", "b2", 1)
        val got = ArrayList<Any>()
        MultiCallback(6, WorkInitializer(store, object : WorkScheduler {
            override fun schedule(context: EventContext, attempt: Int, force: Boolean) { got.add(listOf(context, attempt, force)) }
        })).compute()
        // Kind 6 schedules each stored context once with attempt 1 and force false. The stored
        // priorities 0 and 1 read back as DEFAULT and HIGHEST.
        assertEquals(listOf(listOf(EventContext("b1", DEFAULT), 1, false), listOf(EventContext("b2", HIGHEST), 1, false)), got)
    }
}
