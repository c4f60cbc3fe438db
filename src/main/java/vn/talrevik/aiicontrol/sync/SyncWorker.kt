package vn.talrevik.aiicontrol.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background side of the sync: WorkManager runs [SyncEngine.syncOnce] periodically. */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        SyncEngine.syncOnce(applicationContext)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "aiicontrol-sync"

        /** Enqueues the periodic sync once; later starts keep the existing work. */
        fun scheduleAll(ctx: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
