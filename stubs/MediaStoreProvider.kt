// Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric lacks.
package com.dalrevio.gatavasemusicplayer

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File
import java.io.RandomAccessFile
import javax.sound.sampled.AudioSystem

/**
 * Keeps audio and video in one SQLite table, so that their ids differ as in MediaStore, filled by
 * [addFolder] from files laid out as Artist/Album/Title.ext. It answers queries on the collections
 * content://media/external/{audio,video}/media and their items, opens an item's file and makes
 * the PendingIntent that MediaStore.createDeleteRequest asks for.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val albumIds = mutableMapOf<String, Long>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, kind TEXT, title TEXT, artist TEXT, album TEXT, " +
                "album_id INTEGER, date_added INTEGER, _size INTEGER, duration INTEGER, mime_type TEXT, _data TEXT)",
        )
        return true
    }

    fun addFolder(dir: File) {
        dir.walk().filter { it.isFile }.sorted().forEach { file ->
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            val kind = mime?.substringBefore('/')?.takeIf { it in KINDS } ?: return@forEach
            val album = file.parentFile!!.name
            val artist = file.parentFile!!.parentFile?.name ?: ""
            db.insert("files", null, ContentValues().apply {
                put("kind", kind)
                put("title", file.nameWithoutExtension)
                put("artist", artist)
                put("album", album)
                put("album_id", albumIds.getOrPut("$artist/$album") { albumIds.size + 1L })
                put("date_added", file.lastModified() / 1000)
                put("_size", file.length())
                put("duration", if (kind == "audio") audioDuration(file) else mp4Duration(file))
                put("mime_type", mime)
                put("_data", file.path)
            })
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        // The volume segment is never read here, and a path such as audio/albumart/7 is taken as
        // audio item 7. MediaStore, unlike this provider, answers per volume and serves album art
        // at that path.
        val id = uri.pathSegments.getOrNull(3)
        val where = DatabaseUtils.concatenateWhere(selection, if (id == null) "kind = ?" else "kind = ? AND _id = ?")
        val whereArgs = DatabaseUtils.appendSelectionArgs(args, listOfNotNull(kind(uri), id).toTypedArray())
        return db.query("files", projection, where, whereArgs, null, null, sortOrder)
    }

    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, "_data")!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        // The system's confirmation screen is not here: the intent only carries the request.
        val intent = Intent("android.provider.action.DELETE_REQUEST").putExtras(extras ?: Bundle())
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /**
     * Insert, update and delete always throw here, while MediaStore performs them for apps that
     * are allowed to write.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    private fun kind(uri: Uri) = uri.pathSegments[1].also { require(it in KINDS) { "Unknown collection $uri" } }

    private fun column(uri: Uri, name: String): String? = DatabaseUtils.stringForQuery(
        db, "SELECT $name FROM files WHERE kind = ? AND _id = ?", arrayOf(kind(uri), uri.lastPathSegment),
    )

    private fun audioDuration(file: File): Long =
        runCatching { AudioSystem.getAudioFileFormat(file).run { (frameLength * 1000L / format.frameRate).toLong() } }
            .getOrDefault(0L)

    /** An MP4's duration stands in its moov box's mvhd box, in units of its time scale. */
    private fun mp4Duration(file: File): Long = RandomAccessFile(file, "r").use { f ->
        var pos = 0L
        while (pos + 8 <= f.length()) {
            f.seek(pos)
            val size = f.readInt().toLong() and 0xffffffffL
            val type = ByteArray(4).also { f.readFully(it) }.toString(Charsets.US_ASCII)
            if (type == "mvhd") {
                val version = f.read()
                f.skipBytes(if (version == 1) 19 else 11)
                val timeScale = f.readInt()
                val duration = if (version == 1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                return duration * 1000 / timeScale
            }
            if (size < 8) break
            pos += if (type == "moov") 8 else size
        }
        0L
    }

    private companion object {
        val KINDS = listOf("audio", "video")
    }
}
