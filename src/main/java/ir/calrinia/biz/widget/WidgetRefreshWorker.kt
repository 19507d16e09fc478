/*
 * Keeps the home-screen widgets and the workday notification fed with a fresh appointment summary
 * in the background. schedule queues one unique 30-minute periodic job that needs a network
 * connection, and cancel removes the same job by its shared name. Each run calls refresh, which
 * fetches the summary for the stored workspace and saves it through WidgetData with a state label
 * of ok, locked or signed_out. It then redraws both surfaces from that saved data. Failures it
 * can't classify ask WorkManager to retry.
 */
package ir.calrinia.biz.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.AuthSession
import ir.calrinia.biz.workday.WorkdayNotification
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * refresh does network and preference I/O, so it runs on the IO dispatcher, and its Result
     * goes straight back to WorkManager.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        refresh(applicationContext)
    }

    companion object {
        /**
         * schedule and cancel both use this unique name, so they always address the same periodic
         * job.
         */
        private const val WORK = "calrinia-widget-refresh"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(
                WidgetRefreshWorker::class.java,
                30,
                TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()

            // Because the policy is KEEP, calling schedule again while the job exists leaves its
            // current period and timing in place instead of restarting it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context): Operation =
            WorkManager.getInstance(context).cancelUniqueWork(WORK)

        suspend fun refresh(context: Context): Result {
            // With no workspace selected there is nothing to fetch, so the run reports success (no
            // retries) and the saved widget data stays as it was.
            val workspaceId = AppPrefs.workspaceId(context) ?: return Result.success()
            // Without a refresh token, signed_out is recorded and both surfaces are redrawn
            // without any network call.
            if (AuthSession.refreshToken(context) == null) {
                WidgetData.save(context, null, "signed_out")
                CalriniaWidgets.updateAll(context)
                WorkdayNotification.update(context)
                return Result.success()
            }

            val response = AuthSession.authedRequest(
                context = context,
                method = "GET",
                path = "/app/widget/summary?workspaceId=${
                    URLEncoder.encode(workspaceId, "UTF-8")
                }",
            )
            // Any other outcome, such as a 500 or a 403 with a different error code, returns retry
            // before anything is saved or redrawn, so the last saved summary stays on screen.
            when {
                response.ok -> WidgetData.save(context, response.data, "ok")
                // A 403 maps to locked only with this exact error code.
                response.status == 403 && response.errorCode == "FEATURE_REQUIRES_PRO" ->
                    WidgetData.save(context, null, "locked")
                response.status == 401 ->
                    WidgetData.save(context, null, "signed_out")
                else -> return Result.retry()
            }
            // Widgets and notification are redrawn only after the save, because both read their
            // content back from WidgetData.
            CalriniaWidgets.updateAll(context)
            WorkdayNotification.update(context)
            return Result.success()
        }
    }
}
