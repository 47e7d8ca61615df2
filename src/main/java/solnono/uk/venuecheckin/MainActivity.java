package solnono.uk.venuecheckin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import solnono.uk.venuecheckin.database.AppDatabase;
import solnono.uk.venuecheckin.database.CheckIn;
import solnono.uk.venuecheckin.database.CheckInDao;

import java.time.Instant;

/**
 * The launcher screen. Schedules the background work, shows the active check-in and leads to
 * scanning a venue, checking out and the history. Database writes run off the main thread.
 */
public class MainActivity extends AppCompatActivity {
  private static final int SCAN_REQUEST_CODE = 1;

  private CheckInDao checkInDao;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main_activity);

    Workers.scheduleWork(getApplicationContext());

    checkInDao = AppDatabase.getInstance(getApplicationContext()).checkInDao();

    findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        startActivityForResult(new Intent(MainActivity.this, ScanActivity.class), SCAN_REQUEST_CODE);
      }
    });

    findViewById(R.id.checkOut).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        final long now = Instant.now().getEpochSecond();
        AsyncTask.execute(new Runnable() {
          @Override public void run() {
            checkInDao.checkOut(now);
          }
        });
      }
    });

    findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        startActivity(new Intent(MainActivity.this, HistoryActivity.class));
      }
    });

    // The check-out button shows only while checked in.
    checkInDao.getActiveCheckIn(Instant.now().getEpochSecond()).observe(this, new Observer<CheckIn>() {
      @Override public void onChanged(CheckIn checkIn) {
        TextView activeCheckIn = findViewById(R.id.activeCheckIn);
        if (checkIn == null) {
          activeCheckIn.setText(R.string.main_not_checked_in);
          findViewById(R.id.checkOut).setVisibility(View.GONE);
        } else {
          activeCheckIn.setText(getString(R.string.main_checked_in, checkIn.getVenueName()));
          findViewById(R.id.checkOut).setVisibility(View.VISIBLE);
        }
      }
    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
      final Venue venue = (Venue) data.getSerializableExtra(ScanActivity.EXTRA_VENUE);
      final long now = Instant.now().getEpochSecond();
      AsyncTask.execute(new Runnable() {
        @Override public void run() {
          checkInDao.checkIn(venue, now);
        }
      });
    }
  }
}
