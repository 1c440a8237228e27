/*
 * Keeps the device's video folder in step with a playlist. sync deletes every file whose name is
 * not wanted, then hands each missing item to download. download streams into a .part file while
 * hashing and renames only on a match. localFiles, localFileOrNull and usedMb only read the
 * folder. The OkHttp client is passed in, so downloads go through whatever interceptors that
 * client has.
 */
package uz.tomoshow.tv.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.DigestOutputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The video cache in filesDir/videos. A file is named by its video id and checksum, is written as
 * a .part file first and takes its real name only after its size and SHA-256 checksum match.
 */
class PlaylistStore(context: Context, private val client: OkHttpClient) {
    private val dir = File(context.filesDir, "videos")

    data class SyncReport(val ok: Int, val failed: Int) {
        // True only when no missing item failed; ok counts already cached items as well as new
        // downloads.
        val allOk get() = failed == 0
    }

    /** Whole files only, in name order. */
    fun localFiles(): List<File> =
        dir.listFiles { f -> f.isFile && !f.name.endsWith(".part") }?.sortedBy { it.name } ?: emptyList()

    /**
     * Compares the length only, not the checksum. A missing file has length 0, so it would match
     * only a zero-byte item.
     */
    fun localFileOrNull(item: PlaylistItemDto): File? =
        fileFor(item.video).takeIf { it.length() == item.video.size_bytes }

    /**
     * Integer division drops the remainder: two 1 MiB files give 2, and one 1.5 MiB file gives 1.
     */
    fun usedMb(): Long = localFiles().sumOf { it.length() } / (1024L * 1024L)

    /**
     * Removes files whose item left the playlist, then fetches each item that is not whole. One
     * sync runs at a time, as the player and SyncWorker share the folder.
     */
    fun sync(items: List<PlaylistItemDto>): SyncReport = synchronized(PlaylistStore::class.java) {
        // The folder is created first, so the very first sync on a fresh device can list it and
        // write into it.
        dir.mkdirs()
        val keep = items.map { fileFor(it.video) }.toSet()
        // Everything not in keep is removed, including leftover .part files and old copies of a
        // video whose checksum changed. An empty playlist empties the folder, as PlayerTest
        // checks.
        dir.listFiles()?.filter { it !in keep }?.forEach { it.delete() }
        var failed = 0
        for (item in items) {
            // Whole files are skipped, so a sync over a fully cached playlist makes no requests.
            if (localFileOrNull(item) != null) continue
            try {
                download(item.video)
            } catch (e: Exception) {
                Log.w(TAG, "download failed: ${item.video.file_url}: ${e.message}")
                failed++
            }
        }
        // For example, 3 items with one failing give SyncReport(2, 1), and allOk is false.
        SyncReport(items.size - failed, failed)
    }

    /**
     * Only the first 16 checksum characters go into the name. A new checksum for the same id gives
     * a new name, so the next sync deletes the old file.
     */
    private fun fileFor(v: VideoDto) = File(dir, "${v.id}_${v.checksum.take(16)}")

    private fun download(v: VideoDto) {
        val target = fileFor(v)
        val part = File(dir, target.name + ".part")
        val md = MessageDigest.getInstance("SHA-256")
        client.newCall(Request.Builder().url(v.file_url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // DigestOutputStream hashes the bytes as they are written, so the file is never read
            // back. use closes both the file stream and the response.
            DigestOutputStream(part.outputStream(), md).use { resp.body!!.byteStream().copyTo(it) }
        }
        // Lower-case hex, compared with the server's checksum while ignoring case.
        val sum = md.digest().joinToString("") { "%02x".format(it) }
        if (part.length() != v.size_bytes || !sum.equals(v.checksum, ignoreCase = true)) {
            part.delete()
            throw IOException("size or checksum mismatch")
        }
        // The rename is the last step, so the whole name appears only after both the size and the
        // hash check pass.
        if (!part.renameTo(target)) throw IOException("rename failed")
    }

    companion object {
        private const val TAG = "PlaylistStore"
    }
}
