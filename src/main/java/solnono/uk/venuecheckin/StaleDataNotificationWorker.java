/*
 * Decides daily whether to warn that the risky venue data is out of date. It reads the data's last
 * update time, in epoch seconds, from the default shared preferences; if that is before the start
 * of yesterday it shows the stale data notification at most once per calendar day, tracked by its
 * own preference, and otherwise removes that notification. A stored value of 0 means no data has
 * been fetched, and nothing is done.
 */
package solnono.uk.venuecheckin;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

public class StaleDataNotificationWorker extends Worker
{
	private static final String LAST_STALE_DATA_NOTIFICATION_TIME_PREFERENCE_KEY = "lastStaleDataNotificationTime";

	public StaleDataNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// 0 is the default when nothing has been stored, so a device that never fetched data gets
		// no notification.
		long riskyVenuesLastUpdated = preferences.getLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, 0);
		if (riskyVenuesLastUpdated != 0)
		{
			// Have data
			LocalDateTime riskyVenuesLastUpdatedDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(riskyVenuesLastUpdated), ZoneId.systemDefault());
			// The cutoff is local midnight at the start of yesterday. Example: on Wednesday at
			// 10:00 the cutoff is Tuesday 00:00, so data from Monday 23:00 is stale and data from
			// Tuesday 01:00 is not.
			if (riskyVenuesLastUpdatedDateTime.isBefore(LocalDateTime.of(LocalDate.now().minusDays(1), LocalTime.MIDNIGHT)))
			{
				// Data is from before yesterday

				long lastStaleDataNotificationTime = preferences.getLong(LAST_STALE_DATA_NOTIFICATION_TIME_PREFERENCE_KEY, 0);
				// With no stored time the default 0 gives a date in 1970, so the first stale check
				// always notifies.
				LocalDateTime lastStaleDataNotificationDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(lastStaleDataNotificationTime), ZoneId.systemDefault());

				if (lastStaleDataNotificationDateTime.isBefore(LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT)))
				{
					// Haven't already notified the user today so do so now
					preferences.edit().putLong(LAST_STALE_DATA_NOTIFICATION_TIME_PREFERENCE_KEY, Instant.now().getEpochSecond()).apply();
					Notifications.showStaleDataNotification(getApplicationContext());
				}
			}
			else
			{
				// Data is recent, remove the stale
				// data notification if we have one
				Notifications.removeStaleDataNotification(getApplicationContext());
			}
		}

		// Success is returned whichever branch ran, so the periodic schedule simply continues.
		return Result.success();
	}
}
