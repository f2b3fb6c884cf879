/*
 * Holds the player screen's state as Compose snapshot state and drives playback through a Media3
 * MediaController bound to MediaPlaybackService. initController reads the "settings" shared
 * preferences, then connects asynchronously. Once connected, a Player.Listener copies playing,
 * shuffle, repeat, duration and the current track into state, and the saved volume and last song
 * are applied. loadMedia fills the library from MediaLibraryScanner; restoreLastSong needs both
 * the library and the controller, so both paths call it. Effects and loudness go to the service as
 * custom session commands, while settings, favorites, playlists and the last track and position
 * are written back to the same preferences.
 */
package com.dalrevio.gatavasemusicplayer

import android.app.RecoverableSecurityException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Its coroutines for progress polling, lyrics lookup and the sleep timer run in viewModelScope, so
 * they stop when the ViewModel is cleared.
 */
class MainViewModel : ViewModel() {
    /**
     * Kept so onCleared can release the connection; null until initController runs.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the async connection completes; playback methods check it and do nothing while it
     * is null.
     */
    val controller = mutableStateOf<MediaController?>(null)

    /**
     * The scanned library, newest dateAdded first; loadMedia replaces it as a whole.
     */
    val mediaFiles = mutableStateListOf<MediaFile>()
    /**
     * Media ids, saved as a string set, so their order can change across restarts.
     */
    val favorites = mutableStateListOf<Long>()
    /**
     * Names are unique because createPlaylist ignores a name already present.
     */
    val playlists = mutableStateListOf<Playlist>()

    val isVideoMode = mutableStateOf(false)
    val currentMediaFile = mutableStateOf<MediaFile?>(null)
    val isPlaying = mutableStateOf(false)
    val playbackPosition = mutableLongStateOf(0L)
    val duration = mutableLongStateOf(0L)
    val shuffleModeEnabled = mutableStateOf(false)
    val repeatMode = mutableStateOf(Player.REPEAT_MODE_OFF)

    val selectedCategory = mutableStateOf(MediaCategory.SONGS)
    val searchQuery = mutableStateOf("")
    val selectedArtist = mutableStateOf<String?>(null)
    val selectedAlbum = mutableStateOf<String?>(null)
    val selectedFolder = mutableStateOf<String?>(null)
    val selectedPlaylist = mutableStateOf<Playlist?>(null)

    // Theme & Appearance
    val backgroundColor = mutableStateOf(Color(0xFF121212))
    val selectedWallpaper = mutableStateOf(WallpaperTheme.RAINBOW)
    val isDarkMode = mutableStateOf(true)
    val showThumbnails = mutableStateOf(true)

    // general settings
    val driveModeActive = mutableStateOf(false)
    val fadeInOutEnabled = mutableStateOf(true)
    val autoplayHeadphones = mutableStateOf(false)
    val simultaneousPlayback = mutableStateOf(false)
    val lyricsAutoLoading = mutableStateOf(true)
    val showCaptions = mutableStateOf(false)
    val currentLyrics = mutableStateOf<String?>(null)
    val isLyricsLoading = mutableStateOf(false)

    // music settings
    val volumeBooster = mutableStateOf("100%")
    val selectedEqualizer = mutableStateOf(EqualizerPreset.NORMAL)
    val bassBoostLevel = mutableFloatStateOf(0.5f)
    val virtualizerLevel = mutableFloatStateOf(0.3f)
    /**
     * Five band levels, with 0.5 as the value resetEqualizer restores; the count fixes which
     * eqBand_i keys are saved and loaded.
     */
    val eqBands = mutableStateListOf(0.5f, 0.5f, 0.5f, 0.5f, 0.5f)

    // Statistics
    val musicPlayedCount = mutableStateOf(0)
    /**
     * Grows by a fixed 1000 ms for each one-second poll that finds the player playing.
     */
    val totalListeningTime = mutableLongStateOf(0L)
    val todayPlayedCount = mutableStateOf(0) // Tracked per session
    /**
     * Set by loadMedia from the summed file sizes, for example "1.5 GB".
     */
    val storageUsage = mutableStateOf("0 MB")

    // Sleep Timer
    val sleepTimerActive = mutableStateOf(false)
    /**
     * Milliseconds left, counted down by 1000 each second.
     */
    val sleepTimerRemaining = mutableLongStateOf(0L)
    private var sleepTimerJob: Job? = null

