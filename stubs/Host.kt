// The Android host's part under Robolectric, shared by the start run and the tests.
package com.dalrevio.gatavasemusicplayer

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<MediaPlaybackService>? = null
    val service get() = controller!!.get()

    fun mediaStore(dir: File): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").apply { addFolder(dir) }

    /** Fills the MediaStore from [mediaDir], grants reading media and starts the program. */
    fun start(mediaDir: File, lyricsServer: String? = null): ActivityController<MainActivity> {
        mediaStore(mediaDir)
        lyricsServer?.let { app.getSharedPreferences("settings", 0).edit().putString("lyricsServer", it).commit() }
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        bindService()
        return relaunch()
    }

    /** Launches MainActivity and waits until its controller is connected. */
    fun relaunch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        idleUntil { it.get().viewModel.controller.value != null }
    }

    /**
     * Creates the service, as Android does on the first bind, and hands its binder to bindService.
     * Media3's sessions outlive a test in a static map, so the one before is destroyed first.
     */
    fun bindService() {
        stopService()
        controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val component = ComponentName(app, MediaPlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
    }

    fun stopService() {
        controller?.destroy()
        controller = null
    }

    /** Runs the main looper in small steps, which also moves the player's clock, until [done]. */
    fun idleUntil(stepMs: Long = 10, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }
}
