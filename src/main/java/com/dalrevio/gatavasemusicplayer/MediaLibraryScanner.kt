/*
 * Queries the MediaStore audio or video collection into MediaFile records, newest first, and by
 * default drops items shorter than 30 seconds. Both public scans share one query routine. It
 * differs only in the collection used and in whether the album id column is read to build an album
 * art URI.
 */
package com.dalrevio.gatavasemusicplayer

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Reads the audio and video items of Android's MediaStore. */
class MediaLibraryScanner(private val context: Context) {

    fun scanAudioFiles(scanAll: Boolean): List<MediaFile> =
        scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, scanAll)

    fun scanVideoFiles(scanAll: Boolean): List<MediaFile> =
        scan(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, scanAll)

    private fun scan(collection: Uri, isVideo: Boolean, scanAll: Boolean): List<MediaFile> {
        // The cursor is read by column position, so this order matters. ALBUM_ID must stay at
        // index 7, after the seven shared columns.
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.ARTIST,
            MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION,
        )
        if (!isVideo) projection += MediaStore.Audio.AudioColumns.ALBUM_ID
        // Without scanAll, short items (ringtones, notification sounds, voice notes, clips) are left out.
        val selection = if (scanAll) null else "${MediaStore.MediaColumns.DURATION} >= ?"
        // DURATION is in milliseconds, so with the 30_000 limit a 10 s clip is dropped and a 40 s
        // song is kept.
        val args = if (scanAll) null else arrayOf(MIN_DURATION_MS.toString())
        val files = mutableListOf<MediaFile>()
        // If query returns a null cursor, the result is an empty list.
        context.contentResolver.query(
            collection, projection.toTypedArray(), selection, args, "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                files += MediaFile(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    title = cursor.getString(1),
                    artist = cursor.getString(2),
                    album = cursor.getString(3),
                    albumArtUri = if (isVideo) null else ContentUris.withAppendedId(ALBUM_ART, cursor.getLong(7)),
                    isVideo = isVideo,
                    dateAdded = cursor.getLong(4),
                    size = cursor.getLong(5),
                )
            }
        }
        return files
    }

    private companion object {
        const val MIN_DURATION_MS = 30_000
        val ALBUM_ART: Uri = Uri.parse("content://media/external/audio/albumart")
    }
}
