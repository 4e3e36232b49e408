// Stand-in for an outside library's job service: it keeps each job running until jobFinished.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    /**
     * Starts no upload, unlike the library's onStartJob.
     */
    override fun onStartJob(params: JobParameters?) = true

    override fun onStopJob(params: JobParameters?) = false
}
