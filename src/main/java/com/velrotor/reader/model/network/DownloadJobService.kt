/*
 * Runs auto download of the newest provisional catalog through the platform JobScheduler.
 * scheduleJob books a one-shot job (JOB_ID) for 21:00, or two minutes ahead when the
 * auto_download_frenzy flag is set; when it fires it re-books itself and starts an hourly job
 * (PERIOD_JOB_ID). Each hourly run cancels itself inside hours 9 to 20 unless frenzy is on, and
 * otherwise fetches provisional data from KioskRepository on an IO thread and, for a qualifying
 * first item, authenticates and hands it to DownloadManager and DownloadService. The hourly job is
 * also cancelled once a download starts or the catalog is already complete.
 */
package com.velrotor.reader.model.network

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.legacy.content.WakefulBroadcastReceiver

import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.repository.KioskRepository

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject



class DownloadJobService : JobService() {
    @Inject
    lateinit var kioskRepository: KioskRepository
    @Inject
    lateinit var authenticateManager: AuthenticateManager

    /**
     * Holds only the latest subscription so onStopJob can dispose it; each new run overwrites it.
     */
    private var disposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        // Injection must happen here, before onStartJob reads the lateinit fields, or they would
        // throw.
        AppComponentWrapper.getComponent(application).inject(this)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // The one-shot job only re-arms the schedule and reports no pending work; any other id
        // takes the hourly download branch.
        if (params.jobId == JOB_ID) {
            schedulePeriodJob(this)
            scheduleJob(this)
            jobFinished(params, false)
            return false
        } else {
            Logging.debug(this, "Download job started")
            val hour = DateHelper.getCalendar().get(Calendar.HOUR_OF_DAY)
            // For example, a run at 10:00 stops hourly polling, while one at 23:00 goes on to
            // fetch.
            if (autoDownloadHours.contains(hour) && !Application.getInstance().getBooleanResource(R.bool.auto_download_frenzy)) {
                Logging.debug(this, "Outside auto download hours, cancelling period job")
                cancelPeriodJob(this)
                return false
            } else {
                try {
                    // Both the fetch and the consumer run on an IO scheduler thread, so
                    // downloadProvisional runs off the main thread.
                    disposable = kioskRepository.fetchProvisionalForTitles()
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(Consumer { provisional ->
                                val provisionalItem = provisional.provisionalItems.firstOrNull()
                                // Only the first item is considered; it qualifies while before its
                                // deadline or when it may replace an existing catalog, otherwise
                                // the next hourly run tries again.
                                if(provisionalItem != null &&
                                    (provisionalItem.isBeforeDeadline() || provisionalItem.canThisReplaceAnExistingCatalog)) {
                                    downloadProvisional(provisionalItem)
                                }
                                jobFinished(params, false)
                            }, Consumer { throwable ->
                                Logging.debug(this, "Failed get of provisional", throwable)
                                jobFinished(params, false)
                            })
                } catch (e: IOException) {
                    jobFinished(params, false)
                }

            }
        }
        return true // Answers the question: "Did I start a asynchronous task?"
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Only the hourly job owns a subscription; the one-shot job has already finished
        // synchronously.
        if (params.jobId == PERIOD_JOB_ID) {
            disposable?.dispose()
        }
        return false // Answers the question: "Should this job be retried?"
    }

    /**
     * The hourly job is cancelled when the catalog is already complete or a download starts; a
     * failed authentication or a download that did not start leaves it running, so the next hourly
     * run retries.
     */
    private fun downloadProvisional(provisional: ProvisionalItem) {
        //Dont download if we have the actual latest.
        val catalog = DatabaseHelper.getInstance().getCatalog(provisional.customer, provisional.catalog)
        if (catalog == null || !catalog.isComplete) {

            //Do authentication before downloading
            val authenticationResult = authenticateManager.requestAuthentication(provisional.customer, provisional.catalog)
            if (authenticationResult.isSuccess) {
                Logging.debug(this, "Starting auto download of provisional $provisional")
                val downloadManager = DownloadManager()
                val jobStarted = downloadManager.startProvisionalDownload(provisional, true, true)
                if (jobStarted) {
                    val downloadIntent = Intent(Application.getAppContext(), DownloadService::class.java)
                    // DownloadService is started under a wake lock only after
                    // startProvisionalDownload reports a started job.
                    WakefulBroadcastReceiver.startWakefulService(baseContext, downloadIntent)
                    cancelPeriodJob(this)
                    if (provisional.canThisReplaceAnExistingCatalog) {
                        // Older catalogs are deleted right after the download starts, without
                        // waiting for it to finish.
                        replaceExistingCatalogs(provisional, downloadManager)
                    }
                }
            } else {
                Logging.debug(this, authenticationResult.toString())
            }
        } else {
            Logging.debug(this, "We already have the catalog matching the latest provisional")
            cancelPeriodJob(this)
        }
    }

    private fun replaceExistingCatalogs(provisional: ProvisionalItem, downloadManager: DownloadManager) {
        val replaceList = provisional.replaceList
        if (replaceList != null) {
            // Each entry destructures into customer and catalog id; entries with no stored catalog
            // are skipped, and a null list deletes nothing.
            for ((customer, catalogId) in replaceList) {
                val catalog = DatabaseHelper.getInstance().getCatalog(customer, catalogId)
                if (catalog != null) {
                    downloadManager.deleteCatalog(catalog)
                }
            }
        }
    }

    companion object {

        /**
         * Both jobs share this service, so onStartJob branches on the id.
         */
        const val JOB_ID = 0
        const val PERIOD_JOB_ID = 1
        // Hours 9 to 20; a period job started within them is cancelled
        private val autoDownloadHours = 9 until 21

        /**
         * Remove scheduled job.
         */
        fun cancelJob(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(JOB_ID)
            scheduler.cancel(PERIOD_JOB_ID)
        }

        fun cancelPeriodJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Cancelling auto download period job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Leaves the one-shot job in place, so its next run schedules polling again.
            scheduler.cancel(PERIOD_JOB_ID)
        }

        fun scheduleJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Scheduling auto download job")
            val delayMillis = computeDelayMillis()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val builder = JobInfo.Builder(JOB_ID, ComponentName(context, DownloadJobService::class.java))
            // Equal minimum latency and override deadline pin the run to delayMillis from now,
            // with no network constraint.
            builder.setMinimumLatency(delayMillis)
            builder.setOverrideDeadline(delayMillis)
            scheduler.schedule(builder.build())

            // Also schedule the periodic job when the current hour is not within the range
            val hour = DateHelper.getCalendar().get(Calendar.HOUR_OF_DAY)
            // Between 21:00 and 08:59 hourly polling starts at once; at 14:00 it waits for the
            // one-shot job instead.
            if (!autoDownloadHours.contains(hour)) {
                schedulePeriodJob(context)
            }
        }

        fun schedulePeriodJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Scheduling auto download period job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val builder = JobInfo.Builder(PERIOD_JOB_ID, ComponentName(context, DownloadJobService::class.java))
            // 3600000 ms is one hour; scheduling under the same id replaces an earlier hourly job,
            // so repeat calls do not stack.
            builder.setPeriodic(3600000)
            // The preference is read only when scheduling, so a later change applies after the
            // next reschedule.
            if (ReaderPreferenceUtilities.getBoolean("download_on_mobile_network")) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            }
            scheduler.schedule(builder.build())
        }

        /**
         * Calculate number of milliseconds until next auto download event.
         */
        private fun computeDelayMillis(): Long {
            val calendar = DateHelper.getCalendar()
            if (Application.getInstance().getBooleanResource(R.bool.auto_download_frenzy)) {
                calendar.add(Calendar.MINUTE, 2)
            } else {
                // Targets 21:00 today, moved to tomorrow if already past; e.g. at 22:30 the delay
                // is 22.5 hours, at 15:00 it is 6 hours.
                calendar.set(Calendar.HOUR_OF_DAY, 21)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                if (calendar.before(DateHelper.getCalendar())) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                }
            }
            val df = SimpleDateFormat(Application.getInstance().getString(R.string.datetime), Locale.getDefault())
            val formatted = df.format(calendar.time)
            Logging.debug(DownloadJobService::class.java, "Next auto download will start at $formatted")
            return calendar.timeInMillis - System.currentTimeMillis()
        }
    }
}
