/*
 * Hosts a full-screen WebView that loads the bundled web app and serves as its native side. The
 * page calls Bridge.call with an id, a method name and JSON arguments, handle dispatches on the
 * name on the main thread, and every branch answers through sendReply or sendFail, which call
 * window.__soundReply with the same id. Events the page did not ask for, such as playback state,
 * offline changes and incoming links, go the other way through emit into window.__sound. Playback
 * commands run against a MediaController that connects to PlaybackService asynchronously, and
 * commands that arrive before it connects are queued in waiting. Network, on-device API and
 * microphone work runs off the main thread, and the results are posted back through the main
 * Handler before they touch the WebView.
 */
package app.sound.player

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.webkit.WebViewAssetLoader
import app.sound.core.Api
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var web: WebView
    private lateinit var root: FrameLayout
    private lateinit var offline: Offline
    /**
     * Null until the asynchronous controller build in onCreate completes, and null again after
     * onDestroy, so every reader either checks it or goes through withPlayer.
     */
    private var player: MediaController? = null
    /**
     * Commands queued by withPlayer before the controller exists. The onCreate listener runs them
     * in arrival order and then clears the list.
     */
    private val waiting = mutableListOf<(MediaController) -> Unit>()
    /**
     * Every WebView call and every result from a background pool is posted here, because the
     * WebView may only be touched on the main thread while JavaScript interface calls arrive on
     * another thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared by store.load and store.save. It is resolved lazily because filesDir needs the
     * attached context, which a field initializer does not yet have.
     */
    private val library by lazy { File(filesDir, "library.json") }
    /**
     * Deep link held until the page asks for it with link.pending. Only the newest link is kept.
     */
    private var pendingLink: String? = null
    /**
     * Set once the page has called link.pending. From then on, new links are pushed as events
     * instead of being stored.
     */
    private var pageReady = false
    /**
     * Created in a field initializer because activity result launchers must be registered before
     * the activity starts. The result goes to whatever callback micAsk holds, and micAsk is then
     * cleared so the callback fires only once.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        micAsk?.invoke(it)
        micAsk = null
    }
    /**
     * Callback for the pending permission request. A second mic.record made while a request is
     * pending replaces it, so only the last caller gets the answer.
     */
    private var micAsk: ((Boolean) -> Unit)? = null

    // Короткая запись с микрофона в M4A. Файл лежит в кэше и сразу удаляется.
    private fun listen(seconds: Int): String {
        // Every call reuses one fixed cache file, so deleting it first clears anything left over
        // from an earlier call.
        val file = File(cacheDir, "listen.m4a")
        file.delete()
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        // MediaRecorder needs its setters in this order: source, then format, then encoder and its
        // parameters, then output file, all before prepare and start. Mono AAC at 44.1 kHz and 64
        // kbit/s keeps the base64 reply small.
        try {
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(44100)
                setAudioEncodingBitRate(64_000)
                setOutputFile(file.path)
                prepare()
                start()
            }
            // Blocks the calling thread for the whole recording, which is why mic.record calls
            // this from a new Thread. The length is clamped to 4..15 seconds, so a request for 2
            // records 4 s and the default of 9 stays 9 s.
            Thread.sleep(seconds.coerceIn(4, 15) * 1000L)
        } finally {
            // stop throws when nothing valid was recorded, or when prepare or start failed, so it
            // is wrapped to let release still run.
            runCatching { recorder.stop() }
            recorder.release()
        }
        // NO_WRAP keeps the base64 text on one line, so sendReply can quote it into the JavaScript
        // call as a single string literal.
        val data = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        file.delete()
        return data
    }
    /**
     * Self-rescheduling loop that pushes state every tickEvery milliseconds while the player is
     * playing. It stops on the first run where the player is absent or not playing.
     */
    private val ticker = object : Runnable {
        override fun run() {
            ticking = player?.isPlaying == true
            if (!ticking) return
            publish()
            main.postDelayed(this, tickEvery)
        }
    }
    // Тикер только обновляет экран.
    var ticking = false
    /**
     * Tick period in milliseconds. player.ticks sets it within 250..10000.
     */
    private var tickEvery = 500L

    // Перезапускает тикер, если плеер сейчас играет.
    fun retick() {
        // Removing the pending run first keeps a single ticker chain scheduled, however often
        // player events call this, and makes a new period apply at once.
        main.removeCallbacks(ticker)
        ticking = player?.isPlaying == true
        if (ticking) main.postDelayed(ticker, tickEvery)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // enableEdgeToEdge runs before super.onCreate. The insets listener below then turns the
        // sizes of the system bars, cutout and keyboard into padding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Server, Music and the offline store are set up before the WebView exists, so the bridge
        // handlers can use them from the first call.
        Server.load(this)
        Music.start(this)
        offline = Offline.of(this)
        // Posted so that resuming downloads runs after onCreate returns. The first argument lets
        // the offline store hop back to the main thread, where changes are pushed as offline
        // events and errors as error events.
        main.post {
            offline.resume({ main.post(it) }, { emit("offline", offline.info()) }, { emit("error", JSONObject().put("message", it)) })
        }

        // Only a fresh launch takes the launching intent's link. After recreation
        // savedInstanceState is non-null and the link is skipped, so it is not handled twice.
        intent?.takeIf { savedInstanceState == null }?.data?.let { pendingLink = it.toString() }

        // A transparent background lets the root colour set by app.theme show through. File and
        // content access are off, and long-press is consumed so neither text selection nor a
        // context menu appears.
        web = WebView(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.textZoom = 100
            settings.useWideViewPort = true
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isLongClickable = false
            setOnLongClickListener { true }
        }
        // Serves bundled assets under /assets/ and the offline directory under /offline/ from the
        // virtual appassets.androidplatform.net https origin, so the page loads local files
        // without file URLs.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/offline/", WebViewAssetLoader.InternalStoragePathHandler(this, offline.dir))
            .build()
        // Every request is offered to the loader first. Anything it does not match returns null
        // and loads normally.
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)
        }
        // Exposes Bridge to the page as window.SoundAndroid. Only its @JavascriptInterface method,
        // call, is reachable from JavaScript.
        web.addJavascriptInterface(Bridge(), "SoundAndroid")
        root = FrameLayout(this)
        root.addView(web)
        // Padding the root by the bars, cutout and keyboard keeps the WebView inside the visible
        // area. Returning CONSUMED stops the insets from reaching the WebView itself.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime(),
            )
            view.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        setContentView(root)

        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        // The page gets the back press first: window.__soundBack returns true when it handled it.
        // Any other result, including a missing hook, sends the task to the background instead of
        // finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                web.evaluateJavascript("!!(window.__soundBack && window.__soundBack())") { result ->
                    if (result != "true") moveTaskToBack(true)
                }
            }
        })

        // A session token for PlaybackService lets the controller connect asynchronously. The
        // listener runs on the main executor, so assigning player, registering the listener and
        // running queued commands all happen on the main thread.
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        future.addListener({
            val controller = future.get()
            // An activity destroyed meanwhile has nobody to hand the controller to.
            if (isDestroyed) return@addListener controller.release()
            player = controller
            controller.addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) {
                    // Any player event restarts the ticker if playback is running and also pushes
                    // one state update right away.
                    retick()
                    publish()
                }
            })
            // Commands queued before the connection run here in arrival order. The queue is then
            // emptied so none of them runs twice.
            waiting.forEach { it(controller) }
            waiting.clear()
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link that arrives while the activity is alive is pushed at once if the page has
        // already asked for links. Otherwise it replaces the pending one.
        intent.data?.toString()?.let { url ->
            if (pageReady) emit("link", JSONObject().put("url", url)) else pendingLink = url
        }
    }

    // Вход через Google. Экран выбора аккаунта показывает система.
    private fun signInWithGoogle(reply: (Any?) -> Unit, fail: (String) -> Unit) {
        val clientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        if (clientId.isEmpty()) {
            fail("Google не настроен в этой сборке")
            return
        }
        // Requests the Sign in with Google flow, whose account picker is drawn by the system.
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(clientId).build(),
            )
            .build()
        // The activity is passed as context so the system UI can appear over it. Callbacks run on
        // the main executor, so reply and fail can call the WebView directly.
        CredentialManager.create(this).getCredentialAsync(
            this,
            request,
            null,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val credential = result.credential
                    // Only a custom credential of the Google ID token type is parsed. Any other
                    // credential type is reported as a failure.
                    if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        val google = GoogleIdTokenCredential.createFrom(credential.data)
                        // The reply carries the ID token, the credential id under the key email,
                        // and the display name, which is an empty string when absent.
                        reply(JSONObject().put("token", google.idToken).put("email", google.id).put("name", google.displayName ?: ""))
                    } else {
                        fail("Google не вернул данные входа")
                    }
                }

                override fun onError(e: GetCredentialException) {
                    // NoCredentialException means there is no Google account on the device. Every
                    // other error, including the user closing the picker, gets the generic
                    // message.
                    fail(if (e is NoCredentialException) "Нет аккаунта Google на устройстве" else "Вход через Google не открылся")
                }
            },
        )
    }

    override fun onDestroy() {
        // Dropping every callback and message stops the ticker and any posted replies before the
        // WebView they would call is destroyed.
        main.removeCallbacksAndMessages(null)
        // Setting player to null after release makes later withPlayer calls queue instead of
        // reaching a released controller.
        player?.release()
        player = null
        web.destroy()
        super.onDestroy()
    }

    private fun emit(event: String, payload: Any?) {
        // payload is spliced in as raw JavaScript, so it has to be a JSONObject or another value
        // whose toString is valid JavaScript. The window.__sound guard does nothing until the page
        // defines the handler.
        web.evaluateJavascript("window.__sound && window.__sound(${JSONObject.quote(event)}, $payload)", null)
    }

    /**
     * Returns null when there is no controller or no current item. publish then sends nothing, and
     * player.state answers null.
     */
    private fun state(): JSONObject? {
        val controller = player ?: return null
        controller.currentMediaItem ?: return null
        // Loading covers buffering, and also an idle player that was asked to play and has no
        // error.
        val loading = controller.playbackState == Player.STATE_BUFFERING ||
            (
                controller.playbackState == Player.STATE_IDLE &&
                    controller.playWhenReady &&
                    controller.playerError == null
                )
        // playing reflects the wish to play rather than audible sound: it stays true while
        // buffering and turns false at the end or on an error. Times are in seconds, so 83500 ms
        // becomes 83.5. Duration is 0 while unknown, because the player reports an unset duration
        // as a non-positive value.
        return JSONObject()
            .put("index", controller.currentMediaItemIndex)
            .put("id", controller.currentMediaItem?.mediaId)
            .put("playing", controller.playWhenReady && controller.playbackState != Player.STATE_ENDED && controller.playerError == null)
            .put("loading", loading)
            .put("position", controller.currentPosition / 1000.0)
            .put("duration", if (controller.duration > 0) controller.duration / 1000.0 else 0.0)
    }

    /**
     * Sends nothing when state returns null.
     */
    fun publish() = state()?.let { emit("state", it) }

    // Все управляющие вызовы из веб-части могут прийти раньше, чем поднялся сервис.
    // Команду запоминаем и исполняем, когда сессия появится.
    private fun withPlayer(run: (MediaController) -> Unit) {
        // If the controller exists the command runs now; otherwise the elvis operator queues it.
        // let returns run's Unit, which is non-null, so a command is never both run and queued.
        player?.let(run) ?: waiting.add(run)
    }

    // Последняя очередь хранится и на диске: её отдаёт player.state.
    private fun prefs() = getSharedPreferences("queue", Context.MODE_PRIVATE)
    /**
     * apply writes asynchronously. player.state later reads the same string back and parses it as
     * a JSON array.
     */
    private fun remember(tracks: JSONArray) = prefs().edit().putString("tracks", tracks.toString()).apply()

    /**
     * null becomes null and strings are quoted as JavaScript literals. Anything else, such as a
     * JSONObject, JSONArray, Boolean or Int, is inserted through toString, which yields valid
     * JavaScript for these types.
     */
    private fun sendReply(id: Int, result: Any?) {
        web.evaluateJavascript(
            "window.__soundReply($id, true, ${when (result) {
                null -> "null"
                is String -> JSONObject.quote(result)
                else -> result.toString()
            }})",
            null,
        )
    }
    private fun sendFail(id: Int, error: String) {
        web.evaluateJavascript("window.__soundReply($id, false, ${JSONObject.quote(error)})", null)
    }

    // Один MediaItem на трек.
    private fun items(tracks: List<JSONObject>): List<MediaItem> = tracks.map { offline.mediaItem(it) }

    /**
     * Runs on the main thread through Bridge.call. Each branch must end in exactly one sendReply
     * or sendFail for id, either now or later from a callback, or the page gets no answer for that
     * id. Bridge turns exceptions thrown synchronously here into failure replies.
     */
    private fun handle(id: Int, method: String, a: JSONObject) {
        when (method) {
            // Сменить тему системных полос под светлую или тёмную шапку приложения.
            "app.theme" -> {
                // Color.parseColor throws on a malformed colour, and Bridge reports that as a
                // failure.
                root.setBackgroundColor(
                    Color.parseColor(a.optString("background", "#000000")),
                )
                val controller = WindowCompat.getInsetsController(window, root)
                // dark defaults to true, which gives light icons. A page passing dark=false gets
                // dark icons over a light header.
                controller.isAppearanceLightStatusBars = !a.optBoolean("dark", true)
                controller.isAppearanceLightNavigationBars = !a.optBoolean("dark", true)
                sendReply(id, null)
            }

            "player.setQueue" -> {
                // getJSONArray throws when tracks is missing, so the call fails before anything is
                // stored.
                val tracks = a.getJSONArray("tracks")
                // The queue is saved before the controller is ready, so player.state can return it
                // even while applying it is still deferred.
                remember(tracks)
                // An explicit start keeps the service running apart from the controller binding.
                // startService can throw while the app is in the background, and that error is
                // ignored here.
                runCatching { startService(Intent(this, PlaybackService::class.java)) }
                // position is in seconds and becomes milliseconds, so 12.5 gives 12500. optInt
                // makes a missing index 0.
                val startAt = (a.optDouble("position", 0.0) * 1000).toLong()
                val autoplay = a.optBoolean("play", true)
                withPlayer {
                    it.setMediaItems(items(tracks.objects()), a.optInt("index"), startAt)
                    if (autoplay) {
                        it.prepare()
                        it.play()
                    } else {
                        it.pause()
                        // Игры не будет, поэтому состояние отдаём сразу
                        publish()
                    }
                }
                sendReply(id, null)
            }

            "player.fade" -> {
                // optLong gives 0 when seconds is missing, and 0 is passed on unchanged.
                PlaybackService.fade(a.optLong("seconds"))
                sendReply(id, null)
            }

            "player.effects" -> {
                val array = a.optJSONArray("bands")
                // Always exactly five values: missing entries, or a missing array, become 0 and
                // extra entries are ignored. For example, [3, -2] gives 3,-2,0,0,0.
                val bands = FloatArray(5) { index -> array?.optDouble(index, 0.0)?.toFloat() ?: 0f }
                val level = a.optBoolean("level", true)
                // Saved to the effects preferences as a comma-joined string plus the level flag,
                // then applied to the service.
                getSharedPreferences("effects", Context.MODE_PRIVATE).edit()
                    .putString("bands", bands.joinToString(",")).putBoolean("level", level).apply()
                PlaybackService.effects(bands, level)
                sendReply(id, null)
            }

            "player.state" -> withPlayer {
                val current = state()
                val tracks = prefs().getString("tracks", null)
                sendReply(id, if (current == null || tracks == null) null else current.put("tracks", JSONArray(tracks)))
            }

            "player.ticks" -> {
                // Clamped, so 100 becomes 250 and 60000 becomes 10000. retick applies the new
                // period now rather than after the current delay.
                tickEvery = a.optLong("ms", 500L).coerceIn(250L, 10_000L)
                retick()
                sendReply(id, null)
            }

            "device.name" -> sendReply(id, Build.MODEL)

            "player.sleep" -> {
                PlaybackService.sleep(a.optLong("seconds"))
                sendReply(id, null)
            }

            "player.loop" -> {
                // from and to are seconds converted to milliseconds. A missing value is NaN, and
                // NaN.toLong() is 0.
                PlaybackService.loop((a.optDouble("from") * 1000).toLong(), (a.optDouble("to") * 1000).toLong())
                sendReply(id, null)
            }

            "player.speed" -> {
                withPlayer {
                    // The rate is clamped to 0.5..2. With keepPitch the pitch stays 1; otherwise
                    // it follows the rate, so 1.5 plays faster and higher.
                    val speed = a.optDouble("rate", 1.0).toFloat().coerceIn(0.5f, 2f)
                    it.playbackParameters = PlaybackParameters(speed, if (a.optBoolean("keepPitch")) 1f else speed)
                }
                sendReply(id, null)
            }

            "player.repeat" -> {
                withPlayer {
                    it.repeatMode = when (a.optString("mode")) {
                        "all" -> Player.REPEAT_MODE_ALL
                        "one" -> Player.REPEAT_MODE_ONE
                        else -> Player.REPEAT_MODE_OFF
                    }
                }
                sendReply(id, null)
            }

            "player.toggle" -> {
                withPlayer {
                    // An ended queue is first rewound to the start of the current item. An idle
                    // player is prepared and started; otherwise playWhenReady decides between
                    // pause and play.
                    if (it.playbackState == Player.STATE_ENDED) it.seekTo(0)
                    if (it.playbackState == Player.STATE_IDLE) {
                        it.prepare()
                        it.play()
                    } else if (it.playWhenReady) {
                        it.pause()
                    } else {
                        it.play()
                    }
                }
                sendReply(id, null)
            }

            // Сменить очередь посреди проигрывания. Текущий трек не трогаем,
            // чтобы он не начался заново.
            "player.update" -> {
                val tracks = a.getJSONArray("tracks")
                remember(tracks)
                val list = tracks.objects()
                // index is clamped into the new list, and an empty list gives 0.
                val current = a.optInt("index").coerceIn(0, maxOf(0, list.size - 1))
                withPlayer { controller ->
                    val playing = controller.currentMediaItemIndex
                    if (controller.mediaItemCount > playing + 1) {
                        controller.removeMediaItems(playing + 1, controller.mediaItemCount)
                    }
                    if (playing > 0) controller.removeMediaItems(0, playing)
                    controller.addMediaItems(0, items(list.take(current)))
                    controller.addMediaItems(items(list.drop(current + 1)))
                    publish()
                }
                sendReply(id, null)
            }

            "player.next" -> {
                withPlayer {
                    // At the last item this wraps to the start of the first item instead of
                    // stopping.
                    if (it.hasNextMediaItem()) it.seekToNextMediaItem() else it.seekTo(0, 0)
                    it.prepare()
                    it.play()
                }
                sendReply(id, null)
            }

            "player.prev" -> {
                withPlayer {
                    // seekToPrevious follows Media3 rules, so depending on the position it can
                    // restart the current item instead of moving back.
                    it.seekToPrevious()
                    it.prepare()
                    it.play()
                }
                sendReply(id, null)
            }

            "player.jump" -> {
                withPlayer {
                    // A missing index is 0, so this jumps to the start of the first item.
                    it.seekTo(a.optInt("index"), 0)
                    it.prepare()
                    it.play()
                }
                sendReply(id, null)
            }

            "player.seek" -> {
                withPlayer {
                    // time is in seconds. A missing value is NaN, which becomes 0 and seeks to the
                    // start.
                    it.seekTo((a.optDouble("time") * 1000).toLong())
                }
                sendReply(id, null)
            }

            // Пути на /wait уходят в отдельный пул waiting.
            "send" -> {
                // body stays null when the key is absent, which is not the same as an empty
                // string.
                val body = if (a.has("body")) a.getString("body") else null
                val path = a.optString("path")
                // Paths ending in /wait run in a separate pool, so a slow request there cannot
                // hold the threads used by ordinary ones.
                val pool = if (path.endsWith("/wait")) Server.waiting else Server.io
                pool.execute {
                    // api/import/match обрабатывает Api на устройстве, остальное уходит на сервер.
                    val result = runCatching {
                        // A missing body becomes an empty JSON object for the on-device matcher.
                        // Both answers must parse as a JSON object, and a parse error fails the
                        // call.
                        when (path) {
                            "/api/import/match" -> JSONObject(Api.importMatch(body ?: "{}"))
                            else -> JSONObject(Server.send(path, body, a.optString("session")))
                        }
                    }
                    // Posted back because the pool thread may not touch the WebView.
                    main.post { result.onSuccess { sendReply(id, it) }.onFailure { sendFail(id, it.message ?: "Ошибка сервера") } }
                }
            }

            // Плейлист с Яндекс.Музыки читается на устройстве.
            "yandex.list" -> {
                // Any error is replaced by a fixed message, so the cause never reaches the page.
                Server.io.execute {
                    val result = runCatching { JSONObject(Server.yandex(a.optString("path"))) }
                    main.post { result.onSuccess { sendReply(id, it) }.onFailure { sendFail(id, "Плейлист не открылся") } }
                }
            }

            "api" -> api(a.optString("path"), { sendReply(id, it) }, { sendFail(id, it) })

            "net.unmetered" -> {
                val manager = getSystemService(ConnectivityManager::class.java)
                // The reply is true when the active network is not metered.
                sendReply(id, !manager.isActiveNetworkMetered)
            }

            "offline.list" -> sendReply(id, offline.info())

            "offline.download" -> {
                // A missing track is skipped but still answered with success. Progress and errors
                // arrive later as offline and error events, not in this reply.
                a.optJSONObject("track")?.let { track ->
                    offline.download(
                        track,
                        { main.post(it) },
                        { emit("offline", offline.info()) },
                        { emit("error", JSONObject().put("message", it)) },
                    )
                }
                sendReply(id, null)
            }

            "offline.remove" -> {
                offline.remove(a.optString("id"))
                // The updated list is pushed as an event before the reply.
                emit("offline", offline.info())
                sendReply(id, null)
            }

            "share.text" -> {
                // A chooser is always shown, even when only one app handles plain text.
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, a.optString("text")),
                        null,
                    ),
                )
                sendReply(id, null)
            }

            // Ключ входа: PBKDF2-HMAC-SHA256, 200000 итераций, ответ в hex.
            // The rounds run in the io pool, so the screen does not freeze while they do.
            "you.authKey" -> Server.io.execute {
                // One block of PBKDF2-HMAC-SHA256. The password is the HMAC key, the salt is
                // hub-auth| plus the login, and the bytes 0,0,0,1 are the big-endian block index
                // 1. The result is 32 bytes, which is 64 hex characters.
                val mac = Mac.getInstance("HmacSHA256")
                // NFKC makes the same password typed in different Unicode forms give the same key.
                // The login is lower-cased with the root locale, so the result does not depend on
                // the device language.
                val password = Normalizer.normalize(a.optString("password"), Normalizer.Form.NFKC)
                mac.init(SecretKeySpec(password.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                val login = a.optString("login").lowercase(Locale.ROOT)
                mac.update("hub-auth|$login".toByteArray(Charsets.UTF_8))
                mac.update(byteArrayOf(0, 0, 0, 1))
                var block = mac.doFinal()
                val key = block.copyOf()
                // Each round feeds the previous HMAC output back in and XORs it into the key. The
                // first block already counts as round one, so 200000 HMACs run in total.
                for (round in 1 until 200_000) {
                    block = mac.doFinal(block)
                    for (index in key.indices) {
                        key[index] = (key[index].toInt() xor block[index].toInt()).toByte()
                    }
                }
                // %02x pads each byte to two lowercase hex digits and prints negative bytes as
                // unsigned, so -1 becomes ff.
                val hex = key.joinToString("") { String.format("%02x", it) }
                main.post { sendReply(id, hex) }
            }

            "link.pending" -> {
                // Marks the page ready and hands over the stored link once. Later links go
                // straight out as link events from onNewIntent.
                pageReady = true
                sendReply(id, pendingLink)
                pendingLink = null
            }

            "store.load" -> sendReply(id, if (library.exists()) library.readText() else null)
            "store.save" -> {
                // Writing to a temporary file and renaming it over library.json means a crash
                // mid-write leaves the previous library in place rather than a half-written one.
                val temp = File(filesDir, "library.tmp")
                temp.writeText(a.optString("data"))
                temp.renameTo(library)
                sendReply(id, null)
            }

            // Запись с микрофона, ответ приходит в base64.
            "mic.record" -> {
                // seconds defaults to 9, and listen clamps it into 4..15.
                val seconds = a.optInt("seconds", 9)
                fun listenAndReply() {
                    // A plain thread is used because listen sleeps for the whole recording. The
                    // result is posted back to the main thread.
                    Thread {
                        val result = runCatching { listen(seconds) }
                        main.post {
                            result
                                .onSuccess { sendReply(id, it) }
                                .onFailure { sendFail(id, "Микрофон не включился") }
                        }
                    }.start()
                }
                // If the permission is already granted, recording starts at once. Otherwise the
                // request result reaches micAsk, and a denial fails the call.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    listenAndReply()
                } else {
                    micAsk = { granted -> if (granted) listenAndReply() else sendFail(id, "Нужен доступ к микрофону") }
                    micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            "auth.get" -> sendReply(id, Server.key.isNotEmpty())
            "auth.set" -> {
                Server.store(this, a.optString("key"))
                sendReply(id, null)
            }

            "google.signIn" -> signInWithGoogle({ sendReply(id, it) }, { sendFail(id, it) })

            // Сканер QR-кодов из Google Play services.
            "qr.scan" -> {
                val options = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                // Cancel answers null rather than an error, so the page can tell a dismissed
                // scanner from one that failed.
                GmsBarcodeScanning.getClient(this, options).startScan()
                    .addOnSuccessListener { sendReply(id, it.rawValue) }
                    .addOnCanceledListener { sendReply(id, null) }
                    .addOnFailureListener { sendFail(id, "Сканер недоступен") }
            }

            else -> sendFail(id, "unknown method")
        }
    }

    // Тексты песен сохраняются в офлайн-папку и читаются оттуда, если запрос не удался.
    private fun api(path: String, reply: (Any?) -> Unit, fail: (String) -> Unit) {
        // For lyrics requests the id query parameter is extracted and URL-decoded, so
        // /api/lyrics?id=a%20b&x=1 gives "a b". Other paths get null and skip the caching below.
        val lyricsId = if (path.startsWith("/api/lyrics")) {
            Regex("[?&]id=([^&]*)").find(path)?.groupValues?.get(1)?.let {
                URLDecoder.decode(it, "UTF-8")
            }
        } else null
        // Запросы, которые обрабатывает Api, идут в пул waiting, остальные в io.
        val pool = if (Api.handles(path)) Server.waiting else Server.io
        pool.execute {
            val result = runCatching {
                // Api отвечает сам, всё прочее запрашивается у сервера.
                val body = if (Api.handles(path)) Api.get(path) else Server.get(path)
                // Only a body that parses as a JSON object is cached. A parse error here fails the
                // request and falls through to the stored copy.
                if (lyricsId != null) {
                    val lyrics = JSONObject(body)
                    // Пустой текст не сохраняем.
                    if (lyrics.optString("plain").isNotEmpty()) offline.lyrics(lyricsId).writeText(body)
                }
                body
            }
            // On failure, the stored lyrics text is used if it exists; otherwise rethrowing keeps
            // the original error. A successful text starting with [ is parsed as an array, and
            // anything else as an object, before the posted block, so a parse error fails the call.
            result.recoverCatching {
                // При ошибке отдаём сохранённый текст, если он есть
                if (lyricsId != null && offline.lyrics(lyricsId).exists()) offline.lyrics(lyricsId).readText() else throw it
            }
                .mapCatching { if (it.startsWith("[")) JSONArray(it) else JSONObject(it) }
                .onSuccess { main.post { reply(it) } }
                .onFailure { error ->
                    val message = error.message ?: "Ошибка"
                    main.post { fail(message) }
                }
        }
    }

    /**
     * The page calls this on a WebView background thread. Everything is posted to the main thread,
     * where JSON parsing and dispatch run, and any exception becomes a failure reply for the same
     * id.
     */
    @Suppress("unused")
    inner class Bridge {
        @JavascriptInterface
        fun call(id: Int, method: String, args: String) {
            main.post {
                runCatching { handle(id, method, JSONObject(args)) }
                    .onFailure { web.evaluateJavascript("window.__soundReply($id, false, ${JSONObject.quote(it.message ?: "ошибка")})", null) }
            }
        }
    }
}
