package com.selretro.workforce.messaging.scheduling;

public abstract class OrmLiteBaseJobService extends android.app.job.JobService {
}
