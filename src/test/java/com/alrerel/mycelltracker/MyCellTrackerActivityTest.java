/*
 * Robolectric tests drive MyCellTrackerActivity through its buttons. They check what it stores in
 * the shared preferences file, which alarms it schedules, which toasts and intents it produces,
 * and which requests reach a local HTTP server that answers in place of the upload website. Tests
 * that need the website call serve before open(), so the server listens on the port from
 * default_upload_website before the activity's first request. Waiting on asynchronous HTTP answers
 * is left to the launcher's helpers tapTracking, findFix and idleUntil, which pump the main
 * looper. The server is stopped after every test, so its port is free for the next one.
 */
package com.alrerel.mycelltracker;

import static com.alrerel.mycelltracker.MyCellTrackerLauncher.findFix;
import static com.alrerel.mycelltracker.MyCellTrackerLauncher.idleUntil;
import static com.alrerel.mycelltracker.MyCellTrackerLauncher.tapTracking;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCellTrackerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.alrerel.gpstracker.prefs", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Written from the server's thread and read from the test thread, hence the copy-on-write
     * list; entry 0 is the nonce request and later entries are fix uploads.
     */
    private final List<Uri> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** The upload website on this machine, answering every request with the given body. */
    private void serve(String answer) throws Exception {
        // Only the port of the configured address is used. The server always binds to loopback, so
        // requests arrive only if that address names this machine.
        int port = Uri.parse(app.getString(R.string.default_upload_website)).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(Uri.parse(exchange.getRequestURI().toString()));
            // The length given is the String's char count, which matches the bytes written only
            // for single-byte text such as the ASCII answers these tests use.
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve.
        if (server != null) server.stop(0);
    }

    private MyCellTrackerActivity open() {
        return Robolectric.buildActivity(MyCellTrackerActivity.class).setup().get();
    }

    /**
     * Checks every sign of the tracking state together: the button's text and background drawable,
     * the three extra buttons shown or gone, and whether any alarm is scheduled.
     */
    private void assertTracking(MyCellTrackerActivity activity, boolean on) {
        Button button = activity.findViewById(R.id.trackingButton);
        assertEquals(app.getString(on ? R.string.tracking_is_on : R.string.tracking_is_off), button.getText().toString());
        assertEquals(on ? R.drawable.green_tracking_button : R.drawable.red_tracking_button,
                shadowOf(button.getBackground()).getCreatedFromResId());
        for (int id : new int[] {R.id.sharingButton, R.id.smsButton, R.id.viewRouteButton}) {
            assertEquals(on ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(on, !alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void opensWithTrackingOffAndChecksPlayServices() {
        MyCellTrackerActivity activity = open();
        assertTracking(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The activity is expected to write the default upload address on opening; the receiver
        // later reads it under this same key.
        assertEquals(app.getString(R.string.default_upload_website), prefs.getString("defaultUploadWebsite", null));
        // A dialog left showing after setup is taken as the sign that the Play services check ran.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startTrackingKeepsTheNonceAndSetsTheAlarm() throws Exception {
        // Set before open() so that the activity reads 5 minutes; the alarm's repeat interval is
        // then expected as 5 × 60000 = 300000 ms.
        prefs.edit().putInt("intervalInMinutes", 5).commit();
        serve("nonce-1");
        MyCellTrackerActivity activity = open();
        tapTracking(activity);
        // The first request is the nonce request, marked by gpstracker=nonce and carrying the new
        // session ID.
        assertEquals("nonce", requests.get(0).getQueryParameter("gpstracker"));
        assertEquals(prefs.getString("sessionID", null), requests.get(0).getQueryParameter("sessionid"));
        assertEquals("nonce-1", prefs.getString("wordpressNonce", null));
        assertEquals(5 * 60000, alarms.peekNextScheduledAlarm().interval);
        assertTracking(activity, true);
    }

    @Test
    public void startStaysOffWhenTheWebsiteRefusesOrCannotBeReached() throws Exception {
        // An answer of "0" is the website's refusal, which is expected to give the security-token
        // toast and leave tracking off.
        serve("0");
        MyCellTrackerActivity activity = open();
        tapTracking(activity);
        assertEquals(app.getString(R.string.security_token_error), ShadowToast.getTextOfLatestToast());
        assertTracking(activity, false);

        server.stop(0);
        // tapTracking returns as soon as wordpressNonce exists, so removing it makes the next call
        // wait for this second tap's own outcome, the reachability error from the stopped server.
        prefs.edit().remove("wordpressNonce").commit();
        tapTracking(activity);
        assertEquals(app.getString(R.string.reachability_error), ShadowToast.getTextOfLatestToast());
        assertTracking(activity, false);
    }

    @Test
    public void stopAfterTheAppIsOpenedAgainClearsTheSessionAndCancelsTheAlarm() throws Exception {
        serve("nonce-1");
        tapTracking(open());
        // A fresh activity instance has to learn from preferences alone that tracking is on, so
        // that its click stops tracking instead of starting it.
        MyCellTrackerActivity reopened = open();
        reopened.findViewById(R.id.trackingButton).performClick();
        // Stopping is expected to blank the session ID rather than remove it, hence "" and not
        // null.
        assertEquals("", prefs.getString("sessionID", null));
        assertTracking(reopened, false);
    }

    @Test
    public void eachAlarmSendsOneFixWithTheSessionAndTheSummedDistance() throws Exception {
        serve("nonce-1");
        tapTracking(open());
        // Two fixes 0.01° of latitude apart give three requests in all: the nonce request and two
        // uploads. idleUntil waits up to 30 s for the third.
        findFix(app, "52.0,4.0");
        findFix(app, "52.01,4.0");
        idleUntil(() -> requests.size() == 3);
        Uri first = requests.get(1), second = requests.get(2);
        assertEquals("52.0", first.getQueryParameter("latitude"));
        assertEquals("0.0", first.getQueryParameter("distance"));
        assertEquals(prefs.getString("sessionID", null), second.getQueryParameter("sessionid"));
        assertEquals("nonce-1", second.getQueryParameter("nonce"));
        // 0.01° of latitude is about 1112.7 m by Location.distanceTo; the 0.1 m tolerance absorbs
        // float rounding.
        assertEquals(1112.7, Float.parseFloat(second.getQueryParameter("distance")), 0.1);
    }

    @Test
    public void smsAndRouteButtonsCarryTheSessionLink() {
        // Tracking is seeded straight into preferences, so the activity opens with tracking on and
        // session s1 without any server.
        prefs.edit().putBoolean("currentlyTracking", true).putString("sessionID", "s1").commit();
        MyCellTrackerActivity activity = open();
        activity.findViewById(R.id.smsButton).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(app.getString(R.string.tracker_url) + "s1", sms.getStringExtra("sms_body"));

        activity.findViewById(R.id.viewRouteButton).performClick();
        // The route view is expected to open the same link that the SMS carries: tracker_url
        // followed by the session ID.
        assertEquals(sms.getStringExtra("sms_body"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void installSharingApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // Registers the package as a handler of text/plain ACTION_SEND, the query the share button
        // is expected to make.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void shareOffersOnlyTheMatchingAppsAndNothingWhenNoneMatch() {
        prefs.edit().putBoolean("currentlyTracking", true).putString("sessionID", "s1").commit();
        MyCellTrackerActivity activity = open();
        View share = activity.findViewById(R.id.sharingButton);
        installSharingApp("com.example.notes");
        share.performClick();
        // com.example.notes is not one of the matching apps, so no chooser starts at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installSharingApp("com.google.android.gm");
        installSharingApp("com.twitter.android");
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // With two matches, the chooser is expected to wrap the first as EXTRA_INTENT and offer
        // the other as its only initial intent.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", first.getPackage());
        assertEquals(app.getString(R.string.track_me), first.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends in a newline, unlike the SMS body.
        assertEquals(app.getString(R.string.tracker_url) + "s1\n", first.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.twitter.android", ((Intent) others[0]).getPackage());
    }
}
