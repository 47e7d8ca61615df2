/*
 * Background job that deletes check-ins whose start falls before local midnight twenty-one days
 * ago. doWork runs on WorkManager's background thread, reads the full history with the synchronous
 * DAO query and removes each old row one at a time.
 */
package solnono.uk.venuecheckin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import solnono.uk.venuecheckin.database.AppDatabase;
import solnono.uk.venuecheckin.database.CheckIn;
import solnono.uk.venuecheckin.database.CheckInDao;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

public class ClearOldHistoryWorker extends Worker {
  public ClearOldHistoryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull @Override public Result doWork() {
    // The cutoff is the start of the day 21 days back, not 21×24 hours before now, so the time of
    // day the job runs does not matter.
    LocalDateTime threeWeeksAgo = LocalDateTime.of(LocalDate.now().minusDays(21), LocalTime.MIDNIGHT);
    CheckInDao checkInDao = AppDatabase.getInstance(getApplicationContext()).checkInDao();
    for (CheckIn checkIn : checkInDao.getCheckInHistorySynchronously()) {
      // Start is in epoch seconds and is read in the device's current zone. A visit starting at
      // 23:00 twenty-two days ago is removed, and one starting at 00:30 twenty-one days ago is
      // kept.
      if (LocalDateTime.ofInstant(Instant.ofEpochSecond(checkIn.getStart()), ZoneId.systemDefault()).isBefore(threeWeeksAgo)) {
        checkInDao.removeCheckIn(checkIn);
      }
    }
    return Result.success();
  }
}
