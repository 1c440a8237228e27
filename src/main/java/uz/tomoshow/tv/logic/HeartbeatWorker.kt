/*
 * Runs on the IO dispatcher and posts one heartbeat per run. It sums the sizes of the videos
 * directory's files and reads the filesystem's total size, then sends both in megabytes with the
 * manufacturer and model.
 */
package uz.tomoshow.tv.logic

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uz.tomoshow.tv.core.Net
import uz.tomoshow.tv.data.HeartbeatReq

/**
 * Reports used/total storage (MB) and device info to the server.
 */
class HeartbeatWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        // Without a token the run ends as a success, so WorkManager doesn't retry it.
        if (!prefs.hasToken()) return@withContext Result.success()

        try {
            val videosDir = File(applicationContext.filesDir, "videos")
            // Only direct entries are summed, and a missing directory counts as 0. Division rounds
            // down, so 1.5 MB reports 1.
            val usedMb = (videosDir.listFiles()?.sumOf { it.length() } ?: 0L) / (1024L * 1024L)
            val totalBytes =
                try {
                    StatFs(applicationContext.filesDir.absolutePath).totalBytes
                } catch (_: Exception) {
                    // A StatFs failure sends a null total instead of failing the heartbeat.
                    null
                }
            val totalMb = totalBytes?.let { it / (1024L * 1024L) }

            val osInfo = "${Build.MANUFACTURER}/${Build.MODEL}"
            val req =
                HeartbeatReq(
                    used_storage_mb = usedMb,
                    total_storage_mb = totalMb,
                    os_info = osInfo
                )
            Net.api.heartbeat(req)
            Result.success()
        } catch (e: Exception) {
            Log.e("HeartbeatWorker", "fail", e)
            // Any failure, including the network call, makes WorkManager retry later.
            Result.retry()
        }
    }
}