    /**
     * Base for lyrics requests; a "lyricsServer" preference, when present, replaces it in
     * loadSavedSettings.
     */
    private var lyricsServer = "https://lrclib.net"
    /**
     * -1 means no saved track, and restoreLastSong then does nothing.
     */
    private var lastMediaId: Long = -1L
    /**
     * Saved position in milliseconds to restore the last track at.
     */
    private var lastPosition: Long = 0L

    /**
     * Polling starts before any controller exists; ticks are skipped while controller is null.
     */
    init {
        startProgressUpdate()
    }

    /**
     * Settings load first so the connection callback sees saved values such as volumeBooster and
     * lastMediaId.
     */
    fun initController(context: Context) {
        loadSavedSettings(context)
        try {
            val sessionToken =
                SessionToken(context, ComponentName(context, MediaPlaybackService::class.java))
            // buildAsync returns at once; the listener runs when the connection succeeds or fails,
            // on the completing thread because of directExecutor.
            controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()
            controllerFuture?.addListener({
                try {
                    // The future is done by now, so get() doesn't wait; a failed connection throws
                    // and is logged below.
                    val mediaController = controllerFuture?.get()
                    controller.value = mediaController
                    if (mediaController != null) {
                        mediaController.addListener(object : Player.Listener {
                            override fun onIsPlayingChanged(playing: Boolean) {
                                isPlaying.value = playing
                            }

                            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                                mediaItem?.let {
                                    // A non-numeric id leaves only this block, so duration below
                                    // is still updated.
                                    val id = it.mediaId.toLongOrNull() ?: return@let
                                    // Null when the id isn't in the current scan, which clears
                                    // currentMediaFile.
                                    val file = mediaFiles.find { f -> f.id == id }
                                    currentMediaFile.value = file
                                    // Counted for every transition, whatever its reason, including
                                    // repeats and automatic advances.
                                    musicPlayedCount.value += 1
                                    todayPlayedCount.value += 1
                                    // Saves the new track's id together with the controller's
                                    // position at this moment.
                                    savePlaybackState(context)

                                    if (lyricsAutoLoading.value && file != null && !file.isVideo) {
                                        searchLyrics(file)
                                    }
                                }
                                // Duration is negative while unknown, so it is clamped to 0.
                                duration.longValue = mediaController.duration.coerceAtLeast(0L)
                            }

                            override fun onPlaybackStateChanged(state: Int) {
                                duration.longValue = mediaController.duration.coerceAtLeast(0L)
                            }

                            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
                                this@MainViewModel.shuffleModeEnabled.value = shuffleModeEnabled
                            }

                            override fun onRepeatModeChanged(repeatMode: Int) {
                                this@MainViewModel.repeatMode.value = repeatMode
                            }
                        })
                    }

                    // Listeners report only later changes, so the current playing, shuffle and
                    // repeat values are copied once here.
                    isPlaying.value = mediaController?.isPlaying ?: false
                    shuffleModeEnabled.value = mediaController?.shuffleModeEnabled ?: false
                    repeatMode.value = mediaController?.repeatMode ?: Player.REPEAT_MODE_OFF

                    // Applies the saved level now; setVolumeBoost returned early if it ran before
                    // a controller existed.
                    setVolumeBoost(volumeBooster.value)
                    // Does nothing if loadMedia hasn't filled the library yet; loadMedia repeats
                    // the call.
                    restoreLastSong()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Error connecting to MediaController", e)
                }
            }, MoreExecutors.directExecutor())
        } catch (e: Exception) {
            // On this failure no connection is attempted and controller stays null.
            Log.e("MainViewModel", "Error initializing SessionToken", e)
        }
    }

    /**
     * Old lyrics are cleared first so the previous track's text isn't shown while the lookup runs.
     */
    fun searchLyrics(mediaFile: MediaFile) {
        currentLyrics.value = null
        isLyricsLoading.value = true
        
        viewModelScope.launch {
            // Asks the lyrics service (LRCLIB's API) off the main thread; synced (LRC) lyrics are
            // preferred to plain ones. Not found or a failed request leaves currentLyrics null.
            currentLyrics.value = withContext(Dispatchers.IO) {
                try {
                    // Each value is form-encoded, so a title "Hey Jude" becomes
                    // track_name=Hey+Jude, joined with & to the artist and album pairs.
                    val query = listOf(
                        "track_name" to mediaFile.title,
                        "artist_name" to mediaFile.artist,
                        "album_name" to mediaFile.album,
                    ).joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
                    val connection = URL("$lyricsServer/api/get?$query").openConnection() as HttpURLConnection
                    // Any non-200 answer, such as not found, yields no lyrics.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        null
                    } else {
                        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                        // isNull is true for a missing key as well as a JSON null, so a track
                        // without synced lyrics falls through to plain lyrics, then to null.
                        listOf("syncedLyrics", "plainLyrics").firstOrNull { !json.isNull(it) }?.let { json.getString(it) }
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Error looking up lyrics", e)
                    null
                }
            }
            // Always reached, since failures are caught inside withContext.
            isLyricsLoading.value = false
        }
    }

    /**
     * Only the state changes; it is persisted when saveSettings runs.
     */
    fun toggleCaptions() {
        showCaptions.value = !showCaptions.value
    }

    private fun loadSavedSettings(context: Context) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        isDarkMode.value = prefs.getBoolean("isDarkMode", true)
        // Stored as an ARGB int; the default is the field's initial dark color.
        backgroundColor.value = Color(prefs.getInt("backgroundColor", Color(0xFF121212).toArgb()))
        // saveSettings stores the enum's name, which valueOf maps back to the constant.
        selectedWallpaper.value = WallpaperTheme.valueOf(prefs.getString("wallpaper", "RAINBOW") ?: "RAINBOW")
        fadeInOutEnabled.value = prefs.getBoolean("fadeInOut", true)
        autoplayHeadphones.value = prefs.getBoolean("autoplayHeadphones", false)
        simultaneousPlayback.value = prefs.getBoolean("simultaneousPlayback", false)
        lyricsAutoLoading.value = prefs.getBoolean("lyricsAutoLoading", true)
        lyricsServer = prefs.getString("lyricsServer", lyricsServer) ?: lyricsServer
        volumeBooster.value = prefs.getString("volumeBooster", "100%") ?: "100%"
        showThumbnails.value = prefs.getBoolean("showThumbnails", true)
        showCaptions.value = prefs.getBoolean("showCaptions", false)

        bassBoostLevel.floatValue = prefs.getFloat("bassBoost", 0.5f)
        virtualizerLevel.floatValue = prefs.getFloat("virtualizer", 0.3f)
        // Reads the same eqBand_i keys that saveSettings writes.
        for (i in eqBands.indices) {
            eqBands[i] = prefs.getFloat("eqBand_$i", 0.5f)
        }

        lastMediaId = prefs.getLong("lastMediaId", -1L)
        lastPosition = prefs.getLong("lastPosition", 0L)

        // Cleared first so a second initController doesn't add duplicates.
        favorites.clear()
        // Ids are stored as strings because preference sets hold only strings; unparsable entries
        // are skipped.
        prefs.getStringSet("favorites", emptySet())?.forEach { idStr -> 
            idStr.toLongOrNull()?.let { favorites.add(it) }
        }

        playlists.clear()
        // Each playlist's ids live under "playlist_" plus its name; a name without that key yields
        // an empty playlist.
        prefs.getStringSet("playlistNames", emptySet())?.forEach { name ->
            val mediaIdsStr = prefs.getStringSet("playlist_$name", emptySet())
            val playlist = Playlist(name)
            mediaIdsStr?.forEach { idStr -> idStr.toLongOrNull()?.let { playlist.mediaIds.add(it) } }
            playlists.add(playlist)
        }
    }

    /**
     * Runs from both the controller connection and loadMedia, because it needs both a controller
     * and scanned files. It leaves an already chosen current file alone, and a queue that the
     * service still holds, whose current item it shows.
     */
    fun restoreLastSong() {
        // Needs a saved id, a scanned library and a connected controller all at once.
        if (lastMediaId != -1L && mediaFiles.isNotEmpty() && controller.value != null) {
            // The service's current item, if its queue survived; it takes priority over the saved
            // id.
            val running = controller.value?.currentMediaItem?.mediaId?.toLongOrNull()
            // Example: with running 42 and lastMediaId 7, file 42 is shown and nothing is
            // reloaded.
            val file = mediaFiles.find { it.id == (running ?: lastMediaId) }
            if (file != null && currentMediaFile.value == null) {
                currentMediaFile.value = file
                // Only when the service has no current item is a queue built here.
                controller.value?.takeIf { running == null }?.let { player ->
                    val metadata = MediaMetadata.Builder()
                        .setTitle(file.title)
                        .setArtist(file.artist)
                        .setAlbumTitle(file.album)
                        .setArtworkUri(file.albumArtUri)
                        .build()

                    // Built like playMedia's items, so onMediaItemTransition can map the id back;
                    // the restored queue holds just this one file.
                    val mediaItem = MediaItem.Builder()
                        .setUri(file.uri)
                        .setMediaId(file.id.toString())
                        .setMediaMetadata(metadata)
                        .build()

                    // Starts at the saved position and prepares without calling play(), so the
                    // track is restored paused there. A controller drops a seekTo before prepare,
                    // while the item can't be seeked yet.
                    player.setMediaItem(mediaItem, lastPosition)
                    player.prepare()
                }
            }
        }
    }

    /**
     * Position comes from no listener callback, so it is sampled each second while playing; a seek
     * while paused shows only after playback resumes.
     */
    private fun startProgressUpdate() {
        viewModelScope.launch {
            while (isActive) {
                controller.value?.let {
                    if (it.isPlaying) {
                        playbackPosition.longValue = it.currentPosition
                        duration.longValue = it.duration.coerceAtLeast(0L)
                        // Adds a fixed second per tick rather than measured elapsed time.
                        totalListeningTime.longValue += 1000
                    }
                }
                delay(1000)
            }
        }
    }

    /**
     * Scans synchronously on the calling thread; scanAll is passed to both scans.
     */
    fun loadMedia(context: Context, scanAll: Boolean = false) {
        val scanner = MediaLibraryScanner(context)
        mediaFiles.clear()
        val allMedia = mutableListOf<MediaFile>()
        allMedia.addAll(scanner.scanAudioFiles(scanAll))
        allMedia.addAll(scanner.scanVideoFiles(scanAll))
        // Sorting a local list lets the observed list change with one clear and one addAll.
        allMedia.sortByDescending { it.dateAdded }
        mediaFiles.addAll(allMedia)

        // Calculate storage usage from scanned files
        var totalSize = 0L
        mediaFiles.forEach { totalSize += it.size }
        storageUsage.value = formatFileSize(totalSize)

        // Repeats the restore for the case where the controller connected before any files
        // existed.
        restoreLastSong()
    }

    /**
     * Example: 1,572,864 bytes gives log base 1024 of about 2.06, so group 2, 1572864 / 1024² =
     * 1.5, and "1.5 MB".
     */
    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups)) + " " + units[digitGroups]
    }

    /**
     * A new playlist is stored the next time saveSettings runs, for example from addToPlaylist.
     */
    fun createPlaylist(name: String) {
        if (playlists.none { it.name == name }) {
            playlists.add(Playlist(name))
        }
    }

    /**
     * An unknown name or an id already present changes nothing and saves nothing.
     */
    fun addToPlaylist(context: Context, playlistName: String, mediaId: Long) {
        val playlist = playlists.find { it.name == playlistName }
        if (playlist != null && !playlist.mediaIds.contains(mediaId)) {
            playlist.mediaIds.add(mediaId)
            saveSettings(context)
        }
    }

    /**
     * The queue is built from the category on screen, so next and previous move within that list;
     * other categories use the whole library.
     */
    fun playMedia(mediaFile: MediaFile) {
        val player = controller.value ?: return
        val currentList = when (selectedCategory.value) {
            MediaCategory.SONGS -> mediaFiles.filter { !it.isVideo }
            MediaCategory.VIDEO -> mediaFiles.filter { it.isVideo }
            MediaCategory.FAVORITES -> mediaFiles.filter { favorites.contains(it.id) }
            // Playlist order follows the library's newest-first order, not the order ids were
            // added.
            MediaCategory.PLAYLIST -> selectedPlaylist.value?.let { p -> mediaFiles.filter { p.mediaIds.contains(it.id) } } ?: emptyList()
            else -> mediaFiles
        }

        val mediaItems = currentList.map { file ->
            val metadata = MediaMetadata.Builder()
                .setTitle(file.title)
                .setArtist(file.artist)
                .setAlbumTitle(file.album)
                .setArtworkUri(file.albumArtUri)
                .build()

            MediaItem.Builder()
                .setUri(file.uri)
                .setMediaId(file.id.toString())
                .setMediaMetadata(metadata)
                .build()
        }

        player.setMediaItems(mediaItems)
        // When the file isn't in the built list, no seek is made and the queue starts at its first
        // item.
        val index = currentList.indexOf(mediaFile)
        // Choosing the item before prepare starts that item from its beginning.
        if (index != -1) player.seekTo(index, 0L)
        player.prepare()
        player.play()
        // Set at once for the UI; the transition listener sets it again when the controller
        // reports the item.
        currentMediaFile.value = mediaFile
        isVideoMode.value = mediaFile.isVideo
    }

    fun togglePlayback() {
        controller.value?.let {
            if (it.isPlaying) it.pause() else it.play()
        }
    }

    fun playNext() {
        // Where this goes depends on the controller's shuffle and repeat modes.
        controller.value?.seekToNext()
    }

    fun playPrevious() {
        controller.value?.seekToPrevious()
    }

    fun seekTo(position: Long) {
        controller.value?.seekTo(position)
    }

    fun toggleShuffle() {
        controller.value?.let {
            it.shuffleModeEnabled = !it.shuffleModeEnabled
        }
    }

    /**
     * Cycles OFF to ONE to ALL and back to OFF; the listener mirrors the result into repeatMode.
     */
    fun toggleRepeat() {
        controller.value?.let {
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ONE
                Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    /**
     * Stored even without a controller, so initController can apply it after connecting.
     */
    fun setVolumeBoost(level: String) {
        volumeBooster.value = level
        val player = controller.value ?: return

        // Example: "150%" gives volume 1.0 here and gain 1000 below; "50%" gives 0.5 and gain 0.
        val volume = when (level) {
            "Mute" -> 0f
            "25%" -> 0.25f
            "50%" -> 0.5f
            "75%" -> 0.75f
            "100%" -> 1.0f
            else -> 1.0f // Boost levels are applied through the loudness gain below
        }

        player.volume = volume

        // Levels at or below 100% send 0, so choosing a lower level also removes any boost.
        val gain = when (level) {
            "125%" -> 500
            "150%" -> 1000
            "175%" -> 1500
            "Max" -> 3000
            else -> 0
        }
        
        val args = Bundle().apply {
            putInt("gain", gain)
        }
        // The command's own extras are empty; the gain travels in the args bundle.
        player.sendCustomCommand(SessionCommand("SET_LOUDNESS", Bundle.EMPTY), args)
    }

    /**
     * State updates even without a controller, but unlike volume this level isn't re-sent when the
     * controller connects.
     */
    fun setBassBoost(level: Float) {
        bassBoostLevel.floatValue = level
        val args = Bundle().apply {
            putFloat("strength", level)
        }
        controller.value?.sendCustomCommand(SessionCommand("SET_BASS_BOOST", Bundle.EMPTY), args)
    }

    fun setVirtualizer(level: Float) {
        virtualizerLevel.floatValue = level
        val args = Bundle().apply {
            putFloat("strength", level)
        }
        controller.value?.sendCustomCommand(SessionCommand("SET_VIRTUALIZER", Bundle.EMPTY), args)
    }

    fun setEqBand(index: Int, level: Float) {
        // Indices outside the five bands are ignored.
        if (index in eqBands.indices) {
            eqBands[index] = level
            val args = Bundle().apply {
                putInt("band", index)
                putFloat("level", level)
            }
            controller.value?.sendCustomCommand(SessionCommand("SET_EQ_BAND", Bundle.EMPTY), args)
        }
    }

    /**
     * Sends seven commands, one each for bass, virtualizer and the five bands, and doesn't save
     * them.
     */
    fun resetEqualizer() {
        setBassBoost(0.5f)
        setVirtualizer(0.3f)
        for (i in eqBands.indices) {
            setEqBand(i, 0.5f)
        }
    }

    fun toggleFavorite(context: Context, id: Long) {
        // Persisted at once, unlike most settings changes.
        if (favorites.contains(id)) favorites.remove(id) else favorites.add(id)
        saveSettings(context)
    }

    fun shareMedia(context: Context, media: MediaFile) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = if (media.isVideo) "video/*" else "audio/*"
            putExtra(Intent.EXTRA_STREAM, media.uri)
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Starts without FLAG_ACTIVITY_NEW_TASK, so the context passed in must be able to start an
        // activity that way.
        context.startActivity(Intent.createChooser(shareIntent, "Share Media"))
    }

    /**
     * Holds one file between request and confirmDelete; a new request replaces it.
     */
    private var mediaToDelete: MediaFile? = null
    /**
     * A non-null value asks the UI to launch this sender for consent, after which confirmDelete
     * finishes.
     */
    val pendingDeleteIntent = mutableStateOf<IntentSender?>(null)

    fun deleteMedia(context: Context, media: MediaFile) {
        // From API 30 a delete always goes through user consent, and nothing leaves the list until
        // confirmDelete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = MediaStore.createDeleteRequest(context.contentResolver, listOf(media.uri))
            mediaToDelete = media
            pendingDeleteIntent.value = intent.intentSender
        } else {
            try {
                // Below API 30 a direct delete is tried; on API 29 it can throw for files the app
                // can't modify.
                context.contentResolver.delete(media.uri, null, null)
                mediaFiles.remove(media)
            } catch (e: Exception) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                    mediaToDelete = media
                    // The exception's action asks the user for access to this file.
                    pendingDeleteIntent.value = e.userAction.actionIntent.intentSender
                } else {
                    Log.e("MainViewModel", "Error deleting media", e)
                }
            }
        }
    }

    /**
     * Removes the pending file from the list and clears the request so the prompt isn't shown
     * again. On API 29 the user's grant only allows the delete, which is made here.
     */
    fun confirmDelete(context: Context) {
        // From API 30 the system already deleted the file when the user agreed, so only the list
        // changes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) mediaToDelete?.let { context.contentResolver.delete(it.uri, null, null) }
        mediaToDelete?.let { mediaFiles.remove(it) }
        mediaToDelete = null
        pendingDeleteIntent.value = null
    }

    /**
     * Videos are ignored.
     */
    fun setAsRingtone(context: Context, media: MediaFile) {
        if (media.isVideo) return
        if (Settings.System.canWrite(context)) {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, media.uri)
            Toast.makeText(context, "${media.title} set as ringtone", Toast.LENGTH_SHORT).show()
        } else {
            // The user allows this app to write system settings there; nothing is set now.
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Plays whatever the controller holds, such as the paused track restoreLastSong prepared.
     */
    fun resumeLastPlayback() {
        controller.value?.play()
    }

    fun saveSettings(context: Context) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // One editor writes all keys together, so a reader sees either all new values or none.
        with(prefs.edit()) {
            putBoolean("isDarkMode", isDarkMode.value)
            putInt("backgroundColor", backgroundColor.value.toArgb())
            putString("wallpaper", selectedWallpaper.value.name)
            putBoolean("fadeInOut", fadeInOutEnabled.value)
            putBoolean("autoplayHeadphones", autoplayHeadphones.value)
            putBoolean("simultaneousPlayback", simultaneousPlayback.value)
            putBoolean("lyricsAutoLoading", lyricsAutoLoading.value)
            putString("volumeBooster", volumeBooster.value)
            putBoolean("showThumbnails", showThumbnails.value)
            putBoolean("showCaptions", showCaptions.value)

            putFloat("bassBoost", bassBoostLevel.floatValue)
            putFloat("virtualizer", virtualizerLevel.floatValue)
            // Writes eqBand_0 to eqBand_4, the keys loadSavedSettings reads back.
            eqBands.forEachIndexed { i, v -> putFloat("eqBand_$i", v) }

            putStringSet("favorites", favorites.map { it.toString() }.toSet())
            
            // Save playlist names
            putStringSet("playlistNames", playlists.map { it.name }.toSet())
            // Save playlist content
            playlists.forEach { p ->
                putStringSet("playlist_${p.name}", p.mediaIds.map { it.toString() }.toSet())
            }
            
            // apply updates the in-memory preferences now and writes to disk in the background.
            apply()
        }
    }

    /**
     * Needs both a controller and a current file; without either, nothing is saved.
     */
    fun savePlaybackState(context: Context) {
        val player = controller.value ?: return
        val file = currentMediaFile.value ?: return
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        with(prefs.edit()) {
            putLong("lastMediaId", file.id)
            putLong("lastPosition", player.currentPosition)
            apply()
        }
    }

    /**
     * Example: 30 minutes gives 1,800,000 ms, counted down over 1800 one-second ticks; 0 minutes
     * pauses at once.
     */
    fun startSleepTimer(minutes: Int) {
        // Starting again replaces any running timer.
        sleepTimerJob?.cancel()
        sleepTimerActive.value = true
        sleepTimerRemaining.longValue = minutes * 60 * 1000L
        
        sleepTimerJob = viewModelScope.launch {
            while (sleepTimerRemaining.longValue > 0) {
                delay(1000)
                sleepTimerRemaining.longValue -= 1000
            }
            // Reached only when the countdown ends; cancelling through stopSleepTimer skips the
            // pause.
            controller.value?.pause()
            sleepTimerActive.value = false
        }
    }

    fun stopSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerActive.value = false
        sleepTimerRemaining.longValue = 0L
    }

    override fun onCleared() {
        super.onCleared()
        sleepTimerJob?.cancel()
        // Releases the connection, or cancels it if it is still pending.
        controllerFuture?.let { MediaController.releaseFuture(it) }
    }
}
