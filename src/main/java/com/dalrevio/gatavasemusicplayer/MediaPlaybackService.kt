/*
 * Hosts playback in a MediaSessionService. onCreate builds an ExoPlayer, attaches loudness, bass,
 * virtualizer and equalizer effects to its audio session, and wraps the player in a MediaSession.
 * A connecting controller is granted the default commands plus four custom ones, and
 * onCustomCommand turns each command's Bundle arguments into an effect setting. The effect fields
 * are internal, so other code in the module can read their levels. onDestroy releases the player,
 * the session and the effects, and none of them may be used after that.
 */
package com.dalrevio.gatavasemusicplayer

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Owns the ExoPlayer, its MediaSession and the sound effects on the player's audio session, which
 * MainViewModel's controller drives with the custom commands SET_LOUDNESS, SET_BASS_BOOST,
 * SET_VIRTUALIZER and SET_EQ_BAND.
 */
class MediaPlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    internal lateinit var loudness: LoudnessEnhancer
    internal lateinit var bassBoost: BassBoost
    internal lateinit var virtualizer: Virtualizer
    internal lateinit var equalizer: Equalizer

    override fun onCreate() {
        super.onCreate()
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // The true argument makes ExoPlayer handle audio focus using these attributes.
        val player = ExoPlayer.Builder(this).setAudioAttributes(attributes, true).build()
        // The effects are bound to this session id, so they are created after the player exists
        // and before the session starts taking commands.
        val audioSession = player.audioSessionId
        loudness = LoudnessEnhancer(audioSession)
        // Priority is 0. These three effects are enabled at once, while loudness is switched on
        // only when it is given a positive gain.
        bassBoost = BassBoost(0, audioSession).apply { enabled = true }
        virtualizer = Virtualizer(0, audioSession).apply { enabled = true }
        equalizer = Equalizer(0, audioSession).apply { enabled = true }
        mediaSession = MediaSession.Builder(this, player).setCallback(SessionCallback()).build()
    }

    /**
     * Every controller gets the same single session; the result is null only after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released first, then the session that wraps it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        listOf(loudness, bassBoost, virtualizer, equalizer).forEach { it.release() }
        super.onDestroy()
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // Custom commands must be listed among the available commands, or the session rejects
            // them before onCustomCommand runs.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
            listOf("SET_LOUDNESS", "SET_BASS_BOOST", "SET_VIRTUALIZER", "SET_EQ_BAND")
                .forEach { commands.add(SessionCommand(it, Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                "SET_LOUDNESS" -> {
                    // The gain is in millibels: 1000 raises loudness by 10 dB, and 0 turns the
                    // enhancer off.
                    val gain = args.getInt("gain")
                    loudness.setTargetGain(gain)
                    loudness.enabled = gain > 0
                }
                "SET_BASS_BOOST" -> bassBoost.setStrength(strength(args))
                "SET_VIRTUALIZER" -> virtualizer.setStrength(strength(args))
                "SET_EQ_BAND" -> {
                    val band = args.getInt("band")
                    // A band number beyond the device's band count is ignored, and the command
                    // still reports success.
                    if (band < equalizer.numberOfBands) {
                        // 0..1 spans the equalizer's own band-level range, 0.5 being its middle.
                        val (min, max) = equalizer.bandLevelRange.let { it[0] to it[1] }
                        // With a range of -1500..1500, level 0.25 gives -1500 + 3000 × 0.25 =
                        // -750, and level 1 gives 1500.
                        equalizer.setBandLevel(band.toShort(), (min + (max - min) * args.getFloat("level")).toInt().toShort())
                    }
                }
            }
            // Unknown actions fall through the when and also report success.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        /**
         * Maps 0..1 onto the 0..1000 strength scale of BassBoost and Virtualizer, so 0.8 gives
         * 800.
         */
        private fun strength(args: Bundle) = (args.getFloat("strength") * 1000).toInt().toShort()
    }
}
