// Stand-in for the transport scheduler's job service, which no registry serves here: it only lets jobs run and finish.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?) = true

    override fun onStopJob(params: JobParameters?) = false
}
