/*
 * A test helper that writes Artist/Album/Title files for the MediaStore provider to index. It
 * makes three silent WAV files and a minimal MP4 whose header gives 60 s. Each file's modified
 * time sets the order in which the library lists them.
 */
package com.dalrevio.gatavasemusicplayer

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Writes a silent library, newest first: Movie (60 s), Second (45 s), Long Song (40 s), Short (10 s); 1.5 MB in all. */
fun writeLibrary(dir: File) {
    fun wav(path: String, seconds: Int, age: Int) = File(dir, path).apply {
        parentFile.mkdirs()
        // At 8000 Hz, 16-bit mono is 16000 bytes per second, so 40 s is 640000 bytes of samples.
        val audio = AudioInputStream(ByteArrayInputStream(ByteArray(16000 * seconds)), AudioFormat(8000f, 16, 1, true, false), 8000L * seconds)
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, this)
        // The age is in minutes before the MP4's time, so age 1 is one minute older than Movie.
        setLastModified(1_700_000_000_000 - age * 60_000L)
    }
    wav("Artist A/Album X/Long Song.wav", 40, 2)
    wav("Artist A/Album X/Second.wav", 45, 1)
    wav("Artist B/Clips/Short.wav", 10, 3)
    // An MP4 whose moov box holds an mvhd box of 60 s at a time scale of 1000, padded to make 1.5 MB.
    val mp4 = ByteBuffer.allocate(1_572_864 - 1_520_132).putInt(16).put("ftypisom".toByteArray()).putInt(0)
        .putInt(40).put("moov".toByteArray()).putInt(32).put("mvhd".toByteArray()).putInt(0).putLong(0).putInt(1000).putInt(60_000)
    // The MP4's size is 1,572,864 minus the three WAV files, which take 95 s × 16000 bytes plus
    // three 44-byte headers = 1,520,132. The library therefore totals exactly 1.5 MB.
    File(dir, "Artist C/Films/Movie.mp4").apply { parentFile.mkdirs(); writeBytes(mp4.array()); setLastModified(1_700_000_000_000) }
}
