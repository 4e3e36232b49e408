package app.callbacks

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import camera.CameraState
import camera.ErrorInfo
import camera.ReplyAdapter
import camera.Reporter
import camera.SignalListener
import campaigns.EventKey
import campaigns.Filter
import campaigns.Holder
import campaigns.InstallState
import campaigns.Source
import campaigns.TriggerUpdater
import channels.ChannelListener
import channels.ResponseListener
import config.ConfigComponent
import content.Clipboard
import content.CompatContentBuilder
import content.ContentBuilder
import content.PlatformContentBuilder
import crash.NativeComponent
import crash.NativeHolder
import crash.ReportLogger
import crash.RolloutHolder
import deferred.ComponentListener
import deferred.Provider
import display.DisplayCallbacks
import emitters.Subscriber
import encoders.EncodingException
import encoding.EventListener
import events.EventContext
import functions.Wrapper
import inapp.Bundler
import inapp.Trigger
import input.InputHolder
import input.Responder
import inputcontent.InputContent
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import jobs.Uploader
import jobs.WorkInitializer
import jobs.WorkScheduler
import listeners.ProviderListener
import listeners.ReportListener
import listeners.ResultListener
import logging.Failures
import logging.Logger
import maps.RendererInitializer
import mapsplugin.MapResult
import mapsplugin.PluginError
import mapsplugin.RendererType
import messaging.Reply
import metrics.ClientMetrics
import model.NotificationData
import operators.Chain
import org.json.JSONException
import org.json.JSONObject
import parsing.Parser
import payloads.CampaignHolder
import plugin.ResultCallback
import proto.EventSource
import proto.TransportLog
import queries.Query
import reactive.Encoders
import requests.RequestListener
import rollouts.ActivatedConfig
import rollouts.ConfigStore
import rollouts.FetchRequest
import rollouts.Snapshot
import scheduling.Handler
import sessions.SessionEncoder
import sessions.SessionEvent
import sessions.Sink
import shared.Report
import shared.Results
import store.Cleaner
import store.EventStore
import store.Mapper
import store.Pair
import store.Reader
import streams.TriggerSource
import sync.Consumer
import taskutil.Promises
import tasks.Dispatcher
import tasks.FailureListener
import tasks.OnCompleteListener
import tasks.Promise
import tasks.PromiseImpl
import tasks.TaskException
import tasks.ValueListener
import time.Clock
import transport.Request
import transport.ResponseData
import transport.Transport
import util.Flags
import views.ViewListener
import webview.ChannelApi
import webview.HostApi
import webview.InstanceCallback
import webview.InstanceManager
import webview.NamedInstance
import webview.Registrar

/**
 * One listener type serving many roles. The integer tag picks the branch, and target is cast to
 * the type that branch expects. A tag paired with the wrong target type fails with
 * ClassCastException at the cast.
 */
