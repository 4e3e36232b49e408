/*
 * Runs TaskRunner kinds that encode images and keep crash bookkeeping, against real files in a
 * temporary folder. The CrashCore reporter records internal keys and handled exceptions into got
 * and reads its provider from sp. Its settings tie together the cache reference, a single-thread
 * executor and a MetadataSink writing the file s. The AtomicInteger pair supplies the 3 and 1 that
 * show up as recorded and dropped counters.
 */
package app.tasks

import android.graphics.*
import android.media.ExifInterface
import channel.ResultSink
import crash.*
import image.*
import java.io.*
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import persistence.MetadataSink

@RunWith(RobolectricTestRunner::class)
class TaskRunnerIoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val got = ArrayList<Any?>()
    /**
     * Read through settingsProvider on every call, so a test can switch it between runs.
     */
    private var sp: Any? = null
    private val cache = AtomicMarkableReference<String?>(null, false)
    private val ex = Executors.newSingleThreadExecutor()
    private val core = CrashCore(object : CrashReporter {
        override val settingsProvider get() = sp
        // Lazy because the TemporaryFolder root only exists once the rule has run, which is after
        // the fields are initialized.
        override val settings by lazy { Settings(cache, workers.Dispatcher(ex), MetadataSink(tmp.root), "s") }
        override fun setInternalKey(k: String, v: String) { got += k to v }
        override fun handleException(s: Any, t: Thread, e: Throwable, o: Boolean) { got.addAll(listOf(s, t, e, o)) }
    }, Pair(AtomicInteger(3), AtomicInteger(1)))

    /**
     * Packs the arguments into a MethodCall for ImageEncoder and returns what the sink received.
     * The initial 0 is not a ByteArray, so the cast succeeds only once success has been called,
     * even with null.
     */
    private fun enc(b: ByteArray, w: Int, h: Int, q: Int, r: Int, key: Int): ByteArray? {
        var out: Any? = 0
        TaskRunner(ImageEncoder(MethodCall(listOf(b, w, h, q, r, true, key, false, 0)), object : ResultSink {
            override fun error(c: String, m: String?, d: Any?) {}
            override fun success(v: Any?) { out = v }
        }), 9, RuntimeEnvironment.getApplication()).run()
        return out as ByteArray?
    }

    private fun size(b: ByteArray?) = BitmapFactory.decodeByteArray(b!!, 0, b.size).run { listOf(width, height) }

    @Test fun t9_encodesJpegAndPngSizedAndRotated() {
        val s = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val jpg = enc(s, 100, 50, 90, 0, 0)!!
        val png = enc(s, 100, 50, 90, 90, 1)!!
        // Key 0 yields JPEG bytes starting with 0xFF, and key 1 yields PNG bytes starting with
        // 0x89.
        assertEquals(listOf(0xFF.toByte(), 0x89.toByte()), listOf(jpg[0], png[0]))
        // The 400×200 source scales to 100×50. The PNG was also rotated 90, so its size swaps to
        // 50×100.
        assertEquals(listOf(100, 50, 50, 100), size(jpg) + size(png))
        val f = tmp.newFile().apply { writeBytes(s) }
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        // With EXIF ROTATE_90 on the source, a 100×200 request with rotation 90 comes back as
        // 200×100.
        assertEquals(listOf(200, 100), size(enc(f.readBytes(), 100, 200, 90, 90, 0)))
        // An unknown format key of 2 and a quality of 101 both end in success(null), not in error.
        assertNull(enc(s, 100, 50, 90, 0, 2)); assertNull(enc(s, 100, 50, 101, 0, 0))
    }

    @Test fun t18_newValueCutCachedAndWrittenSameSubmitsNothing() {
        val v = "x".repeat(1024)
        // Kind 18 cuts the 1 025-character value to 1 024, caches it unmarked and writes it
        // through the executor. The executor is then shut down, so the second run, whose value
        // cuts to the same text, would be rejected if it submitted a write.
        TaskRunner(core, 18, v + "a").run()
        ex.shutdown(); ex.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(v, File(tmp.root, "s").readText()); assertEquals(v, cache.reference); assertFalse(cache.isMarked)
        TaskRunner(core, 18, v + "b").run()
    }

    @Test fun t19_countersKeysThenHandledOrOnlyLogged() {
        val e = Exception()
        val keys = listOf("com.crashlytics.on-demand.recorded-exceptions" to "3", "com.crashlytics.on-demand.dropped-exceptions" to "1")
        sp = "p"; TaskRunner(core, 19, e).run()
        // Kind 19 first sets both counters as internal keys. With a provider present, it passes
        // the provider, the current thread, the exception and true to handleException.
        assertEquals(keys + listOf("p", Thread.currentThread(), e, true), got)
        got.clear(); sp = null; TaskRunner(core, 19, e).run()
        // Without a provider, only the keys are set and exactly one line is logged.
        assertEquals(keys, got); assertEquals("settingsProvider not set", ShadowLog.getLogsForTag("FirebaseCrashlytics").single().msg)
    }

    @Test fun t20_metadataLinesWritten() {
        TaskRunner(metadata.MetadataHolder(MetadataSink(tmp.root), "s"), 20, listOf("a", "b")).run()
        // Kind 20 writes each list item as its own line of the file s.
        assertEquals(listOf("a", "b"), File(tmp.root, "s").readLines())
    }
}
