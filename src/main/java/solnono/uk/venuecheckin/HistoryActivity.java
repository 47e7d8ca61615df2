/*
 * Screen that lists past check-ins and lets the user swipe a row away to delete it. onCreate wires
 * a RecyclerView to a HistoryAdapter, attaches a swipe callback, then observes the DAO's live
 * history. Each emitted array switches between the list and the empty message and is handed to the
 * adapter, which diffs it against the previous list. A swipe looks up the CheckIn at that position
 * and deletes it on a background task. The row disappears only when the observer receives the
 * updated history.
 */
package solnono.uk.venuecheckin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import solnono.uk.venuecheckin.database.AppDatabase;
import solnono.uk.venuecheckin.database.CheckIn;
import solnono.uk.venuecheckin.database.CheckInDao;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.Arrays;

public class HistoryActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.history_activity);

    setSupportActionBar(findViewById(R.id.topAppBar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    HistoryAdapter adapter = new HistoryAdapter();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    RecyclerView historyListView = findViewById(R.id.historyList);
    historyListView.setAdapter(adapter);
    historyListView.setLayoutManager(layoutManager);

    // The callback holds the same adapter so it can turn a swiped position back into a CheckIn.
    new ItemTouchHelper(new SwipeToDeleteCallback(adapter)).attachToRecyclerView(historyListView);

    historyListView.setNestedScrollingEnabled(false);

    CheckInDao checkInDao = AppDatabase.getInstance(getApplicationContext()).checkInDao();
    // Bound to this activity's lifecycle, so updates arrive only while it is started and the
    // observer is dropped on destroy.
    checkInDao.getCheckInHistory().observe(this, new Observer<CheckIn[]>() {
      @Override public void onChanged(CheckIn[] checkIns) {
        // With no data yet, both the list and the empty message stay hidden.
        if (checkIns == null) {
          findViewById(R.id.historyList).setVisibility(View.GONE);
          findViewById(R.id.historyEmpty).setVisibility(View.GONE);
        } else if (checkIns.length == 0) {
          findViewById(R.id.historyList).setVisibility(View.GONE);
          findViewById(R.id.historyEmpty).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.historyList).setVisibility(View.VISIBLE);
          findViewById(R.id.historyEmpty).setVisibility(View.GONE);
          // This is the same adapter instance created above, reached again through the view.
          HistoryAdapter adapter = (HistoryAdapter) ((RecyclerView) findViewById(R.id.historyList)).getAdapter();
          // submitList diffs the new list against the current one using DIFF_CALLBACK and animates
          // only the rows that changed.
          adapter.submitList(Arrays.asList(checkIns));
        }
      }
    });
  }

  /**
   * Static and holding only the application context, so a pending delete keeps no reference to the
   * activity. Only the first argument is removed.
   */
  private static class RemoveAsyncTask extends AsyncTask<CheckIn, Void, Void> {
    private final Context context;

    private RemoveAsyncTask(Context context) {
      this.context = context;
    }

    @Override protected Void doInBackground(CheckIn... checkIns) {
      AppDatabase.getInstance(context).checkInDao().removeCheckIn(checkIns[0]);
      return null;
    }
  }

  private static class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
    private final HistoryAdapter adapter;

    public SwipeToDeleteCallback(HistoryAdapter adapter) {
      this.adapter = adapter;
    }

    @Override public int getMovementFlags(
        @NonNull RecyclerView recyclerView,
        @NonNull RecyclerView.ViewHolder viewHolder) {
      // Drag flags are 0, so rows cannot be dragged. A swipe either left or right deletes.
      return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
      CheckIn item = adapter.getCurrentList().get(viewHolder.getAdapterPosition());
      // The adapter's list is not edited here. The row goes away once the database change reaches
      // the observer in onCreate.
      new RemoveAsyncTask(viewHolder.itemView.getContext().getApplicationContext()).execute(item);
    }

    @Override public boolean onMove(
        @NonNull RecyclerView recyclerView,
        @NonNull RecyclerView.ViewHolder viewHolder,
        @NonNull RecyclerView.ViewHolder target) {
      // Reordering is never accepted, which matches the drag flags being 0.
      return false;
    }
  }

   public static class HistoryAdapter
      extends ListAdapter<CheckIn, HistoryAdapter.HistoryViewHolder> {

    /**
     * Both checks compare venue id, start and end. Any change to one of these counts as a
     * different item, removed and inserted rather than rebound. The venue name is not compared, so
     * a name change alone does not rebind a row.
     */
    public static final DiffUtil.ItemCallback<CheckIn> DIFF_CALLBACK =
        new DiffUtil.ItemCallback<CheckIn>() {
          @Override public boolean areItemsTheSame(
              @NonNull CheckIn oldItem, @NonNull CheckIn newItem) {
            return oldItem.getVenueId().equals(newItem.getVenueId())
                && oldItem.getStart() == newItem.getStart()
                && oldItem.getEnd() == newItem.getEnd();
          }

          @Override public boolean areContentsTheSame(
              @NonNull CheckIn oldItem, @NonNull CheckIn newItem) {
            return oldItem.getVenueId().equals(newItem.getVenueId())
                && oldItem.getStart() == newItem.getStart()
                && oldItem.getEnd() == newItem.getEnd();
          }
        };

    public HistoryAdapter() {
      super(DIFF_CALLBACK);
    }

    @NonNull @Override public HistoryViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent,
        int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.history_item, parent, false);
      return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
      holder.bindTo(getItem(position));
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
      public HistoryViewHolder(@NonNull View itemView) {
        super(itemView);
      }

      /**
       * Fills the venue name and a label of the form "<day>, <time>" through the history_item_time
       * string, both shown in the device's current zone.
       */
      public void bindTo(CheckIn checkIn) {
        Context context = itemView.getContext();
        ((TextView) itemView.findViewById(R.id.venue)).setText(checkIn.getVenueName());
        LocalDateTime startDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(checkIn.getStart()), ZoneId.systemDefault());
        // The comparisons are strict. A start after today's midnight reads as today. A start after
        // yesterday's midnight reads as yesterday. Anything older gets the short weekday and day
        // of month, such as "Mon 3". A start exactly at today's 00:00 therefore shows as
        // yesterday.
        String dateText =
            (startDateTime.isAfter(LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT))) ?
                context.getString(R.string.history_item_time_today) :
                (startDateTime.isAfter(LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT).minusDays(1))) ?
                    context.getString(R.string.history_item_time_yesterday) :
                    startDateTime.format(DateTimeFormatter.ofPattern("eee d"));
        // 24-hour clock, so 2:05 pm shows as 14:05.
        String timeText = startDateTime.format(DateTimeFormatter.ofPattern("HH:mm"));
        ((TextView) itemView.findViewById(R.id.time))
            .setText(context.getString(R.string.history_item_time, dateText, timeText));
      }
    }
  }
}
