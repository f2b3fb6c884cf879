/*
 * Starts the app's side of playback: it builds one MainViewModel with a connected media
 * controller, asks for the media-reading permissions on a fresh start, and passes each result on
 * to the view model. A global snapshot write observer watches the view model's pendingDeleteIntent
 * and launches each delete request placed there. The answer to that request comes back through
 * onActivityResult, which calls confirmDelete. Settings and playback state are saved on every
 * onStop, and the observer is disposed in onDestroy.
 */
package com.dalrevio.gatavasemusicplayer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/** The start: sets MainViewModel going. The app's screens are not part of this project. */
class MainActivity : ComponentActivity() {
    lateinit var viewModel: MainViewModel
    private lateinit var deleteRequests: ObserverHandle

    /**
     * From Android 13 (TIRAMISU), reading audio and reading video are two separate permissions,
     * while older versions need only READ_EXTERNAL_STORAGE. Every listed permission must be
     * granted before loadMedia runs.
     */
    private val mediaPermissions =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs once for each ViewModel, so the controller is connected once.
        viewModel = ViewModelProvider(this, viewModelFactory {
            initializer { MainViewModel().apply { initController(applicationContext) } }
        })[MainViewModel::class.java]

        // This fires on every write to any snapshot state in the process. The identity check keeps
        // only writes to pendingDeleteIntent, and a null value starts nothing.
        deleteRequests = Snapshot.registerGlobalWriteObserver { state ->
            if (state === viewModel.pendingDeleteIntent) {
                viewModel.pendingDeleteIntent.value?.let {
                    startIntentSenderForResult(it, REQUEST_DELETE, null, 0, 0, 0)
                }
            }
        }

        // This runs only on a fresh start, because a restored activity gets back the retained
        // ViewModel together with what it loaded before.
        if (savedInstanceState == null) {
            if (mediaPermissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                viewModel.loadMedia(this)
            } else {
                requestPermissions(mediaPermissions, REQUEST_MEDIA)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied permission, or an empty result (which is what a cancelled request delivers),
        // leaves the library unloaded.
        if (requestCode == REQUEST_MEDIA && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) {
            viewModel.loadMedia(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_DELETE && resultCode == RESULT_OK) viewModel.confirmDelete(this)
    }

    /**
     * Saving runs on every stop rather than only on destroy, so a process killed in the background
     * still has the last values saved.
     */
    override fun onStop() {
        super.onStop()
        viewModel.saveSettings(this)
        viewModel.savePlaybackState(this)
    }

    override fun onDestroy() {
        // The observer is disposed before super, so it no longer refers to this destroyed
        // activity.
        deleteRequests.dispose()
        super.onDestroy()
    }

    private companion object {
        const val REQUEST_MEDIA = 1
        const val REQUEST_DELETE = 2
    }
}
