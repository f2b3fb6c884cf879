/*
 * End-to-end Robolectric tests of the view model driving MediaPlaybackService through a
 * MediaController. Before each test, the sample library and an .lrc file are written, a lyrics
 * server starts on a free port, and Host launches MainActivity with media permissions granted.
 * Commands reach the service asynchronously, so a check on the service's own player or effects
 * first runs Host.idleUntil until the change lands. @After destroys the service and stops the
 * server, so neither carries over into the next test.
 */
package com.dalrevio.gatavasemusicplayer

import android.app.Activity
import android.content.Intent
import android.media.audiofx.Equalizer
import android.net.Uri
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The program as MainActivity starts it, connected to the real MediaPlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * This is read at every use, because bindService replaces the service held by Host.
     */
    private val service get() = Host.service
    private lateinit var lyrics: HttpServer
    private val viewModel get() = activity.get().viewModel
    /**
     * The view model's MediaController; relaunch waits until it is set, so !! holds after start.
     */
    private val player get() = viewModel.controller.value!!
    /**
     * The service's own ExoPlayer, which shows when a command has actually arrived, as opposed to
     * the controller's state.
     */
    private val servicePlayer get() = service.sessions.single().player

    private fun file(title: String) = viewModel.mediaFiles.first { it.title == title }

    /** Robolectric's AudioTrack takes audio faster than real time: the song repeats to keep playing. */
    private fun playing(title: String) {
        // Repeat is set before playMedia, so the looped song never reaches its end.
        player.repeatMode = Player.REPEAT_MODE_ONE
        viewModel.playMedia(file(title))
        Host.idleUntil { viewModel.isPlaying.value }
    }

    private fun paused(title: String) {
        viewModel.playMedia(file(title))
        // Playback is paused right after the queue is set, then the test waits until the item is
        // prepared.
        player.pause()
        Host.idleUntil { player.playbackState == Player.STATE_READY }
    }

    @Before
    fun start() {
        writeLibrary(folder.root)
        File(folder.root, "Artist A - Long Song.lrc").writeText("[00:01.00] Hello\n")
        lyrics = LyricsServer.start(folder.root)
        activity = Host.start(folder.root, "http://127.0.0.1:${lyrics.address.port}")
    }

    @After
    fun stop() {
        Host.stopService()
        lyrics.stop(0)
    }

    @Test
    fun startRestoresTheLastSongPausedAtItsPosition() {
        paused("Second")
        viewModel.seekTo(5000)
        // Destroying the activity clears its ViewModel, and bindService starts an empty service.
        // Second at 5000 ms can therefore come back only from what onStop saved.
        activity.pause().stop().destroy()
        Host.bindService()
        activity = Host.relaunch()
        Host.idleUntil { player.playbackState == Player.STATE_READY }
        assertEquals(file("Second"), viewModel.currentMediaFile.value)
        // Media item ids are the MediaFile ids written as strings.
        assertEquals(file("Second").id.toString(), player.currentMediaItem?.mediaId)
        assertEquals(5000L, player.currentPosition)
        // The restored song is left paused.
        assertFalse(player.playWhenReady)
    }

    @Test
    fun startKeepsTheQueueTheServiceStillPlays() {
        playing("Second")
        // The service is not rebound here, so it keeps its two-item queue and goes on playing.
        activity.pause().stop().destroy()
        activity = Host.relaunch()
        // The two items are the audio queue of Second and Long Song; Movie is video and Short was
        // never scanned.
        assertEquals(2, player.mediaItemCount)
        assertTrue(player.isPlaying)
        assertEquals(file("Second"), viewModel.currentMediaFile.value)
    }

    @Test
    fun playMediaQueuesTheSelectedCategory() {
        fun queued() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }
        viewModel.playMedia(file("Long Song"))
        // The default category queues the audio items in scan order and starts at the chosen one,
        // which is index 1.
        assertEquals(listOf("Second", "Long Song"), queued())
        assertEquals(1, player.currentMediaItemIndex)
        assertFalse(viewModel.isVideoMode.value)
        viewModel.selectedCategory.value = MediaCategory.VIDEO
        viewModel.playMedia(file("Movie"))
        // The VIDEO category queues only the video and switches to video mode.
        assertEquals(listOf("Movie"), queued())
        assertTrue(viewModel.isVideoMode.value)
        viewModel.toggleFavorite(activity.get(), file("Long Song").id)
        viewModel.selectedCategory.value = MediaCategory.FAVORITES
        viewModel.playMedia(file("Long Song"))
        assertEquals(listOf("Long Song"), queued())
        viewModel.createPlaylist("Road")
        viewModel.addToPlaylist(activity.get(), "Road", file("Movie").id)
        viewModel.addToPlaylist(activity.get(), "Road", file("Second").id)
        viewModel.selectedPlaylist.value = viewModel.playlists.single()
        viewModel.selectedCategory.value = MediaCategory.PLAYLIST
        viewModel.playMedia(file("Second"))
        // A playlist is queued in the order its ids were added.
        assertEquals(listOf("Movie", "Second"), queued())
    }

    @Test
    fun transportActsOnThePlayer() {
        paused("Second")
        viewModel.playNext()
        assertEquals(1, player.currentMediaItemIndex)
        viewModel.playPrevious()
        assertEquals(0, player.currentMediaItemIndex)
        viewModel.seekTo(20_000)
        // The test waits on the service's player, so it knows the seek has really arrived.
        Host.idleUntil { servicePlayer.currentPosition == 20_000L }
        player.repeatMode = Player.REPEAT_MODE_ONE
        viewModel.togglePlayback()
        Host.idleUntil { player.isPlaying }
        viewModel.togglePlayback()
        assertFalse(player.playWhenReady)
        // resumeLastPlayback turns playWhenReady back on after the pause.
        viewModel.resumeLastPlayback()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun shuffleAndRepeatCycle() {
        viewModel.toggleShuffle()
        Host.idleUntil { viewModel.shuffleModeEnabled.value }
        // Each toggle moves one step through off, one, all and back to off. Both the view model's
        // state and the service's player must reach each mode.
        for (mode in listOf(Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_OFF)) {
            viewModel.toggleRepeat()
            Host.idleUntil { viewModel.repeatMode.value == mode && servicePlayer.repeatMode == mode }
        }
    }

    @Test
    fun trackChangeMovesTheCurrentFileCountsItSavesItAndLoadsLyrics() {
        paused("Second")
        // The count before the change is taken so the test can check that one track change adds
        // exactly one.
        val played = viewModel.musicPlayedCount.value
        viewModel.playNext()
        Host.idleUntil { viewModel.currentMediaFile.value?.title == "Long Song" && !viewModel.isLyricsLoading.value }
        assertEquals(played + 1, viewModel.musicPlayedCount.value)
        // The new current id is saved at once under lastMediaId in the settings preferences.
        assertEquals(file("Long Song").id, activity.get().getSharedPreferences("settings", 0).getLong("lastMediaId", -1))
        assertEquals("[00:01.00] Hello\n", viewModel.currentLyrics.value)
    }

    @Test
    fun positionDurationAndListeningTimeGrowWhilePlaying() {
        playing("Second")
        // The player never reports -1, so a value within range afterwards shows that the position
        // was updated again.
        viewModel.playbackPosition.longValue = -1
        Host.idleUntil(stepMs = 100) { viewModel.totalListeningTime.longValue >= 3000 }
        // The looping song may stand anywhere, its start included.
        assertTrue(viewModel.playbackPosition.longValue in 0..45_000)
        // 45 s is the length of Second's WAV file.
        assertEquals(45_000L, viewModel.duration.longValue)
    }

    @Test
    fun volumeLevelsSetThePlayerAndBoostsTheLoudness() {
        viewModel.setVolumeBoost("25%")
        // Percent levels become player volume: 25% gives 0.25, and Mute gives 0.
        Host.idleUntil { servicePlayer.volume == 0.25f }
        viewModel.setVolumeBoost("Mute")
        Host.idleUntil { servicePlayer.volume == 0f }
        viewModel.setVolumeBoost("150%")
        // 150% keeps the volume at 1 and asks the enhancer for 1000 mB of gain; going back to 100%
        // sets the gain to 0.
        Host.idleUntil { service.loudness.targetGain == 1000f && servicePlayer.volume == 1f }
        viewModel.setVolumeBoost("100%")
        Host.idleUntil { service.loudness.targetGain == 0f }
    }

    @Test
    fun soundEffectsReachTheServiceAndReset() {
        val equalizer = service.equalizer
        // The range is fixed at ±1500, so band 4 at 0.25 gives -750 and band 2 at 1 gives 1500.
        equalizer.setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(-1500, 1500))
        viewModel.setBassBoost(0.8f)
        viewModel.setVirtualizer(0.4f)
        viewModel.setEqBand(2, 1f)
        viewModel.setEqBand(4, 0.25f)
        Host.idleUntil { equalizer.getBandLevel(4) == (-750).toShort() }
        assertEquals(listOf(800, 400, 1500), listOf(service.bassBoost.roundedStrength, service.virtualizer.roundedStrength, equalizer.getBandLevel(2)).map { it.toInt() })
        viewModel.resetEqualizer()
        Host.idleUntil { equalizer.getBandLevel(4) == 0.toShort() }
        // After the reset, bass 0.5 gives 500, virtualizer 0.3 gives 300, and the bands return to
        // the middle of ±1500, which is 0.
        assertEquals(listOf(500, 300, 0), listOf(service.bassBoost.roundedStrength, service.virtualizer.roundedStrength, equalizer.getBandLevel(2)).map { it.toInt() })
    }

    @Test
    fun shareStartsAChooserCarryingTheFile() {
        viewModel.shareMedia(activity.get(), file("Second"))
        val chooser = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The send intent is nested in the chooser's EXTRA_INTENT and carries the item's content
        // URI as EXTRA_STREAM.
        assertEquals(file("Second").uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun deleteRemovesTheFileOnceTheUserConfirms() {
        val movie = file("Movie")
        viewModel.deleteMedia(activity.get(), movie)
        // deleteMedia only sets pendingDeleteIntent. MainActivity's observer launches the request,
        // and nothing is removed until the answer comes back.
        val request = shadowOf(activity.get()).lastIntentSenderRequest
        assertTrue(movie in viewModel.mediaFiles)
        // RESULT_OK with the same request code makes MainActivity call confirmDelete.
        shadowOf(activity.get()).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        assertFalse(movie in viewModel.mediaFiles)
    }

    @Test
    fun sleepTimerPausesWhenItRunsOutUnlessStopped() {
        playing("Second")
        viewModel.startSleepTimer(1)
        viewModel.stopSleepTimer()
        // A timer that was stopped must not pause playback: 30 s of listening go by and playback
        // is still on.
        Host.idleUntil(stepMs = 1000) { viewModel.totalListeningTime.longValue >= 30_000 }
        assertTrue(player.playWhenReady)
        viewModel.startSleepTimer(1)
        // A one-minute timer left running ends by itself and pauses playback.
        Host.idleUntil(stepMs = 1000) { !viewModel.sleepTimerActive.value }
        assertFalse(player.playWhenReady)
    }

    @Test
    fun clearingTheViewModelReleasesTheController() {
        val controller = player
        activity.pause().stop().destroy()
        // Destroying the activity clears the ViewModel, and clearing it must release its
        // controller.
        assertFalse(controller.isConnected)
    }
}
