/*
 * Lets the user switch periodic location tracking on and off and hand out a link to the current
 * session's route. Starting takes two steps: trackLocation stores a fresh random session ID and
 * asks the upload website for a nonce, and only a reply other than "0" schedules the repeating
 * broadcast to MyCellTrackerAlarmReceiver and marks tracking on. Stopping clears the session ID
 * and start time and cancels that alarm. Tracking state is kept in one private preferences file,
 * which onCreate and onResume read back so the button shows tracking started by an earlier
 * instance of the activity. The three sharing buttons all send the same link: the tracker_url
 * string followed by the session ID.
 */
package com.alrerel.mycelltracker;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;

/**
 * Starts and stops location tracking and shares a link to the tracked route. Tracking state lives
 * in the "com.alrerel.gpstracker.prefs" preferences, so it survives when this activity is
 * recreated.
 */
public class MyCellTrackerActivity extends ActionBarActivity {

    private final static String TAG = "MyCellTrackerActivity";
    /**
     * Mirrors the "currentlyTracking" preference; it is reloaded in onCreate and onResume, cleared
     * by trackLocation and set by startTracking.
     */
    private boolean currentlyTracking;
    /**
     * Set together with alarmManager in startAlarmManager; both are null in a newly created
     * instance until cancelAlarmManager rebuilds them.
     */
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;
    private Button trackingButton;
    private Button smsButton;
    private Button sharingButton;
    private Button viewRouteButton;
    /**
     * Nonce requests are sent to this address; it comes from resources and is copied into the
     * preferences on every onCreate.
     */
    private String defaultUploadWebsite;
    /**
     * Replaced from the "intervalInMinutes" preference in startAlarmManager; a stored 5 gives a
     * period of 5 × 60000 = 300000 ms.
     */
    private int intervalInMinutes = 1;
    private AdView adView;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Only loads the flag here; the tracking button's colours and text stay as the layout defines
     * them until onResume calls setTrackingButtonState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycelltracker);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        defaultUploadWebsite = getString(R.string.default_upload_website);
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("defaultUploadWebsite", defaultUploadWebsite);
        editor.apply();

        currentlyTracking = settings.getBoolean("currentlyTracking", false);

        trackingButton = (Button)findViewById(R.id.trackingButton);
        sharingButton = (Button)findViewById(R.id.sharingButton);
        smsButton = (Button)findViewById(R.id.smsButton);
        viewRouteButton = (Button)findViewById(R.id.viewRouteButton);

        // The link buttons stay hidden until setTrackingButtonState finds tracking on, because no
        // session link is in use before then.
        sharingButton.setVisibility(View.GONE);
        smsButton.setVisibility(View.GONE);
        viewRouteButton.setVisibility(View.GONE);


        trackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackLocation(v);
            }
        });

        sharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWithFriends(v);
            }
        });

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMS(v);
            }
        });

        viewRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTrackerPage(v);
            }
        });
    }

    /**
     * Opens the route page in a browser; if no session ID was ever stored, "0" is appended to the
     * base URL.
     */
    public void viewTrackerPage(View v) {
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        String sessionID = settings.getString("sessionID", "0");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(getString(R.string.tracker_url) + sessionID));
        startActivity(browserIntent);
    }

    public void sendSMS(View v) {
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        String sessionID = settings.getString("sessionID", "0");
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // An "sms:" URI with no number lets the user choose the recipient, while the body carries
        // the link.
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", getString(R.string.tracker_url) + sessionID);
        startActivity(smsIntent);
    }

    /**
     * Builds one share intent per installed text/plain ACTION_SEND handler whose package name
     * contains any of the listed substrings, each limited to its own package.
     */
    private void shareWithFriends(View v) {
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        List<Intent> targetShareIntents=new ArrayList<Intent>();
        Intent shareIntent=new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos=getPackageManager().queryIntentActivities(shareIntent, 0);
        for(ResolveInfo resInfo : resInfos){
            String packageName = resInfo.activityInfo.packageName;
            if(packageName.contains("gm") || packageName.contains("twitter") || packageName.contains("plus") ||
                    packageName.contains("yahoo") || packageName.contains("hotmail") || packageName.contains("outlook") ||
                    packageName.contains("yammer") || packageName.contains("myspace") || packageName.contains("salesforce") ||
                    packageName.contains("pinterest") || packageName.contains("tumblr") || packageName.contains("vine") ||
                    packageName.contains("vkontakte") || packageName.contains("meetup") || packageName.contains("classmate")){

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // no attachment
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.track_me));
                String sessionID = settings.getString("sessionID", "0");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.tracker_url) + sessionID + "\n");
                intent.setPackage(packageName);
                targetShareIntents.add(intent);
             }
        }

        // no matching sharing app installed: nothing to offer
        if(!targetShareIntents.isEmpty()){
            // The first matching intent becomes the chooser's main target and is removed so it is
            // not listed twice; with three matches, one is the main target and two go into
            // EXTRA_INITIAL_INTENTS.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.share_route));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
            startActivity(chooserIntent);
        }
    }

    /**
     * Offers the same subject and link through a plain chooser over every text/plain handler, with
     * no package filter.
     */
    private void shareWithFriendsALL(View view) {
        Log.e(TAG, "sharing button tapped");
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.track_me));
        String sessionID = settings.getString("sessionID", "0");
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.tracker_url) + sessionID + "\n");

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_route)));
    }


    /**
     * Request code 0 and flags 0 must stay the same as in cancelAlarmManager, or the cancel will
     * not match this alarm.
     */
    private void startAlarmManager() {
        Log.d(TAG, "startAlarmManager");
        Context context = getBaseContext();
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent gpsTrackerIntent = new Intent(context, MyCellTrackerAlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);

        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        intervalInMinutes = settings.getInt("intervalInMinutes", 1);
        
        // The first broadcast is due at once, because the trigger time is "now" on the
        // elapsed-realtime clock; the WAKEUP type fires it even while the device sleeps.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
          intervalInMinutes * DateUtils.MINUTE_IN_MILLIS, pendingIntent);

    }

    private void cancelAlarmManager() {
        Log.d(TAG, "cancelAlarmManager");
        // alarmManager is null when an earlier instance of this activity set the alarm. The same
        // request code and intent as in startAlarmManager give back that alarm's PendingIntent.
        if (alarmManager == null) {
            Context context = getBaseContext();
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, MyCellTrackerAlarmReceiver.class), 0);
        }
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Reset so that a later cancel looks the alarm up again instead of reusing a stale
            // reference.
            alarmManager = null;
        }
    }

    /**
     * Stopping is synchronous, but starting only stores a session ID and sends the nonce request,
     * so currentlyTracking is still false when the button is redrawn below. The button turns on
     * later, when the reply calls startTracking.
     */
    void trackLocation(View view) {
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();

        if (currentlyTracking) {
            currentlyTracking = false;
            prefsEditor.putBoolean("currentlyTracking", false);

            prefsEditor.putString("sessionID", "");
            prefsEditor.putLong("startTime", 0);

            cancelAlarmManager();
        } else {
            // we only want to get the nonce from Wordpress if we start tracking
            String randomUUID = UUID.randomUUID().toString();
            // Stored before the request, so the share links already use this ID once tracking is
            // on.
            prefsEditor.putString("sessionID", randomUUID);

            getWordpressNonce(randomUUID);
        }

        prefsEditor.apply();

        setTrackingButtonState();
    }

    /**
     * Runs only after a valid nonce arrives and after the alarm is scheduled. It resets the
     * distance total, flags the next fix as the first, and records the start time in milliseconds
     * since the epoch.
     */
    private void startTracking() {
        Log.d(TAG, "startTracking");

        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();

        currentlyTracking = true;
        prefsEditor.putBoolean("currentlyTracking", true);
        prefsEditor.putFloat("totalDistanceInMeters", 0f);
        prefsEditor.putBoolean("firstTimeGettingPosition", true);

        prefsEditor.putLong("startTime", new Date().getTime());

        prefsEditor.apply();

        setTrackingButtonState();
    }

    /**
     * Sends a GET to defaultUploadWebsite with gpstracker=nonce and the session ID. The callback
     * writes through its own editor, separate from the one in trackLocation.
     */
    private void getWordpressNonce(String sessionID) {
        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = settings.edit();

        RequestParams params = new RequestParams();
        params.put("gpstracker", "nonce");
        params.put("sessionid", sessionID);

        LoopJHttpClient.get(defaultUploadWebsite, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset; the whole body is taken as the nonce.
                String wordpressNonce = new String(responseBody);
                // 0 returned if nonce could not be authenticated
                if (wordpressNonce.equals("0")) {
                    Toast.makeText(getApplicationContext(), R.string.security_token_error, Toast.LENGTH_LONG).show();
                    prefsEditor.putString("wordpressNonce", "0");
                } else {
                    prefsEditor.putString("wordpressNonce", wordpressNonce);

                    startAlarmManager();
                    startTracking();
                }
                prefsEditor.apply();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(getApplicationContext(), R.string.reachability_error, Toast.LENGTH_LONG).show();
                prefsEditor.putString("wordpressNonce", "0");
                prefsEditor.apply();
            }
        });
    }

    /**
     * The only place that changes the link buttons' visibility and the tracking button's look, so
     * every change of currentlyTracking is followed by a call here.
     */
    private void setTrackingButtonState() {
        if (currentlyTracking) {
            sharingButton.setVisibility(View.VISIBLE);
            smsButton.setVisibility(View.VISIBLE);
            viewRouteButton.setVisibility(View.VISIBLE);
            trackingButton.setBackgroundResource(R.drawable.green_tracking_button);
            trackingButton.setTextColor(Color.BLACK);
            trackingButton.setText(R.string.tracking_is_on);
        } else {
            sharingButton.setVisibility(View.GONE);
            smsButton.setVisibility(View.GONE);
            viewRouteButton.setVisibility(View.GONE);
            trackingButton.setBackgroundResource(R.drawable.red_tracking_button);
            trackingButton.setTextColor(Color.WHITE);
            trackingButton.setText(R.string.tracking_is_off);
        }
    }


    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        if (adView != null)
            adView.resume();

        SharedPreferences settings = getSharedPreferences("com.alrerel.gpstracker.prefs", MODE_PRIVATE);
        // Re-reads the stored flag, so after the activity is recreated or resumed the button
        // matches the preferences rather than a stale field.
        currentlyTracking = settings.getBoolean("currentlyTracking", false);
        Log.e(TAG, "currentlyTracking: "+currentlyTracking);

        setTrackingButtonState();

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        Log.e(TAG, "google play services resultCode: " + resultCode);
        // Only these three result codes show the Google Play services error dialog, using request
        // code 1; any other failure code is only logged.
        if (resultCode == ConnectionResult.SERVICE_MISSING
                || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || resultCode == ConnectionResult.SERVICE_DISABLED) {

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
            if (dialog != null)
                dialog.show();
        }
    }

    @Override
    public void onPause() {
        // The ad view is paused before the activity pauses; it is resumed in onResume and
        // destroyed in onDestroy, following the activity's lifecycle.
        if (adView != null)
            adView.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the activity itself is torn down.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
