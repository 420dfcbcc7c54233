/*
 * Holds the helpers that the activity tests share, plus one test, start, that is run on its own to
 * look at the app. start opens the activity, can start tracking and feed fixes, renders the window
 * to a PNG, and prints the toast, the visible button labels and the route link. The helpers run on
 * the test thread and move the app forward only by idling the main looper, where the HTTP answers
 * and location deliveries are handled. findFix needs a scheduled alarm, so tracking must already
 * be on.
 */
package com.alrerel.mycelltracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not in the test run: Robolectric, standing in for the phone, creates and resumes
 * MyCellTrackerActivity, saves its screen to target/mycelltracker.png and prints the visible buttons'
 * words. With -Dfixes="lat,lon;lat,lon" it first starts tracking and lets the alarm take each fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCellTrackerLauncher {

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 30 seconds, so a wait that never ends in success shows up as a
        // failure at the caller's next assertion.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping lets the HTTP work on other threads move on between passes of the looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the tracking button and waits for the upload website's answer (or for none). */
    static void tapTracking(MyCellTrackerActivity activity) throws InterruptedException {
        activity.findViewById(R.id.trackingButton).performClick();
        // The tap's outcome counts as known once wordpressNonce exists; if the key was already
        // there, this returns at once.
        idleUntil(() -> activity.getSharedPreferences("com.alrerel.gpstracker.prefs", Context.MODE_PRIVATE).contains("wordpressNonce"));
    }

    /** The alarm goes off, the phone finds this fix ("lat,lon") and a second passes for its upload. */
    static void findFix(Context context, String latitudeAndLongitude) throws Exception {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing the scheduled alarm's PendingIntent delivers an intent without a location, which
        // makes the receiver request one GPS update.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        // Idling delivers that broadcast, so the single-update request is registered before the
        // fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latitudeAndLongitude.split(",")[0]));
        fix.setLongitude(Double.parseDouble(latitudeAndLongitude.split(",")[1]));
        // This time becomes the upload's date parameter.
        fix.setTime(System.currentTimeMillis());
        // The simulated fix answers the pending single-update request, whose broadcast brings it
        // back to the receiver for upload.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Nothing here counts requests, so a fixed one-second wait is allowed for the upload to
        // finish.
        long uploaded = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > uploaded);
    }

    @Test
    public void start() throws Exception {
        MyCellTrackerActivity activity = Robolectric.buildActivity(MyCellTrackerActivity.class).setup().get();
        View routeButton = activity.findViewById(R.id.viewRouteButton);
        String fixes = System.getProperty("fixes");
        // Tracking is started only when the fixes property is given.
        if (fixes != null) tapTracking(activity);
        // Fixes are fed only if tracking really started, which the visible route button shows.
        for (String fix : routeButton.getVisibility() == View.VISIBLE ? fixes.split(";") : new String[0]) {
            findFix(activity, fix);
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view is laid out by setup(), and NATIVE graphics mode lets draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target must already exist.
        try (FileOutputStream png = new FileOutputStream("target/mycelltracker.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {R.id.trackingButton, R.id.sharingButton, R.id.smsButton, R.id.viewRouteButton}) {
            Button button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) System.out.println("Button: " + button.getText());
        }
        if (routeButton.getVisibility() == View.VISIBLE) {
            routeButton.performClick();
            // Prints the link that the route button hands to the started activity.
            System.out.println("Route: " + shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }
}
