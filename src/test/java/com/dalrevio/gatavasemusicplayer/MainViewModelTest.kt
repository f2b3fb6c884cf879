/*
 * Robolectric tests of MainViewModel on its own, run against the temporary library served by
 * MediaStoreProvider and a freshly bound MediaPlaybackService. Persistence is checked with
 * restarted(), which builds a second view model that reads back what the first one saved. The
 * lyrics test points the lyricsServer setting at a local LyricsServer.
 */
package com.dalrevio.gatavasemusicplayer

import android.app.AppOpsManager
import android.media.RingtoneManager
import android.os.Process
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val viewModel by lazy { restarted() }

    private fun restarted() = MainViewModel().apply { initController(app) }

    @Before
    fun library() {
        writeLibrary(folder.root)
        Host.mediaStore(folder.root)
        Host.bindService()
    }

    @After
    fun stop() = Host.stopService()

    /**
     * With the default scanAll of false, the 10 s Short clip is dropped.
     */
    private fun scanned(scanAll: Boolean = false) = viewModel.apply { loadMedia(app, scanAll) }.mediaFiles

    @Test
    fun startScansOnceReadingMediaIsAllowed() {
        // setup() runs onCreate with no permission granted, so the activity asks for permission
        // and nothing is scanned until the answer arrives.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.viewModel.mediaFiles.isEmpty())
        val asked = shadowOf(activity).lastRequestedPermission
        // Each 0 is PERMISSION_GRANTED, one for each of the two permissions requested on this SDK.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        // Three items are expected, because Short is under 30 s.
        assertEquals(3, activity.viewModel.mediaFiles.size)
    }

    @Test
    fun favoritesAreKeptAcrossRestarts() {
        // Toggling 5 twice removes it again, which leaves only 7.
        listOf(5L, 7L, 5L).forEach { viewModel.toggleFavorite(app, it) }
        assertEquals(listOf(7L), restarted().favorites.toList())
    }

    @Test
    fun playlistsAreKeptAcrossRestarts() {
        viewModel.createPlaylist("Road")
        // Creating the same name twice must still leave a single playlist. The ids are compared as
        // a set, so the repeated 3 is not counted.
        viewModel.createPlaylist("Road")
        listOf(3L, 4L, 3L).forEach { viewModel.addToPlaylist(app, "Road", it) }
        val playlist = restarted().playlists.single()
        assertEquals("Road" to setOf(3L, 4L), playlist.name to playlist.mediaIds.toSet())
    }

    @Test
    fun settingsComeBackAfterARestart() {
        viewModel.setVolumeBoost("150%")
        viewModel.setBassBoost(0.8f)
        viewModel.setVirtualizer(0.1f)
        viewModel.setEqBand(4, 0.9f)
        viewModel.setEqBand(5, 0.2f)
        viewModel.toggleCaptions()
        viewModel.isDarkMode.value = false
        viewModel.saveSettings(app)
        with(restarted()) {
            assertEquals("150%", volumeBooster.value)
            assertEquals(listOf(0.8f, 0.1f), listOf(bassBoostLevel.floatValue, virtualizerLevel.floatValue))
            // Only indices 0..4 exist, so band 5 changes nothing, band 4 becomes 0.9 and the other
            // bands keep 0.5.
            assertEquals(listOf(0.5f, 0.5f, 0.5f, 0.5f, 0.9f), eqBands.toList())
            assertEquals(listOf(true, false), listOf(showCaptions.value, isDarkMode.value))
            // The wallpaper was never set, so the default RAINBOW comes back.
            assertEquals(WallpaperTheme.RAINBOW, selectedWallpaper.value)
        }
    }

    @Test
    fun scanLeavesOutShortItemsUnlessScanningAll() {
        val files = scanned()
        // Items come back newest first: Movie, Second, Long Song.
        assertEquals(listOf("Movie", "Second", "Long Song"), files.map { it.title })
        assertEquals(listOf("Artist A", "Album X", false), files[1].run { listOf(artist, album, isVideo) })
        assertEquals(true, files[0].isVideo)
        assertEquals(listOf("Movie", "Second", "Long Song", "Short"), scanned(scanAll = true).map { it.title })
        // The scan also totals the sizes, 1,572,864 bytes, which is shown as 1.5 MB.
        assertEquals("1.5 MB", viewModel.storageUsage.value)
    }

    @Test
    fun lyricsComeFromTheService() {
        val lyrics = folder.newFolder("lyrics")
        File(lyrics, "Artist A - Long Song.lrc").writeText("[00:01.00] Hello\n")
        val server = LyricsServer.start(lyrics)
        // The setting is committed before restarted(), so the new view model queries this server.
        app.getSharedPreferences("settings", 0).edit().putString("lyricsServer", "http://127.0.0.1:${server.address.port}").commit()
        val song = scanned().first { it.title == "Long Song" }
        with(restarted()) {
            searchLyrics(song)
            // Lyrics load asynchronously, so the looper is run until loading ends.
            Host.idleUntil { !isLyricsLoading.value }
            assertEquals("[00:01.00] Hello\n", currentLyrics.value)
            // No file matches Artist A - Unknown, so the server answers 404 and currentLyrics ends
            // up null.
            searchLyrics(song.copy(title = "Unknown"))
            Host.idleUntil { !isLyricsLoading.value }
            assertNull(currentLyrics.value)
        }
        server.stop(0)
    }

    @Test
    fun setAsRingtoneSetsItOnlyWhenAllowed() {
        // drop(1) skips Movie, and the destructuring takes Second and Long Song.
        val (second, long) = scanned().drop(1)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        viewModel.setAsRingtone(app, second)
        assertEquals(second.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
        // Once WRITE_SETTINGS is refused, the call opens the system screen for granting it, and
        // the ringtone stays Second.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        viewModel.setAsRingtone(app, long)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(second.uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
    }
}
