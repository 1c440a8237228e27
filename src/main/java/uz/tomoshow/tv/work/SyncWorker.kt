/*
 * Runs a WorkManager job that fetches the playlist and stores its files locally. It sends the
 * stored version so the server can answer 304 when nothing changed, then passes the items to
 * PlaylistStore. A missing body or any exception makes WorkManager retry.
 */
package uz.tomoshow.tv.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uz.tomoshow.tv.core.Net
import uz.tomoshow.tv.data.PlaylistStore
import uz.tomoshow.tv.logic.Prefs

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val prefs = Prefs(applicationContext)
        // Without a token the job reports success rather than retry, so it is not rescheduled.
        if (!prefs.hasToken()) return@withContext Result.success()
        try {
            // A stored version of 0 or below becomes null, so the request carries no version.
            val ver = prefs.getPlaylistVersion().takeIf { it > 0 }
            val resp = Net.api.playlist(ver)
            if (resp.code() == 304) return@withContext Result.success()
            val body = resp.body() ?: return@withContext Result.retry()
            val report = PlaylistStore(applicationContext, Net.client).sync(body.items)
            // Saved only when every file came in, so a failed download is fetched again on the next run.
            if (report.allOk) prefs.savePlaylistVersion(body.version)
            Log.i("SyncWorker", "synced: $report (v${body.version})")
            Result.success()
        } catch (e: Exception) {
            Log.e("SyncWorker", "fail", e)
            Result.retry()
        }
    }
}
