/*
 * Plain data shared by the scanner, the view model and the tests: library items, named playlists
 * holding media ids, and the enums for category, wallpaper and equalizer preset.
 */
package com.dalrevio.gatavasemusicplayer

import android.net.Uri

/** One audio or video item of the library; equality lets mediaFiles.remove and indexOf find it. */
data class MediaFile(
    val id: Long,
    val uri: Uri,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtUri: Uri?,
    val isVideo: Boolean,
    val dateAdded: Long,
    val size: Long,
)

data class Playlist(val name: String, val mediaIds: MutableList<Long> = mutableListOf())

enum class MediaCategory { SONGS, VIDEO, FAVORITES, PLAYLIST }

enum class WallpaperTheme { RAINBOW }

enum class EqualizerPreset { NORMAL }
