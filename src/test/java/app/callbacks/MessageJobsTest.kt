/*
 * Tests MultiCallback kind by kind under Robolectric. Each test passes fakes that record into
 * sent, then asserts on what arrived. The kind number picks the job, and the object passed with it
 * is what that job works on.
 */
package app.callbacks

import android.content.ClipDescription
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.*
import android.view.inputmethod.InputContentInfo
import android.webkit.*
import android.widget.*
import camera.*
import campaigns.*
import com.android.internal.inputmethod.IInputContentUriToken
import display.DisplayCallbacks
import inapp.*
import input.*
import inputcontent.InputContent
import maps.RendererInitializer
import mapsplugin.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import payloads.CampaignHolder
import proto.EventSource
import webview.*

@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    // JUnit creates a new instance for each test, so sent starts empty in every test.
    private val sent = ArrayList<Any?>()
    private val reply = object : messaging.Reply { override fun send(result: Any?) { sent += result } }
    // A one-element list holding null is the reply sent for a job that succeeded without a value.
    private val ok = listOf(null)
    // Each trigger names one event; case picks the payload kind, 1 for plain and 2 for
    // experimental.
    private fun camp(id: String, vararg ev: String, test: Boolean = false, case: Int = 1) =
        CampaignHolder(id, case, test, ev.map { Trigger(Event(it)) })

    @Test fun m5_displaysWithCallbacks() {
        val got = ArrayList<DisplayCallbacks>()
        val b = Bundler(CallbacksFactory(1, 2, 3, 4, 5, 6, 7, 8))
        b.display = object : MessageDisplay {
            override fun displayMessage(message: Any?, callbacks: DisplayCallbacks) { if (message == "m") got += callbacks }
        }
        MultiCallback(0, b).accept(model.NotificationData("m", "t"))
        // With the display removed, the second message must reach nothing, which single() below
        // checks.
        b.display = null
        MultiCallback(0, b).accept(model.NotificationData("m", "t"))
        // The factory's eight values come first, in their order, followed by the message and the
        // trigger.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8, "m", "t"), with(got.single()) {
            listOf(impressionStorage, clock, schedulers, rateLimiter, campaignCache, rateLimit, metricsLogger, dataCollection, message, trigger)
        })
    }

    @Test fun m6_dispatches() {
        MultiCallback(1, object : tasks.Dispatcher { override fun dispatch(obj: Any?) { sent += obj } }).accept("o")
        assertEquals(listOf("o"), sent)
    }

    @Test fun m7_updatesDistinctTriggers() {
        // Campaign a has the events x and the empty name; campaign b has x and y.
        MultiCallback(2, TriggerUpdater(object : Analytics { override fun updateTriggers(events: Set<String>) { sent.add(events) } }))
            .accept(EventSource(listOf(camp("a", "x", ""), camp("b", "x", "y"))))
        // The duplicate x merges, and the empty event name is left out.
        assertEquals(listOf(setOf("x", "y")), sent)
    }

    @Test fun m8_countsFetchesAndMarksTestDevice() {
        val p = app.getSharedPreferences("p", 0)
        val q = app.getSharedPreferences("q", 0)
        val s = InstallState(Storage(p))
        val t = InstallState(Storage(q))
        val plain = EventSource(listOf(camp("a"), camp("b")))
        val test = EventSource(listOf(camp("a"), camp("b", test = true)))
        // Four plain fetches leave the install fresh and write nothing to the preferences.
        repeat(4) { MultiCallback(3, s).accept(plain) }
        assertTrue(s.isFreshInstall && p.all.isEmpty())
        repeat(2) { MultiCallback(3, s).accept(plain) }
        // After six plain fetches the count reads 5, and the install is saved as no longer fresh.
        assertTrue(s.fetchCount == 5 && !s.isFreshInstall && !p.getBoolean("fresh_install", true))
        // A single test campaign in a fetch marks the device as a test device and stores that
        // flag.
        MultiCallback(3, s).accept(test)
        assertTrue(s.isTestDevice && p.getBoolean("test_device", false))
        // Here the first fetch carries a test campaign. The five plain fetches after it leave the
        // count at 1 and the install fresh, and test_device is the only key stored.
        repeat(6) { MultiCallback(3, t).accept(if (it == 0) test else plain) }
        assertTrue(t.fetchCount == 1 && t.isFreshInstall && q.all.keys == setOf("test_device"))
    }

    @Test fun m9_logsAlreadyImpressed() {
        // Case 1 logs as a campaign and case 2 as an experiment, with the accepted value after the
        // colon.
        MultiCallback(4, camp("c1")).accept(true)
        MultiCallback(4, camp("e1", case = 2)).accept(null)
        assertEquals(listOf("Already impressed campaign c1 ? : true", "Already impressed experiment e1 ? : null"),
            ShadowLog.getLogsForTag("FIAM.Headless").map { it.msg })
    }

    @Test fun m17_m18_cameraErrors() {
        // Kind 28 reports its own failure code, not the one passed in; kind 0 passes on only the
        // description.
        MultiCallback(28, object : Reporter { override fun fail(error: ErrorInfo) { sent += error.code } }).reportError("x", "y")
        MultiCallback(0, CameraState(Camera(object : CameraEvents { override fun sendError(description: String?) { sent += description } })))
            .reportError("c", "d")
        assertEquals(listOf("setExposureOffsetFailed", "d"), sent)
    }

    @Test fun m19_initialisesRendererOnce() {
        val r = object : Responder(app) { override fun respond(handled: Boolean) {} }
        // LATEST requests 1, LEGACY requests 2 and a null type requests 0; pendingCallback is
        // cleared before each call.
        for ((type, want) in listOf(RendererType.LATEST to 1, RendererType.LEGACY to 2, null to 0)) {
            Responder.pendingCallback = null
            MultiCallback(2, r).onMessage(arrayListOf(type), reply)
            assertEquals(want, RendererInitializer.requested)
        }
        RendererInitializer.requested = null
        // This call runs without clearing pendingCallback first. It requests nothing, and its
        // single error list is the only reply in the test.
        MultiCallback(2, r).onMessage(arrayListOf(RendererType.LATEST), reply)
        Responder.pendingCallback = null
        assertNull(RendererInitializer.requested)
        assertEquals(listOf(listOf("Renderer already initialized", "Renderer initialization called multiple times", null)), sent)
    }

    @Test fun m20_hidesCustomView() {
        var hidden = false
        // A callback that works gets ok; one that throws gets the exception flattened by
        // Failures.wrap.
        MultiCallback(4, null).onMessage(listOf(WebChromeClient.CustomViewCallback { hidden = true }), reply)
        MultiCallback(4, null).onMessage(listOf(WebChromeClient.CustomViewCallback { throw IllegalStateException("no") }), reply)
        assertTrue(hidden && sent[0] == ok)
        // Only the name and the text are compared, because the third entry is a stack trace.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: no"), (sent[1] as List<*>).take(2))
    }

    @Test fun m21_m23_keepInstances() {
        val m = InstanceManager()
        val h = HostApi(Registrar(m))
        val c = ChannelApi(Registrar(m))
        // Kind 5 stores an InstanceCallback for the host under 3; kind 7 stores a NamedInstance
        // with its name and channel under 4.
        MultiCallback(5, h).onMessage(listOf(3L), reply)
        MultiCallback(7, c).onMessage(listOf(4L, "n"), reply)
        val n = m.get(4L) as NamedInstance
        assertTrue((m.get(3L) as InstanceCallback).host === h && n.name == "n" && n.api === c)
        assertEquals(listOf(ok, ok), sent)
    }

    @Test fun m22_geolocationCallback() {
        // The callback receives origin, allow and retain in that order, and it runs before the ok
        // reply is sent.
        MultiCallback(6, null).onMessage(listOf(GeolocationPermissions.Callback { o, a, r -> sent.add(listOf(o, a, r)) }, "o", true, false), reply)
        assertEquals(listOf(listOf("o", true, false), ok), sent)
    }

    @Test fun m24_viewOfAnyClass() {
        val mc = MultiCallback(0, arrayOf(TextView::class.java, ImageView::class.java))
        // Button counts as a TextView; a plain View and an empty list of classes both give false.
        assertTrue(mc.isInstanceOfAny(Button(app)) && mc.isInstanceOfAny(ImageView(app)))
        assertFalse(mc.isInstanceOfAny(View(app)) || MultiCallback(0, arrayOf<Class<*>>()).isInstanceOfAny(TextView(app)))
    }

    @Test fun m37_commitsContent() {
        val uri = Uri.parse("content://a/1")
        val got = ArrayList<ContentInfo>()
        var asked = 0
        val v = View(app)
        // The listener records every content and consumes only the first; from the second on, it
        // returns the content unconsumed.
        v.setOnReceiveContentListener(arrayOf("image/*")) { _, c -> got += c; c.takeIf { got.size > 1 } }
        val info = InputContentInfo(uri, ClipDescription("d", arrayOf("image/png")), Uri.parse("https://l"))
        info.setUriToken(object : IInputContentUriToken {
            // Counts permission requests and refuses them from the third one on.
            override fun take() { if (++asked > 2) throw SecurityException() }
            override fun release() {}
            override fun asBinder() = null
        })
        val x = Bundle().apply { putInt("k", 1) }
        fun commit(f: Int, b: Bundle? = null) = MultiCallback(0, v).commitContent(InputHolder(InputContent(info)), f, b)
        // With flag 1 the permission is taken once. The content carries the URI, the link and the
        // extras, while the caller's bundle keeps its single entry, so the extras are a separate
        // bundle.
        assertTrue(commit(1, x))
        val c = got[0]
        val e = c.extras!!
        assertTrue(asked == 1 && c.clip.getItemAt(0).uri == uri && c.linkUri?.host == "l" && e.getInt("k") == 1 && x.size() == 1)
        // The original InputContentInfo travels in the extras under this key.
        assertSame(info, e.getParcelable<InputContentInfo>("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        // With flag 0 no permission is taken and no extras are sent; the listener now returns the
        // content unconsumed, and commit reports false.
        assertFalse(commit(0))
        assertTrue(asked == 1 && got[1].extras == null)
        asked = 2
        // The third request is refused, so commit returns false and the view receives nothing new.
        assertFalse(commit(1))
        assertEquals(2, got.size)
    }

    @Test fun m38_snapshotPng() {
        val r = object : MapResult {
            override fun success(bytes: ByteArray) { sent.add(bytes.copyOf(8).toList()) }
            override fun error(e: PluginError) { sent += e.code }
        }
        // A 3 x 2 bitmap succeeds, and its first eight bytes must match the fixed header asserted
        // below; a null bitmap reports "Snapshot failure".
        MultiCallback(0, r).onSnapshotReady(Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888))
        MultiCallback(0, r).onSnapshotReady(null)
        assertEquals(listOf(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10).toList(), "Snapshot failure"), sent)
    }

    @Test fun m40_cacheFreshness() {
        val now = System.currentTimeMillis()
        fun fresh(exp: Long = 0) = MultiCallback(0, campaigns.Filter(app)).test(EventSource(emptyList(), exp))
        // An expiry one minute ahead is fresh, one a millisecond past is not, and 0 with no cache
        // file counts as fresh.
        assertTrue(fresh(now + 60_000) && !fresh(now - 1) && fresh())
        val f = java.io.File(app.filesDir, "fiam_eligible_campaigns_cache_file")
        f.writeText("")
        // A cache file written just now keeps the response fresh.
        assertTrue(fresh())
        // 86_500_000 ms is one day plus 100 seconds; a cache file that old makes the response
        // stale.
        f.setLastModified(now - 86_500_000)
        assertFalse(fresh())
    }
}
