/*
 * Background job that fetches a JSON list of risky venues and windows over HTTPS and matches it
 * against stored check-ins. doWork calls downloadRiskyVenuesList, which opens the connection and
 * parses the body. It then takes the "venues" array and maps it with a Gson instance whose adapter
 * reads offset timestamps. It rejects the whole list if any entry lacks an id or a window bound.
 * On success the run records the current time under a public preference key. Any download or parse
 * failure skips both the matching and that write.
 */
package solnono.uk.venuecheckin;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import solnono.uk.venuecheckin.database.AppDatabase;
import solnono.uk.venuecheckin.database.CheckIn;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads the risky-venue list. If any check-in not yet notified overlaps a venue's risky
 * window, it marks those check-ins notified and shows one notification.
 */
public class RiskyVenuesWorker extends Worker {
  private static final String RISKY_VENUES_URL = "https://distribution-te-prod.prod.svc-test-trace.nhs.uk/distribution/risky-venues";
  private static final String RISKY_VENUES_USER_AGENT = "solnono.uk.venuecheckin";

  public static final String RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY = "riskyVenuesLastUpdated";

  public RiskyVenuesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull @Override public Result doWork() {
    RiskyVenue[] riskyVenuesList;
    try {
      riskyVenuesList = downloadRiskyVenuesList();
    } catch (ConnectionException | MalformedListException e) {
      // Returning success rather than retry means WorkManager does not back off and rerun this
      // attempt. The last-updated time is left unchanged.
      return Result.success();
    }

    CheckIn[] checkIns =
        AppDatabase.getInstance(getApplicationContext())
            .checkInDao()
            .getCheckInHistorySynchronously();
    boolean hasNewRiskyVenue = false;
    for (CheckIn checkIn : checkIns) {
      if (!checkIn.getNotified()) {
        for (RiskyVenue riskyVenue : riskyVenuesList) {
          // Inclusive overlap test in epoch seconds, so the list's time offsets do not matter. For
          // a window from 10:00 to 12:00, a visit from 11:30 to 13:00 matches and a visit from
          // 12:00:01 to 13:00 does not.
          if (checkIn.getVenueId().equals(riskyVenue.id)
              && checkIn.getStart() <= riskyVenue.riskyWindow.until.toEpochSecond()
              && checkIn.getEnd() >= riskyVenue.riskyWindow.from.toEpochSecond()) {
            hasNewRiskyVenue = true;
            // Only the matching visit is marked, so another visit listed on a later run still alerts.
            AppDatabase.getInstance(getApplicationContext()).checkInDao().markAsNotified(checkIn.getId());
            // Leaves only the inner loop. Later check-ins are still scanned and marked.
            break;
          }
        }
      }
    }
    // Shown once per run, however many check-ins matched.
    if (hasNewRiskyVenue) {
      Notifications.showRiskyVenueNotification(getApplicationContext());
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Written after every successful download, even if nothing matched. apply persists in the
    // background.
    preferences.edit().putLong(RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, Instant.now().getEpochSecond()).apply();

    return Result.success();
  }

  private RiskyVenue[] downloadRiskyVenuesList() throws ConnectionException, MalformedListException {
    JsonElement jsonElement;
    try {
      URL url = new URL(RISKY_VENUES_URL);
      HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
      urlConnection.setRequestMethod("GET");
      urlConnection.setRequestProperty("User-Agent", RISKY_VENUES_USER_AGENT);
      // Plain GET with no request body.
      urlConnection.setDoOutput(false);
      urlConnection.setDoInput(true);

      try (
          InputStream in = urlConnection.getInputStream();
      ) {
        // getInputStream throws IOException for HTTP error statuses, so a server error ends up as
        // ConnectionException.
        jsonElement = JsonParser.parseReader(new InputStreamReader(in));
      }
    } catch (IOException | JsonIOException e) {
      throw new ConnectionException(e);
    } catch (JsonSyntaxException e) {
      throw new MalformedListException(e);
    }

    JsonArray venuesJson;
    try {
      // A non-object top level, a missing "venues" key (null, then NPE) or a non-array value each
      // raise one of these, and all of them become MalformedListException.
      venuesJson = jsonElement.getAsJsonObject().get("venues").getAsJsonArray();
    } catch (NullPointerException | ClassCastException | IllegalStateException e) {
      throw new MalformedListException(e);
    }
    Gson gson =
        new GsonBuilder().registerTypeAdapter(
            ZonedDateTime.class, new ZonedDateTimeAdapter()).create();
    RiskyVenue[] venues;
    try {
      venues = gson.fromJson(venuesJson, RiskyVenue[].class);
    } catch (JsonSyntaxException e) {
      // A bad field type in any entry, including a timestamp the adapter rejects, arrives here as
      // JsonSyntaxException.
      throw new MalformedListException(e);
    }

    if (venues == null) {
      throw new MalformedListException();
    }
    // One incomplete entry rejects the whole list, so doWork can read every field without null
    // checks.
    for (RiskyVenue riskyVenue : venues) {
      if (riskyVenue.id == null
          || riskyVenue.riskyWindow == null
          || riskyVenue.riskyWindow.from == null
          || riskyVenue.riskyWindow.until == null) {
        throw new MalformedListException();
      }
    }

    return venues;
  }

  /**
   * ISO_OFFSET_DATE_TIME requires an offset such as Z or +01:00, so a timestamp without one fails.
   * Every error, including a non-string value, is rethrown as JsonSyntaxException, which the
   * caller maps to MalformedListException.
   */
  private static class ZonedDateTimeAdapter implements JsonDeserializer<ZonedDateTime> {
    @Override public ZonedDateTime deserialize(
        JsonElement json,
        Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {
      try {
        return ZonedDateTime.parse(json.getAsString(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      } catch (Exception e) {
        throw new JsonSyntaxException(e);
      }
    }
  }

  /**
   * Gson fills these fields by reflection from the JSON keys id, riskyWindow, from and until.
   */
  private static class RiskyVenue {
    private String id;
    private RiskyWindow riskyWindow;

    private static class RiskyWindow {
      private ZonedDateTime from;
      private ZonedDateTime until;
    }
  }

  /**
   * The two checked exceptions keep network failures apart from bad content, although doWork
   * handles both the same way.
   */
  private static class ConnectionException extends Exception {
    public ConnectionException() {
    }

    public ConnectionException(Throwable cause) {
      super(cause);
    }
  }

  private static class MalformedListException extends Exception {
    public MalformedListException() {
    }

    public MalformedListException(Throwable cause) {
      super(cause);
    }
  }
}
