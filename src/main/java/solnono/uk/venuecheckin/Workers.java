/*
 * Registers three periodic background jobs with WorkManager under fixed unique names: clearing old
 * history and checking for stale data every three hours, and updating risky venues every two
 * hours, only while a network is connected. The KEEP policy means calling scheduleWork again
 * leaves any already scheduled job unchanged rather than restarting its timer.
 */
package solnono.uk.venuecheckin;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class Workers
{
	public static void scheduleWork(Context context)
	{
		Constraints riskyVenuesWorkerConstraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		PeriodicWorkRequest clearOldHistoryRequest = new PeriodicWorkRequest.Builder(ClearOldHistoryWorker.class, 3, TimeUnit.HOURS).build();
		PeriodicWorkRequest staleDataNotificationRequest = new PeriodicWorkRequest.Builder(StaleDataNotificationWorker.class, 3, TimeUnit.HOURS).build();
		PeriodicWorkRequest riskyVenuesWorkerRequest = new PeriodicWorkRequest.Builder(RiskyVenuesWorker.class, 2, TimeUnit.HOURS).setConstraints(riskyVenuesWorkerConstraints).build();

		WorkManager workManager = WorkManager.getInstance(context);
		// With KEEP, a request for a name that is already enqueued is ignored, so an interval
		// changed here has no effect on work that is already scheduled.
		workManager.enqueueUniquePeriodicWork(CLEAR_OLD_HISTORY_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, clearOldHistoryRequest);
		workManager.enqueueUniquePeriodicWork(STALE_DATA_NOTIFICATION_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, staleDataNotificationRequest);
		workManager.enqueueUniquePeriodicWork(RISKY_VENUES_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, riskyVenuesWorkerRequest);
	}

	/**
	 * These names identify the unique work; changing one would enqueue a second job alongside the
	 * one already scheduled under the old name.
	 */
	private static final String STALE_DATA_NOTIFICATION_WORK_NAME = "staleDataNotification";
	private static final String RISKY_VENUES_WORK_NAME = "riskyVenues";
	private static final String CLEAR_OLD_HISTORY_WORK_NAME = "clearOldData";
}
