/*
 * Sets up process-wide state when the app starts. Net gets the application context before anything
 * touches its lazy client. WorkManager is then given two named periodic jobs, sync and heartbeat,
 * each every 15 minutes, which is the shortest period WorkManager accepts.
 */
package uz.tomoshow.tv

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import uz.tomoshow.tv.core.Net
import uz.tomoshow.tv.logic.HeartbeatWorker
import uz.tomoshow.tv.work.SyncWorker

class TomoShowApp : Application(), Configuration.Provider {
    /**
     * Supplies a configuration with every WorkManager setting left at its default.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        Net.init(this)
        val wm = WorkManager.getInstance(this)
        // KEEP leaves a job already enqueued under the same name as it is, so each process start
        // does not reset its 15-minute period; WorkersTest expects one entry per name.
        wm.enqueueUniquePeriodicWork(
            "sync", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        )
        wm.enqueueUniquePeriodicWork(
            "heartbeat", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES).build()
        )
    }
}
