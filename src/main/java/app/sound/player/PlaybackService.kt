/*
 * Runs audio playback as a media session service: onCreate builds an ExoPlayer whose reads pass
 * through a resolving data source, restores saved effect settings, attaches a listener for
 * retries, widget refreshes and effect updates, and wraps the player in a session that only the
 * app and trusted controllers may join. State that outlives single calls lives in the companion
 * object: the player, the equaliser, three volume gains, the crossfade and sleep runnables and the
 * A–B loop message. The static controls (effects, fade, sleep, loop, command) therefore act on
 * whichever player is current, and do nothing once onDestroy has cleared it. Every volume change
 * goes through volume(), which multiplies the sleep, crossfade and levelling gains, and all timed
 * work runs on one main-thread handler.
 */
package app.sound.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.ln
import kotlin.math.pow

/**
 * The playback engine.
 *
 * Owns the player and the media session, plus the finishing touches: measured
 * levelling, crossfade, sleep fade, A–B loop and equaliser.
 */
class PlaybackService : MediaSessionService() {

    /**
     * Created at the end of onCreate; onGetSession hands it out and onDestroy releases it together
     * with its player.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Published so applyLevel, which runs in the companion, can reach a Context for the
        // connectivity check; cleared again in onDestroy.
        instance = this
        val context: Context = this
        Server.load(context)
        Music.start(context)

        // HTTP sources; `Music` resolves the app's own URIs before they are loaded.
        val http = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true)
        // Every read goes through Music as the resolver first, so custom URIs are turned into
        // loadable ones before the default source opens them with the HTTP factory above or as
        // local data.
        val source = ResolvingDataSource.Factory(
            DefaultDataSource.Factory(context, http), Music
        )
        // The load control keeps at least 30 s and at most 120 s buffered, starts playback once
        // 500 ms is ready, and resumes after a rebuffer once 1.5 s is ready.
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            // Keep up to two minutes buffered.
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(30_000, 120_000, 500, 1_500)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true
            )
            // Unplugging the headphones pauses
            .setHandleAudioBecomingNoisy(true)
            // Hold wake and Wi-Fi locks while playing
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Stored in the companion before applyEqualizer and the listener run, because they read
        // the player from exo rather than from this local.
        exo = player

        // Restore the saved equaliser bands and levelling switch.
        val prefs = getSharedPreferences("effects", MODE_PRIVATE)
        // Only a string of exactly five parsable numbers replaces the flat default; for example
        // "1,2,x,4,5" yields four values and is ignored, as is a missing key.
        prefs.getString("bands", null)?.split(",")
            ?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 5 }
            ?.let { bands = it.toFloatArray() }
        level = prefs.getBoolean("level", true)

        // Offload by default; applyEqualizer() turns it off when an equaliser is needed.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setAudioOffloadPreferences(
                TrackSelectionParameters.AudioOffloadPreferences.Builder()
                    .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED)
                    .setIsSpeedChangeSupportRequired(true) // speed changes must keep working
                    .build()
            ).build()
        // Runs after the bands are restored, so a saved non-flat curve switches offload off and
        // builds the equaliser on the current audio session.
        applyEqualizer()
        // Preload the start of the next item before it plays.
        player.setPreloadConfiguration(ExoPlayer.PreloadConfiguration(10_000_000))

        player.addListener(object : Player.Listener {

            // A system Equalizer is bound to one audio session id, so the old instance is released
            // and applyEqualizer creates a fresh one on the new id.
            override fun onAudioSessionIdChanged(id: Int) {
                equalizer?.release(); equalizer = null
                applyEqualizer()
            }

            // Each new item starts from unity levelling gain and is measured again, and the
            // crossfade poller re-reads the position so the new track begins at its fade-in gain.
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // Clear the A–B loop for a new song
                loop(0, 0)
                // and the remains of the crossfade.
                cross.run()
                applyLevel()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Restart or stop a possible fade.
                cross.run()
            }

            override fun onEvents(p: Player, events: Player.Events) {
                // If something is added, deleted, the title changes, or play/pause is toggled,
                // the widget has to be updated.
                if (events.containsAny(
                        Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_MEDIA_METADATA_CHANGED,
                        Player.EVENT_PLAY_WHEN_READY_CHANGED
                    )) {
                    PlayerWidget.refresh(this@PlaybackService)
                }
            }

            override fun onPositionDiscontinuity(
                old: Player.PositionInfo, new: Player.PositionInfo, reason: Int
            ) {
                // A seek or a transition recalculates the crossfade inside the track.
                cross.run()
            }

            // Tracks that failed in a row.
            var failures = 0
            // Recovery attempts per media id.
            val tries = HashMap<String, Int>()

            // A track stuck buffering for twenty seconds is treated as a failure. Stopping it
            // first lets prepare load it anew, and the buffering that follows arms the timer again.
            val stuck = Runnable { player.stop(); recover() }

            // The stuck timer is cancelled and armed again only while buffering with playWhenReady
            // set, so a paused buffering item never counts as stuck and reaching any other state
            // disarms it.
            fun watch() {
                handler.removeCallbacks(stuck)
                if (player.playbackState == Player.STATE_BUFFERING && player.playWhenReady)
                    handler.postDelayed(stuck, 20_000)
            }

            override fun onPlaybackStateChanged(state: Int) {
                watch()

                // Reaching READY ends a failure streak: the consecutive-track counter and this
                // item's retry count both reset, and the next item is warmed.
                if (state == Player.STATE_READY) {
                    failures = 0
                    // The track plays, so its past failures no longer count.
                    tries.remove(player.currentMediaItem?.mediaId)
                    // Warm up the next track.
                    prefetch(player)
                }
            }

            // play() on an item that is already buffering arms the timer too, as prepare() then
            // play() does with a new queue, and pause disarms it.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = watch()

            override fun onPlayerError(error: PlaybackException) = recover()

            // Escalates per media id. The first failure re-prepares. The second tries an
            // alternative source, but only for sound: URIs not yet marked other=1. Any later
            // failure, or a second failure that doesn't qualify, gives up on the track and skips
            // it.
            fun recover() {
                handler.removeCallbacks(stuck)
                // Without a current item there is nothing to retry; the stuck timer has already
                // been cancelled above.
                val item = player.currentMediaItem ?: return
                val retries = (tries[item.mediaId] ?: 0) + 1
                tries[item.mediaId] = retries
                val uri = item.localConfiguration?.uri
                // Captured before the item is replaced so the seek below can resume at the same
                // spot.
                val position = player.currentPosition

                // Example: a sound: item fails once and is re-prepared; it fails again, so its URI
                // gains other=1 and tries is 2; a third failure reaches the give-up branch.
                when {
                    // The first failure: prepare the same source again.
                    retries == 1 -> player.prepare()

                    // The second failure of a `sound:` item: ask for another source by
                    // marking the URI with `other=1`. `item.buildUpon` keeps the rest of
                    // the item; playback resumes where it stopped.
                    retries == 2 && uri != null && uri.scheme == "sound" &&
                        uri.getQueryParameter("other") == null -> {
                        val other = item.buildUpon().setUri(
                            uri.buildUpon().appendQueryParameter("other", "1").build()
                        ).build()
                        // Replacing at the same index keeps the queue order; the explicit seek
                        // then restores the captured position within that index.
                        player.replaceMediaItem(player.currentMediaItemIndex, other)
                        player.seekTo(player.currentMediaItemIndex, position)
                        player.prepare()
                    }

                    // Otherwise give up on this track: tell the user and move on.
                    else -> {
                        Toast.makeText(
                            context, "Не удалось включить «${item.mediaMetadata.title ?: ""}»",
                            Toast.LENGTH_LONG
                        ).show()
                        // A later manual retry starts from scratch.
                        tries.remove(item.mediaId)
                        // After four failed tracks in a row we stop skipping.
                        failures += 1
                        // failures counts given-up tracks since the last READY state, so a fourth
                        // dead track in a row leaves the player on it instead of walking the whole
                        // queue; with no next item it also stays put.
                        if (failures < 4 && player.hasNextMediaItem()) {
                            player.seekToNextMediaItem()
                            player.prepare()
                        }
                    }
                }
            }
        })

        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        session = MediaSession.Builder(context, player)
            .setSessionActivity(open)
            .setCallback(object : MediaSession.Callback {
                // Controllers from this package, or ones the session marks trusted, get the
                // default connection result; any other caller is rejected outright.
                override fun onConnect(
                    session: MediaSession, controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult =
                    // Our own UI and the system one.
                    if (controller.packageName == packageName || controller.isTrusted)
                        super.onConnect(session, controller)
                    else MediaSession.ConnectionResult.reject()

                // Items from controllers carry their source in `requestMetadata.mediaUri`;
                // make it the playable URI.
                override fun onAddMediaItems(
                    mediaSession: MediaSession, controller: MediaSession.ControllerInfo,
                    mediaItems: List<MediaItem>
                ): ListenableFuture<List<MediaItem>> =
                    Futures.immediateFuture(mediaItems.map { item ->
                        val uri = item.requestMetadata.mediaUri
                        // Items without a request URI pass through unchanged, keeping whatever
                        // local configuration they already had.
                        if (uri != null) item.buildUpon().setUri(uri).build() else item
                    }.toMutableList())
            })
            .build()
    }

    /**
     * While the current song is playing, we warm up the next one and, with
     * levelling on, measure its level at the same time.
     */
    private fun prefetch(player: Player) {
        // Only the immediate next queue item is considered, and only sound: URIs, so plain HTTP or
        // local items are left to the player's own preload.
        if (!player.hasNextMediaItem()) return
        val item = player.getMediaItemAt(player.nextMediaItemIndex)
        val uri = item.localConfiguration?.uri ?: return
        if (uri.scheme != "sound") return
        val id = item.mediaId
        // Captured on the main thread, so the background task uses the setting in force when the
        // prefetch was scheduled.
        val levelOn = level
        // runCatching swallows any fetch or measurement failure, so a bad next item never disturbs
        // current playback; a null file from Music.fetch ends the task without measuring.
        Server.downloads.execute {
            runCatching {
                val file = Music.fetch(uri) ?: return@runCatching
                if (levelOn) Music.measure(id, file)
            }
        }
    }

