package solnono.uk.venuecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
  @Before public void setUp() throws Exception {
    TestApp.start();
  }

  @Test public void withNoCheckInsOnlyTheEmptyMessageShows() throws Exception {
    HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    TestApp.await(() -> activity.findViewById(R.id.historyEmpty).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, activity.findViewById(R.id.historyList).getVisibility());
  }

  @Test public void listShowsEachVenueAndDayAndSwipeDeletes() throws Exception {
    LocalDate today = LocalDate.now();
    LocalDate older = today.minusDays(3);
    Venue venue = Venue.fromCode(TestApp.BARNARD_CASTLE);
    TestApp.background(() -> {
      TestApp.dao().checkIn(venue, epochSecond(older.atTime(9, 5)));
      TestApp.dao().checkIn(Venue.fromCode(TestApp.FACE_OF_BEAUTY), epochSecond(today.minusDays(1).atTime(12, 0)));
      TestApp.dao().checkIn(venue, epochSecond(today.atTime(0, 30)));
      return null;
    });
    HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.historyList);
    TestApp.await(() -> list.getChildCount() == 3);
    assertEquals(View.GONE, activity.findViewById(R.id.historyEmpty).getVisibility());
    String olderDay = older.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault()) + " " + older.getDayOfMonth();
    assertRow(list, 0, "Barnard Castle", olderDay + ", 09:05");
    assertRow(list, 1, "Face of Beauty", "Yesterday, 12:00");
    assertRow(list, 2, "Barnard Castle", "Today, 00:30");

    Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
    callback.setAccessible(true);
    ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
        .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
    TestApp.await(() -> list.getAdapter().getItemCount() == 2);
    assertEquals(2, TestApp.background(() -> TestApp.dao().getCheckInHistorySynchronously()).length);
    TestApp.await(() -> list.getChildCount() == 2);
    assertRow(list, 1, "Barnard Castle", "Today, 00:30");
  }

  @Test public void upLeadsBackToMain() {
    HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
    // Handled only with the up button shown and a parent to go to; the host starts no activity
    // for navigateUpTo.
    assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
  }

  private static long epochSecond(LocalDateTime dateTime) {
    return dateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
  }

  private static void assertRow(RecyclerView list, int position, String venue, String time) {
    View row = list.findViewHolderForAdapterPosition(position).itemView;
    assertEquals(venue, ((TextView) row.findViewById(R.id.venue)).getText().toString());
    assertEquals(time, ((TextView) row.findViewById(R.id.time)).getText().toString());
  }
}
