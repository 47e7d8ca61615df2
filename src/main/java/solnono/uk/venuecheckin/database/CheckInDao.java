/*
 * Stores and queries venue check-ins through Room, with every time in epoch seconds. checkIn
 * inserts a row that ends at the last second of the local day. A row stays active while its end is
 * after the given now and it has not been checked out by hand. checkOut closes such rows early by
 * moving their end back to now.
 */
package solnono.uk.venuecheckin.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import solnono.uk.venuecheckin.Venue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

@Dao
public abstract class CheckInDao {
    @Insert
    protected abstract void insert(CheckIn checkIn);

    @Delete
    public abstract void removeCheckIn(CheckIn checkIn);

    /**
     * When several rows are active, only the one with the latest start is returned.
     */
    @Query("SELECT * FROM CheckIn WHERE `end` > :now AND NOT manualCheckOut ORDER BY start DESC LIMIT 1")
    public abstract LiveData<CheckIn> getActiveCheckIn(long now);

    @Query("SELECT * FROM CheckIn ORDER BY start ASC")
    public abstract LiveData<CheckIn[]> getCheckInHistory();

    @Query("SELECT * FROM CheckIn ORDER BY start ASC")
    public abstract CheckIn[] getCheckInHistorySynchronously();

    @Query("UPDATE CheckIn SET `end` = :now, manualCheckOut = 1 WHERE `end` > :now AND NOT manualCheckOut")
    public abstract void checkOut(long now);

    @Query("UPDATE CheckIn SET notified = 1")
    public abstract void markAllAsNotified();

    @Query("UPDATE CheckIn SET notified = 1 WHERE id = :id")
    public abstract void markAsNotified(int id);

    /**
     * The end is 23:59:59 of now's day in the system zone. For now at 14:30 local, zeroing hour,
     * minute and second gives 00:00, plus one day gives the next midnight, and minus one second
     * gives 23:59:59. Id 0 lets the database choose the key.
     */
    public void checkIn(Venue venue, long now) {
        long checkOut = ZonedDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault())
            .withHour(0)
            .withMinute(0)
            .withSecond(0)
            .plusDays(1)
            .minusSeconds(1)
            .toEpochSecond();

        insert(new CheckIn(0, venue.id, venue.name, now, checkOut, false, false));
    }
}