    /**
     * Every permitted controller shares the single session; it is null only before onCreate or
     * after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // After being swiped away from recents playback continues unless it is paused.
        // If it was paused or the queue is empty, we stop the service.
        val player = session?.player
        // The service stops when there is no session, when playWhenReady is off, or when the queue
        // is empty.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The player is released before the session that wraps it; both references are then
        // dropped, so onGetSession returns null afterwards.
        session?.run {
            player.release()
            release()
        }
        session = null
        instance = null
        // We remove the sleep timer and the crossfade from the global handler, and undo a sleep
        // fade's drop so the next service starts at full volume.
        handler.removeCallbacks(fade)
        sleepGain = 1f
        handler.removeCallbacks(cross)
        // Only the reference to the loop message is dropped; the message belonged to the player
        // released above.
        loop = null
        equalizer?.release(); equalizer = null
        exo = null
        // Runs after exo is cleared, so current() already returns null when the widget refreshes.
        PlayerWidget.refresh(this)
        super.onDestroy()
    }

    companion object {
        /**
         * All posted work runs on the main looper: crossfade polling, the sleep fade, the
         * stuck-buffer timer and levelling results.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Set in onCreate and cleared in onDestroy; every companion function reads the player
         * through it and returns early when it is null.
         */
        private var exo: ExoPlayer? = null
        private var equalizer: Equalizer? = null