class MultiCallback
constructor(val tag: Int, val target: Any?) :
    OnCompleteListener,
    Consumer,
    Mapper,
    ComponentListener,
    FailureListener,
    ProviderListener,
    ResultListener,
    ViewListener,
    ValueListener,
    EventListener,
    ResponseListener,
    SignalListener,
    ReportListener,
    ChannelListener,
    RequestListener {
    override fun onComplete(task: Promise<*>) {
        when (tag) {
            0 ->
                IntentRelay.handle(target as Intent)
            1 ->
                with(target as JobHolder) { completion.trySetResult(null) }
            2 ->
                (target as ScheduledFuture<*>).cancel(false)
            else -> with(target as ResultCallback) {
                if (task.isSuccessful) success(task.result) else error(task.exception)
            }
        }
    }

    override fun accept(obj: Any?) {
        when (tag) {
            0 -> with (target as Bundler) {
                val data = obj as NotificationData
                val messageDisplay = display
                if (messageDisplay != null) {
                    val message = data.message
                    val trigger = data.trigger
                    val factory = callbacksFactory
                    messageDisplay.displayMessage(
                        message,
                        DisplayCallbacks(
                            factory.impressionStorage,
                            factory.clock,
                            factory.schedulers,
                            factory.rateLimiter,
                            factory.campaignCache,
                            factory.rateLimit,
                            factory.metricsLogger,
                            factory.dataCollection,
                            message,
                            trigger
                        )
                    )
                }
            }
            1 ->
                (target as Dispatcher).dispatch(obj)
            2 ->
                with (target as TriggerUpdater) {
                    val response = obj as EventSource
                    val events = HashSet<String>()
                    for (campaign in response.campaigns()) {
                        for (trigger in (campaign as CampaignHolder).triggers() as Iterable<Trigger>) {
                            // Triggers with empty event names are skipped. The HashSet collapses
                            // an event shared by several campaigns to one entry.
                            if (!TextUtils.isEmpty(trigger.event().name())) {
                                events.add(trigger.event().name())
                            }
                        }
                    }
                    if (events.size > 50) {
                        Logger.info("Too many contextual triggers defined - limiting to 50")
                    }
                    Logger.debug("Updating contextual triggers for the following analytics events: $events")
                    analytics.updateTriggers(events)
                }
            3 ->
                with (target as InstallState) {
                    val response = obj as EventSource
                    // Test-device status is sticky: once set, neither counting nor detection runs
                    // again.
                    if (!isTestDevice) {
                        // The && short-circuits, so fetchCount only advances while the install is
                        // fresh and stops at 5. The fifth fetch clears the flag, and the flag is
                        // persisted.
                        if (isFreshInstall && ++fetchCount >= 5) {
                            isFreshInstall = false
                            storage.save("fresh_install", false)
                        }
                        // A single test campaign in any response is enough to mark the device.
                        if (response.campaigns().any { (it as CampaignHolder).isTestCampaign() }) {
                            isTestDevice = true
                            storage.save("test_device", true)
                            Logger.info("Setting this device as a test device")
                        }
                    }
                }
            else ->
                (target as CampaignHolder).run {
                    // This can be null, and it then prints as "null".
                    val impressed = obj as Boolean?
                    when {
                        Flags.matches(payloadCase(), 1) -> Logger.info(
                            String.format("Already impressed campaign %s ? : %s", vanillaPayload().campaignId(), impressed)
                        )
                        Flags.matches(payloadCase(), 2) -> Logger.info(
                            String.format("Already impressed experiment %s ? : %s", experimentalPayload().campaignId(), impressed)
                        )
                    }
                }
        }
    }

    override fun apply(request: Any?): Any? {
        return when (tag) {
            2 -> with(target as Transport) {
                val transportRequest = request as Request
                val url = transportRequest.url
                val requestTag = TransportLog.tag("CctTransportBackend")
                if (Log.isLoggable(requestTag, Log.INFO)) {
                    Log.i(requestTag, String.format("Making request to: %s", url))
                }
                val conn = url.openConnection() as HttpURLConnection
                conn.run {
                    connectTimeout = 30000
                    readTimeout = timeoutMillis
                    doOutput = true
                    instanceFollowRedirects = false
                    requestMethod = "POST"
                    setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.3.0"))
                    setRequestProperty("Content-Encoding", "gzip")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept-Encoding", "gzip")
                }
                transportRequest.apiKey?.let { conn.setRequestProperty("X-Goog-Api-Key", it) }
                // ConnectException and UnknownHostException are subclasses of IOException, so they
                // must be caught before it. Otherwise they would be reported as 400 instead of
                // 500.
                try {
                    conn.outputStream.use {
                        // Closing the GZIP stream writes the gzip trailer before the underlying
                        // output stream closes. The body is therefore complete before responseCode
                        // is read.
                        GZIPOutputStream(it).use { stream ->
                            encoder.encode(transportRequest.body, BufferedWriter(OutputStreamWriter(stream)))
                        }
                    }
                } catch (e: ConnectException) {
                    TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
                    return ResponseData(500, null, 0L)
                } catch (e: UnknownHostException) {
                    TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
                    return ResponseData(500, null, 0L)
                } catch (e: EncodingException) {
                    TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
                    return ResponseData(400, null, 0L)
                } catch (e: IOException) {
                    TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
                    return ResponseData(400, null, 0L)
                }
                // Reading responseCode sends the request and waits for the status line, bounded by
                // the two timeouts set above.
                val responseCode = conn.responseCode
                val statusTag = TransportLog.tag("CctTransportBackend")
                if (Log.isLoggable(statusTag, Log.INFO)) {
                    Log.i(statusTag, String.format("Status Code: %d", responseCode))
                }
                TransportLog.debug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
                TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
                // Redirects are not followed (instanceFollowRedirects is false). A 301, 302 or 307
                // is returned with the Location as a URL so the caller can resend there. If the
                // header is absent, URL(null) throws MalformedURLException out of this method.
                if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
                    val location = conn.getHeaderField("Location")
                    ResponseData(responseCode, URL(location), 0L)
                } else if (responseCode != 200) {
                    ResponseData(responseCode, null, 0L)
                } else {
                    // The body is gunzipped only when the server declares gzip. Only a 200 carries
                    // a nextRequestMillis wait; every other status returns 0.
                    conn.inputStream.use {
                        (if ("gzip" == conn.getHeaderField("Content-Encoding")) GZIPInputStream(it) else it).use { stream ->
                            val waitMillis = Parser.parse(BufferedReader(InputStreamReader(stream))).nextRequestMillis
                            ResponseData(responseCode, null, waitMillis)
                        }
                    }
                }
            }
            9 -> {
                // Rows are grouped by the id in column 0, so a map entry is created on the first
                // row for each id. The cursor is read from its current position to the end and is
                // not closed here. The result is returned through the map, not the return value.
                val map = target as MutableMap<Long, MutableSet<Pair>>
                val cursor = request as Cursor
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    var set = map[id]
                    if (set == null) {
                        set = HashSet()
                        map[id] = set
                    }
                    set.add(Pair(cursor.getString(1), cursor.getString(2)))
                }
                null
            }
            18 -> with (target as Source) {
                val key = request as EventKey
                val stream = store.load(key)
                val callback = Wrapper(this, 15, key)
                val action = Encoders.empty
                Chain(stream, action, callback)
            }
            else -> {
                val event = request as SessionEvent
                target as Sink
                val json = SessionEncoder.encoder.encode(event)
                Log.d("EventGDTLogger", "Session Event Type: " + event.eventType.name)
                // The encoded event is sent as UTF-8 bytes.
                json.toByteArray(Charsets.UTF_8)
            }
        }
    }

    override fun onComponentReady(provider: Provider<*>) {
        when(tag) {
            10 -> with(target as NativeHolder) {
                if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                    Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
                }
                component.set(provider.get() as NativeComponent)
            }
            11 -> with(target as RolloutHolder) {
                val registry = (provider.get() as ConfigComponent).defaultInstance().rollouts
                (registry.subscribers as MutableSet<Any?>).add(this)
                val pending = (registry.source as ConfigStore).load()
                // The listener runs on the registry executor once the stored config has loaded.
                pending.addListener(registry.executor as Executor, Handler(registry, pending, this, 11))
                if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                    Log.d("FirebaseCrashlytics", "Registering RemoteConfig Rollouts subscriber", null)
                }
            }
            else -> with(target as Holder) { instance = provider.get() }
        }
    }

    override fun reportError(errorCode: String?, description: String?) {
        when(tag) {
            28 -> (target as Reporter).fail(
                ErrorInfo("setExposureOffsetFailed", "Could not set exposure offset.", null)
            )
            else -> (target as CameraState).camera.events.sendError(description)
        }
    }

    override fun onMessage(message: Any?, reply: Reply) {
        when (tag) {
            2 -> {
                val state = target as Responder
                var renderer = 2
                val result = ArrayList<Any?>()
                val requested = (message as ArrayList<*>)[0] as RendererType?
                val callback = ReplyAdapter(result, reply, 8)
                // pendingCallback lives on the Responder class, not on this state object. Only the
                // first request made while uninitialized and with no pending callback starts
                // initialization. Any later call gets an error reply.
                if (!state.initialized && Responder.pendingCallback == null) {
                    Responder.pendingCallback = callback
                    // Requested ordinal 0 maps to renderer 1, and ordinal 1 keeps 2. Any other
                    // ordinal, or a null request, maps to 0.
                    if (requested != null) {
                        val ordinal = requested.ordinal
                        if (ordinal == 0) {
                            renderer = 1
                        } else if (ordinal != 1) {
                            renderer = 0
                        }
                    } else {
                        renderer = 0
                    }
                    RendererInitializer.initialize(state.context as Context, renderer, state)
                } else {
                    callback.error(
                        PluginError("Renderer already initialized", "Renderer initialization called multiple times", null)
                    )
                }
            }
            4 -> {
                val callback = (message as List<Any?>)[0] as WebChromeClient.CustomViewCallback
                // Any Throwable is turned into a failure result, so each of these branches sends
                // exactly one reply.
                val result = try {
                    callback.onCustomViewHidden()
                    Results.wrap(null)
                } catch (e: Throwable) {
                    Failures.wrap(e)
                }
                reply.send(result)
            }
            5 -> {
                val host = target as HostApi
                val identifier = (message as List<Any?>)[0] as Long
                val result = try {
                    val manager = (host.registrar as Registrar).instances as InstanceManager
                    manager.add(identifier, InstanceCallback(host))
                    Results.wrap(null)
                } catch (e: Throwable) {
                    Failures.wrap(e)
                }
                reply.send(result)
            }
            6 -> {
                val args = message as List<Any?>
                val callback = args[0] as GeolocationPermissions.Callback
                val origin = args[1] as String
                val allow = args[2] as Boolean
                val retain = args[3] as Boolean
                val result = try {
                    callback.invoke(origin, allow, retain)
                    Results.wrap(null)
                } catch (e: Throwable) {
                    Failures.wrap(e)
                }
                reply.send(result)
            }
            else -> {
                val api = target as ChannelApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val name = args[1] as String
                val result = try {
                    ((api.registrar as Registrar).instances as InstanceManager).add(identifier, NamedInstance(name, api))
                    Results.wrap(null)
                } catch (e: Throwable) {
                    Failures.wrap(e)
                }
                reply.send(result)
            }
        }
    }

    // An empty class array yields false.
    override fun isInstanceOfAny(view: View): Boolean = (target as Array<Class<*>>).any {
        it.isInstance(view)
    }

    override fun compute(): Any? = when (tag) {
        // The cutoff is now minus maxAge. For example, a time of 10,000 and maxAge of 3,000 give
        // 7,000. The Int returned is whatever the Reader transaction yields.
        3 -> with(target as EventStore) {
            ((clock as Clock).time() - settings.maxAge).let { inTransaction(Reader(this, it)) as Int }
        }
        4 -> {
            val store = (target as Uploader).store as EventStore
            store.inTransaction(Cleaner(store, 0))
            null
        }
        5 -> with(target as EventStore) {
            val registry = Registry(7)
            val counts = HashMap<Any?, Any?>()
            val database: SQLiteDatabase = openDatabase()
            // setTransactionSuccessful is only reached if the cursor handler returns. Any
            // exception leaves it unset, so endTransaction in finally rolls back.
            database.beginTransaction()
            try {
                val metrics = EventStore.tryWithCursor(
                    database.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>()
                    ),
                    Handler(this, counts, registry, 4)
                ) as ClientMetrics
                database.setTransactionSuccessful()
                metrics
            } finally {
                database.endTransaction()
            }
        }
        else -> with(target as WorkInitializer) {
            // Every context returned by Query(4) is scheduled again with attempt 1.
            for (context in (store as EventStore).inTransaction(Query(4)) as Iterable<EventContext>) {
                (scheduler as WorkScheduler).schedule(context, 1, false)
            }
            null
        }
    }

    override fun onSubscribe(subscriber: Subscriber) {
        (target as TriggerSource).run { listener.callback = MultiCallback(20, subscriber) }
    }

    override fun resolveResult(task: Promise<*>): Any? = when (tag) {
        12 -> {
            // The task is still reported as true when the report file cannot be deleted; that case
            // only logs a warning.
            if (task.isSuccessful) {
                (task.result as Report).run {
                    val logger = ReportLogger.instance
                    logger.debug("Crashlytics report successfully enqueued to DataTransport: ${sessionId}")
                    if (file.delete()) {
                        logger.debug("Deleted report file: ${file.path}")
                    } else {
                        logger.warn("Crashlytics could not delete report file: ${file.path}", null)
                    }
                }
                true
            } else {
                Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.exception)
                false
            }
        }
        13 -> {
            (target as CountDownLatch).countDown()
            null
        }
        14 -> (target as Callable<*>).call() as Promise<*>
        15 -> with(target as Runnable) {
            run()
            Promises.resolved(null)
        }
        // This is only valid on a finished task, and checkState fails otherwise. A cancelled task
        // becomes CancellationException. An IOException failure is rethrown as it is, and any
        // other failure is wrapped in TaskException.
        22 -> with(task as PromiseImpl<*>) {
            synchronized(lock) {
                Promises.checkState("Task is not yet complete", completed)
                if (cancelled)
                    throw CancellationException("Task is already canceled.")
                (failure as? IOException)?.let { throw it }
                failure?.apply {
                    throw TaskException(this)
                }
                value
            } as Bundle?
        }?.run {
            // "registration_id" wins over "unregistered". With neither present, an "RST" error
            // maps to INSTANCE_ID_RESET and any other error text becomes the IOException message.
            // A bundle with none of these keys, or a null bundle, ends in SERVICE_NOT_AVAILABLE.
            var token = getString("registration_id")
            if (token == null) {
                token = getString("unregistered")
                if (token == null) {
                    val error = getString("error")
                    if ("RST" == error) {
                        throw IOException("INSTANCE_ID_RESET")
                    }
                    if (error != null) {
                        throw IOException(error)
                    }
                    Log.w("FirebaseMessaging", "Unexpected response: $this", Throwable())
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
            }
            token
        } ?: throw IOException("SERVICE_NOT_AVAILABLE")
        else -> (target as Promise<*>).result as Snapshot
    }

    override fun onKeyEventHandled(obj: Any?) {
        with(target as MultiCallback) {
            // Null or unparsable JSON counts as not handled. The responder always gets an answer,
            // so the key event is never left pending.
            val handled =
                obj?.let {
                    try {
                        (obj as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                        false
                    }
                }
                    ?: false
            (target as Responder).respond(handled)
        }
    }

    fun commitContent(input: InputHolder, flags: Int, bundle: Bundle?): Boolean {
        val view = target as View
        var extras = bundle
        // Flag 1 asks for read permission on the content URI before it is passed on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags and 1) != 0) {
            try {
                (input.info as InputContent).requestPermission()
            } catch (e: Exception) {
                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    e
                )
                return false
            }
            val parcelable = (input.info as InputContent).unwrap() as Parcelable
            // The caller's bundle is copied, never mutated, before the content-info extra is
            // added.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val content = input.info as InputContent
        val data = ClipData(content.description, ClipData.Item(content.getContentUri()))
        // On S and later the platform builder is used, and the compat builder below that.
        val builder: ContentBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PlatformContentBuilder(data, 2)
        } else {
            CompatContentBuilder(data, 2)
        }
        builder.setLinkUri(content.getLinkUri())
        builder.setExtras(extras)
        // A null remainder means the view consumed all of the content, and only then is true
        // returned.
        return Clipboard.receive(view, builder.build()) == null
    }

    fun onSnapshotReady(bitmap: Bitmap?) {
        val result = target as MapResult
        if (bitmap == null) {
            result.error(PluginError("Snapshot failure", "Unable to take snapshot", null))
        } else {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val bytes = stream.toByteArray()
            // The bitmap is recycled only after its bytes are copied out, and must not be used
            // afterwards.
            bitmap.recycle()
            result.success(bytes)
        }
    }

    override fun fetch(input: Any?): PromiseImpl<*> =
        (target as ActivatedConfig).run {
            with(input as FetchRequest?) {
                // Resolves at once with the activated config, and the FetchRequest is not read.
                Promises.resolved(this@run)
            }
        }

    override fun test(t: Any?): Boolean = with(target as Filter) {
        val response = t as EventSource
        val expiration = response.expiration()
        val now = System.currentTimeMillis()
        val file = File(context.applicationContext.filesDir, "fiam_eligible_campaigns_cache_file")
        // Without an expiry from the server, the cache file is considered fresh for one day
        if (expiration != 0L) {
            now < expiration
        } else if (!file.exists()) {
            true
        } else {
            now < TimeUnit.DAYS.toMillis(1L) + file.lastModified()
        }
    }
}
