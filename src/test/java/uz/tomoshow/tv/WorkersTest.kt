/*
 * Runs SyncWorker and HeartbeatWorker directly with TestListenableWorkerBuilder against
 * StubServer, and checks that TomoShowApp scheduled both jobs. doWork is called inline, so no
 * WorkManager scheduling or constraints take part.
 */
package uz.tomoshow.tv

import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.tomoshow.tv.logic.HeartbeatWorker
import uz.tomoshow.tv.logic.Prefs
import uz.tomoshow.tv.work.SyncWorker

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    @get:Rule val server = Server()

    private val app get() = server.app

    private fun syncOnce() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun syncWorkerSavesTheVersionOnlyWhenEveryVideoCameIn() {
        server.pairTv()
        val mend = server.playlistWithABrokenVideo()
        // The worker reports success even when a download fails. The failure shows only in the
        // version staying 0, and fetching again is left to the next run.
        assertEquals(Result.success(), syncOnce())
        assertEquals(0, Prefs(app).getPlaylistVersion())

        mend()
        assertEquals(Result.success(), syncOnce())
        assertEquals(server.stub.tenants[1]!!.version, Prefs(app).getPlaylistVersion())
        // Exactly two files, with no .part left over from the failed attempt, since a checksum
        // mismatch deletes its part.
        assertEquals(2, File(app.filesDir, "videos").list()!!.size)
    }

    @Test
    fun theAppSchedulesBothWorkers() {
        val work = WorkManager.getInstance(app)
        // The Application enqueues both jobs before the rule cancels all work. Cancelled work
        // keeps its WorkInfo, so one entry per name shows each was enqueued once.
        assertEquals(listOf(1, 1), listOf("sync", "heartbeat").map { work.getWorkInfosForUniqueWork(it).get().size })
    }

    @Test
    fun heartbeatWorkerReportsTheCacheSize() {
        val device = server.pairTv()
        // Exactly 3 MiB, so usedMb gives 3, and Gson reads it back as 3.0. The name has no .part
        // suffix, so it counts.
        File(app.filesDir, "videos").apply { mkdirs() }.resolve("1_cached").writeBytes(ByteArray(3 * 1024 * 1024))
        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<HeartbeatWorker>(app).build().doWork() })
        val heartbeat = server.stub.heartbeats.last()
        assertEquals(3.0, heartbeat["used_storage_mb"])
        assertEquals(device.id, heartbeat["device_id"])
        assertEquals("${Build.MANUFACTURER}/${Build.MODEL}", heartbeat["os_info"])
    }
}
