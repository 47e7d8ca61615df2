package solnono.uk.venuecheckin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the app's notifications on one channel. Each kind has its own id, so a new one replaces
 * the last of its kind and the stale-data one can be removed alone.
 */
public class Notifications
{
	private static final String CHANNEL_ID = "alerts";
	private static final int RISKY_VENUE_NOTIFICATION_ID = 1;
	private static final int STALE_DATA_NOTIFICATION_ID = 2;

	public static void showRiskyVenueNotification(Context context)
	{
		show(context, RISKY_VENUE_NOTIFICATION_ID, R.string.risky_venue_notification_title, R.string.risky_venue_notification_text);
	}

	public static void showStaleDataNotification(Context context)
	{
		show(context, STALE_DATA_NOTIFICATION_ID, R.string.stale_data_notification_title, R.string.stale_data_notification_text);
	}

	public static void removeStaleDataNotification(Context context)
	{
		NotificationManagerCompat.from(context).cancel(STALE_DATA_NOTIFICATION_ID);
	}

	private static void show(Context context, int id, int title, int text)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.getSystemService(NotificationManager.class).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getString(title))
				.setContentText(context.getString(text))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(text)))
				.build());
	}
}