        // Sleep fade — our own volume coefficient
        private var sleepGain = 1f
        // Loudness levelling gain from the track's measured LUFS. 1 — without it.
        private var levelGain = 1f
        // Crossfade: the tails are quiet, the beginnings grow. 1 — without it.
        private var crossGain = 1f

        // Five-band equaliser gains in dB (all zero is flat) and whether loudness
        // levelling is on.
        private var bands = floatArrayOf(0f, 0f, 0f, 0f, 0f)
        /**
         * Also checked by prefetch, and checked again when a late measurement arrives, so
         * switching levelling off discards results already in flight.
         */
        private var level = true

        // The centre frequencies of our five bands. The system `Equalizer` has its own
        // bands; their gains are interpolated between these anchors.
        private val EQ_HZ = floatArrayOf(60f, 230f, 910f, 3_600f, 14_000f)

        // Maps our five bands onto the bands of the system equaliser.
        private fun applyEqualizer() {
            // Also called on an audio session change and from effects(), so it must cope with an
            // existing equaliser and with no player at all.
            val player = exo ?: return
            // Only exact zero counts as flat; a band at 0.1 dB already disables offload and builds
            // an equaliser.
            val flat = bands.all { it == 0f }
            // An equaliser needs the audio decoded to PCM, so offload stays on only
            // while every band is flat.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(
                            if (flat) TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED
                            else TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED
                        )
                        .setIsSpeedChangeSupportRequired(true)
                        .build()
                ).build()
            // Any exception while creating or configuring the system Equalizer ends the block
            // silently, but the offload preference above has already been applied either way.
            runCatching {
                if (flat) {
                    equalizer?.release(); equalizer = null
                    return
                }
                // Reused across calls, so a slider move only rewrites band levels; a new instance,
                // priority 0 on the player's current session, is made only after a release.
                val eq = equalizer ?: Equalizer(0, player.audioSessionId).also { equalizer = it }
                val range = eq.bandLevelRange //mB
                val min = range[0]; val max = range[1]
                // Each system band takes the value our curve has at its own centre, so devices
                // with any number of bands follow the five sliders.
                repeat(eq.numberOfBands.toInt()) { i ->
                    val center = eq.getCenterFreq(i.toShort()) / 1000f
                    // getCenterFreq reports milliHertz, hence the division to Hz; this is the
                    // first anchor at or above that centre.
                    val right = EQ_HZ.indexOfFirst { it >= center }
                    // Below 60 Hz the first slider applies and above 14 kHz the last. Between
                    // anchors the value is interpolated. Example: a 1,800 Hz band gives right = 3
                    // and t = ln(1800/910)/ln(3600/910) ≈ 0.496; with 0 dB at 910 Hz and 6 dB at
                    // 3,600 Hz that band gets about 2.98 dB.
                    val gain = when (right) {
                        -1 -> bands.last()
                        0 -> bands[0]
                        else -> { // an interpolation in the logarithm of the frequency
                            val t = (ln(center / EQ_HZ[right - 1]) /
                                    ln(EQ_HZ[right] / EQ_HZ[right - 1]))
                            bands[right - 1] + (bands[right] - bands[right - 1]) * t
                        }
                    }
                    // dB of our slider → mB of the system equaliser
                    val mB = (gain * 100).toInt().coerceIn(min.toInt(), max.toInt())
                    eq.setBandLevel(i.toShort(), mB.toShort())
                }
                // Enabled only after every band has been written, so the whole new curve takes
                // effect together.
                eq.enabled = true
            } // a device without an equaliser — we're leaving it as is
        }

        /** We measure the level of the current track and set the correction coefficient. */
        private fun applyLevel() {
            val player = exo ?: return
            val item = player.currentMediaItem ?: return
            val id = item.mediaId
            // Start from unity gain until the track's loudness is known.
            levelGain = 1f
            // Applied at once, so the new track never inherits the previous track's reduction
            // while its measurement is pending.
            volume()
            if (!level) return
            val uri = item.localConfiguration?.uri ?: return
            // When the service or ConnectivityManager is unavailable, the comparison with false
            // treats the network as metered, so nothing is downloaded just for measuring.
            val metered = instance?.getSystemService(ConnectivityManager::class.java)
                ?.isActiveNetworkMetered != false

            // Use a stored measurement if there is one; otherwise measure a local copy,
            // downloading the file only on an unmetered network.
            val done = { lufs: Float ->
                handler.post {
                    // The track may have changed, or levelling been switched off, meanwhile.
                    if (exo?.currentMediaItem?.mediaId == id && level) {
                        // Aim for -14 LUFS; only ever turn down, by at most 10 dB.
                        levelGain =
                            10.0.pow((-14.0 - lufs).coerceIn(-10.0, 0.0) / 20).toFloat()
                        // Example: a track measured at -8 LUFS gives -6 dB, so levelGain ≈ 0.50;
                        // -20 LUFS clamps to 0 dB and stays at 1; 0 LUFS clamps to -10 dB, about
                        // 0.32.
                        volume()
                    }
                }
            }
            // Lookup, download and measurement run on the download executor; only the final gain
            // goes back to the main handler through done.
            Server.downloads.execute {
                // A stored value ends the task at once; no file is touched.
                Music.lufs(id)?.let { done(it); return@execute }
                // Failures while fetching or measuring are swallowed, leaving levelGain at 1 for
                // this track.
                runCatching {
                    (Music.local(id) ?: if (!metered) Music.fetch(uri) else null)
                        ?.let { Music.measure(id, it) }?.let(done)
                }
            }
        }

        // Our overall volume. Taken together, so that the sleep
        // fading would not break our crossfade.
        internal fun volume() {
            // Example: sleep 0.5, crossfade 0.8 and levelling 0.5 give 0.2; the clamp keeps the
            // product within the player's 0–1 volume range.
            exo?.volume = (sleepGain * crossGain * levelGain).coerceIn(0f, 1f)
        }

        /**
         * Both effects are reapplied at once; applyLevel resets the gain to 1 and, if levelling
         * stays on, measures again.
         */
        fun effects(wanted: FloatArray, levelOn: Boolean) {
            bands = wanted
            level = levelOn
            applyEqualizer()
            applyLevel()
        }

        /**
         * Returns null both when no service is running and when the queue is empty, so callers
         * such as command treat both cases alike.
         */
        fun current(): Player? = exo?.takeIf { it.mediaItemCount > 0 }

        /**
         * Commands from outside the session, such as the widget's buttons. Returns false
         * when nothing is queued.
         */
        fun command(name: String): Boolean {
            val player = current() ?: return false
            // toggle pauses only a player that wants to play and isn't idle; otherwise prepare
            // brings an idle or failed player back before play. next and prev also prepare, so
            // they work after an error left the player idle.
            when (name) {
                "toggle" ->
                    if (player.playWhenReady && player.playbackState != Player.STATE_IDLE) player.pause()
                    else { player.prepare(); player.play() }
                "next" -> { player.seekToNextMediaItem(); player.prepare(); player.play() }
                "prev" -> { player.seekToPrevious(); player.prepare(); player.play() }
                else -> {}
            }
            // Any name, including an unknown one, reports true once something is queued.
            return true
        }

        // Crossfade length, ms (0 — off)
        private var crossMs = 0L

        /**
         * Sets the crossfade length to `seconds` (0 — none, at most 12).
         */
        fun fade(seconds: Long) {
            // Clamped to 0–12 s and stored in ms; asking for 20 gives 12,000 ms, and a negative
            // value turns the crossfade off.
            crossMs = seconds.coerceIn(0, 12) * 1000
            // Polling now applies the new length at once, or resets crossGain to 1 when the
            // crossfade is turned off.
            cross.run()
        }

        // Crossfade: polls the position, fading the end of a track out and its start in.
        private val cross = object : Runnable {
            override fun run() {
                // run() is triggered by many listener callbacks; clearing pending posts first
                // keeps at most one poll scheduled.
                handler.removeCallbacks(this)
                val player = exo ?: return
                var gain = 1f
                var period = 100L
                // When paused or with the crossfade off, the gain falls back to 1 and no further
                // poll is scheduled; onIsPlayingChanged starts it again.
                if (crossMs > 0 && player.isPlaying) {
                    // Positions are in media time; dividing by the speed gives real time.
                    val speed = player.playbackParameters.speed
                    val duration = player.duration
                    val position = (player.currentPosition / speed).toLong()
                    // An unknown duration is not positive, so the remaining time becomes unbounded
                    // and no fade-out starts.
                    val remaining = if (duration > 0) ((duration - player.currentPosition) / speed).toLong()
                    else Long.MAX_VALUE
                    // Fade-in length: at most 2.5 s.
                    val seconds = minOf(2_500L, crossMs)
                    // Example with crossMs = 6,000 on a 200 s track: with 3 s left the gain is
                    // 0.5; 1.25 s after the start it is 0.15 + 0.85 × 0.5 = 0.575; in between the
                    // poll waits the remaining time minus 6 s.
                    when {
                        // In the last crossMs of a track longer than three fades: fade out.
                        duration > crossMs * 3 && remaining < crossMs -> {
                            // Falls linearly from 1 with crossMs left to 0 at the end; tracks no
                            // longer than three crossMs never fade out, e.g. with 12 s a track
                            // must exceed 36 s.
                            gain = remaining.toFloat() / crossMs
                            period = 100 // The fade-out steps every 100 ms.
                        }
                        // The start of the track: raise it from 15% to 100%.
                        position < seconds -> {
                            gain = 0.15f + 0.85f * position / seconds
                            period = 100
                        }
                        // Otherwise full volume; wait until the fade-out is due
                        // instead of polling every 100 ms.
                        else -> {
                            // Never waits less than 100 ms or more than 5 s between polls.
                            period = (remaining - crossMs).coerceIn(100, 5_000)
                        }
                    }
                }
                // Written on every pass, including when stopping, so a fade cut short by a pause
                // or by turning the crossfade off doesn't leave the volume low.
                crossGain = gain; volume()
                if (crossMs > 0 && player.isPlaying) handler.postDelayed(this, period)
            }
        }

        // Sleep fade: lowers the volume step by step, then pauses and restores it.
        private val fade = object : Runnable {
            // Each pass lowers sleepGain by 0.017 and repeats every 500 ms: about 59 steps,
            // roughly 29.5 s from 1 to 0, close to FADE_MS.
            override fun run() {
                val player = exo ?: return
                sleepGain = (sleepGain - 0.017f).coerceAtLeast(0f)
                volume()
                if (sleepGain > 0f) {
                    handler.postDelayed(this, 500)
                    return
                }
                // Restored to full right after pausing, so the next play starts at normal volume.
                player.pause()
                sleepGain = 1f
                volume()
            }
        }

        /**
         * Pauses playback after `seconds` (0 turns the timer off). The volume fades out
         * over the last 30 seconds.
         */
        fun sleep(seconds: Long) {
            // An earlier timer, or a fade in progress, is cancelled and its volume drop undone
            // before anything new is scheduled.
            handler.removeCallbacks(fade)
            sleepGain = 1f
            volume()
            // The fade starts FADE_MS before the deadline: 600 s starts it at 570,000 ms; for
            // timers of 30 s or less it starts at once and still runs all its steps.
            if (seconds > 0) handler.postDelayed(
                fade, (seconds * 1000 - FADE_MS).coerceAtLeast(0)
            )
        }

        /**
         * The pending A–B message, kept so the next loop call or a track change can cancel it.
         */
        private var loop: PlayerMessage? = null

        /**
         * Loops the current item between `fromMs` and `toMs` (`toMs <= fromMs` turns it off).
         * A `PlayerMessage` at `toMs` seeks back to `fromMs`.
         */
        fun loop(fromMs: Long, toMs: Long) {
            loop?.cancel()
            loop = null
            val player = exo ?: return
            if (toMs <= fromMs) return
            // Delivered on the main looper whenever playback reaches toMs in this item. It isn't
            // deleted after delivery, so the seek back to fromMs repeats on every pass until a new
            // range or loop(0, 0) from the item-transition listener cancels it.
            loop = player.createMessage { _, _ -> player.seekTo(fromMs) }
                .setLooper(Looper.getMainLooper())
                .setPosition(player.currentMediaItemIndex, toMs)
                .setDeleteAfterDelivery(false)
                .send()
        }

        /**
         * Set in onCreate and cleared in onDestroy; applyLevel uses it only as a Context for
         * system services.
         */
        private var instance: PlaybackService? = null

        // Length of the sleep fade-out.
        private const val FADE_MS = 30_000L
    }
}
