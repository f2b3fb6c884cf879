// The start run: does the Android host's part under Robolectric and starts the program.
package com.dalrevio.gatavasemusicplayer

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * `mvn test -Dtest=StartApp -Dmedia.dir=DIR [-Dlyrics.dir=DIR]`: starts MainActivity over the
 * media files of DIR (Artist/Album/Title.wav, .mp4 …), with the lyrics stand-in serving the .lrc
 * files of lyrics.dir, and prints what the program then holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val lyrics = System.getProperty("lyrics.dir")?.let { LyricsServer.start(File(it)) }
        val activity = Host.start(File(System.getProperty("media.dir", "media")), lyrics?.let { "http://127.0.0.1:${it.address.port}" })
        val viewModel = activity.get().viewModel
        println("connected: ${viewModel.controller.value?.isConnected == true}")
        viewModel.mediaFiles.forEach {
            println("${it.id}  ${it.title}  ${it.artist}  ${it.album}  ${if (it.isVideo) "video" else "audio"}  ${it.size} bytes")
        }
        println("storage: ${viewModel.storageUsage.value}")
        println("current: ${viewModel.currentMediaFile.value?.title}")
        Host.idleUntil { !viewModel.isLyricsLoading.value }
        println("lyrics: ${viewModel.currentLyrics.value}")
        activity.pause().stop().destroy()
        lyrics?.stop(0)
    }
}
