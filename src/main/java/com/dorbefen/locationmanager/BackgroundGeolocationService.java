/*
 * Runs location tracking in the background as a moving/stationary state machine. In builds that
 * are not debuggable, it first compares a digest of the package name with a key from the manifest
 * meta-data, and stops itself if they differ. Otherwise it registers on the default EventBus, can
 * promote itself to a foreground service, and starts tracking once the Google Play Services client
 * is connected. Activity-recognition results drive changePace. A stop-timeout alarm delays the
 * switch to stationary and is cancelled when a location result lands far from the recorded
 * stationary location. While stationary, a repeating heartbeat alarm runs. Fields such as
 * motionState, stationarySince and the pending requests are shared by handlers, some of which run
 * on ASYNC EventBus threads.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {
    private static final String KEY_LICENSE = Constants.decryptString(Constants.decryptStringAlt(""));
    private static final String KEY_LICENSE_VALIDATION = Constants.decryptString(Constants.decryptStringAlt(""));
    private static final String HASH_ALGORITHM = Constants.decryptString(Constants.decryptStringAlt(""));

    public static final String startAction = Constants.decryptString(Constants.decryptStringAlt(""));
    public static final String stopAction = Constants.decryptString(Constants.decryptStringAlt(""));
    private static final String channelId = Constants.decryptString(Constants.decryptStringAlt(""));

    /**
     * Set in onStartCommand and cleared in releaseResources, so isRunning reports whether a
     * started instance has not yet been destroyed.
     */
    private static BackgroundGeolocationService instance = null;

    public static boolean isRunning() {
        return (instance != null);
    }

    private BackgroundGeolocation geolocation;
    private Intent startIntent;
    private Integer heartbeatInterval = null;
    private Boolean enabled = false;
    /**
     * Guards changePaceWithTask: until startTracking sets this flag, pace changes coming from
     * events or tasks are ignored.
     */
    private Boolean started = false;

    // Flag indicates if the device is actually moving.  null indicates intial value.
    private Boolean motionState = null;

    // Foreground notification holders
    private Boolean foregroundActive = false;
    /**
     * Holds the startId of the most recent start command; startForeground and the notify in
     * onConfigChange both use it, so a later start command changes which id later notifications
     * target.
     */
    private int notificationId;

    // Stop-detection vars.
    private Boolean stopOnStationary = false;
    /**
     * A stationarySince of 0 means no stop-timeout is running; a positive value is the wall-clock
     * millisecond time the timer began. stationaryLocation is the reference point that
     * onLocationResult measures against.
     */
    private PendingIntent stopTimeoutIntent = null;
    private long stationarySince = 0;
    private Location stationaryLocation = null;

    // Date used to stop tracking in XX minutes.
    private Date stopAfterDate;

    /** Current-position request issued when the location provider changes */
    private SingleLocationRequest currentRequest;

    /**
     * changePaceWithTask cancels any request still pending here before issuing a new one, so at
     * most one motion-change request from this service is outstanding; stopRequest is cancelled
     * there too when it is set.
     */
    private SingleLocationRequest motionRequest;
    private SingleLocationRequest stopRequest;

    /** handler for scheduled runnables */
    private Handler handler = null;

    private Boolean destroyed = false;

    /**
     * Binding isn't supported; the service is driven by start intents and by events posted to
     * EventBus.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the startup check; if that check fails, stopSelf leads to onDestroy, which
        // clears it again.
        instance = this;

        // The system passes a null intent when it recreates a START_STICKY service; a substitute
        // intent carrying one boolean extra is built so getInstance still receives an intent.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decryptString(Constants.decryptStringAlt("")), true);
        }
        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        Context context = getApplicationContext();
        // Debuggable builds skip the key check. Otherwise a failed check silences logging, posts
        // StartedEvent(false) and stops the service without asking to be restarted.
        if (!isAppDebuggable(context)) {
            if (!isLicenseValid(context)) {
                TSLog.setLogLevel(0);
                EventBus.getDefault().post(new StartedEvent(false));
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        TSLog.logger.info(TSLog.header(Constants.decryptString(Constants.decryptStringAlt(""))));

        startIntent = intent;
        notificationId = startId;

        EventBus eventBus = EventBus.getDefault();
        // onStartCommand runs on every start command, and EventBus rejects registering the same
        // subscriber twice, so registration is checked and done under the bus lock.
        synchronized(eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        // Going to the foreground happens before tracking starts, so the notification is up even
        // while the Play Services client is still connecting.
        if (Settings.getForegroundService()) {
            startForegroundNotification();
        }
        // Wait for Google Play Services to start tracking
        GoogleApiClient googleApiClient = geolocation.getGoogleApiClient();

        // If the client is connected, tracking starts now; if it is still connecting,
        // onGooglePlayServicesConnected starts it later. In any other state, nothing here starts
        // tracking.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decryptString(Constants.decryptStringAlt(""))));
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // null-intent case handled at the top.
        if (Settings.getStopOnTerminate()) {
            return START_NOT_STICKY;
        } else {
            return START_STICKY;
        }
    }

    /**
     * POSTING runs the handler on the thread that posted the connection event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt(""))));
        startTracking();
    }
    /**
     * started must be true before changePace, because changePaceWithTask returns early otherwise.
     * motionState is reset to null so the first pace change starts from an unknown state.
     */
    private void startTracking() {
        Settings.setEnabled(true);
        enabled = true;
        started = true;
        motionState = null;

        geolocation.getGeofenceManager().start();

        // We will start listening to ActivityDetection events and decide whether or not to turn motion-detection on.
        geolocation.requestActivityUpdates();
        // Invoke our state machine.
        changePace(Settings.getIsMoving());

        // Schedule the stop-after-elapsed-minutes date, then announce that tracking has started.
        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterElapsedMinutes > 0) {
            // The 60L makes the multiplication long, so large minute counts don't overflow int;
            // for example, 30 minutes adds 30 × 60 × 1000 = 1,800,000 ms to now. A value of 0 or
            // less leaves stopAfterDate unchanged.
            stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60L * 1000));
        }
        EventBus.getDefault().post(new StartedEvent(true));
    }

    /**
     * foregroundActive records whether this service put itself in the foreground, which
     * onConfigChange compares with the setting.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.logger.info(TSLog.ok(Constants.decryptString(Constants.decryptStringAlt(""))));
        foregroundActive = true;

        Notification notification = buildNotification();
        startForeground(notificationId, notification);
    }
    /**
     * stopForeground(true) also removes the notification that startForeground showed.
     */
    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.decryptStringAlt(""))));

        foregroundActive = false;
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses an
        // existing matching PendingIntent and replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setPriority(Settings.getNotificationPriority());

        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the application label, which is also used as the
        // channel name on Android 8 and later.
        if (title.isEmpty()) {
            title = pm.getApplicationLabel(appInfo).toString();
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getSmallIconResource());

        String largeIcon = Settings.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            // getIdentifier is called with a null type, so the configured name must include the
            // resource type, for example "drawable/large"; if the bitmap comes back null, only a
            // warning is logged and no large icon is set.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier(largeIcon, null, context.getPackageName()));

            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            } else {
                TSLog.logger.warn(Constants.decryptString(Constants.decryptStringAlt("")) + largeIcon);
            }
        }

        // Notification accent colour is supported from Lollipop on; an empty colour string leaves
        // the default.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(contentIntent);

        // Builds the notification with build() from Jelly Bean on and getNotification() on older
        // versions.
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? builder.build() : builder.getNotification();

        // Android 8 rejects a notification without a channel; this builder can't set one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists doesn't add a second one, so calling this
            // on every rebuild is harmless. recoverBuilder then copies the finished notification
            // into a platform builder so the channel id can be set.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
            notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
        }

        // Marks the notification as belonging to a foreground service, ongoing, and not removable
        // by a clear-all.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Determine the correct R.drawable resource for the Notification "small-icon"
     * @return id R.drawable.your_icon
     */
    private int getSmallIconResource() {
        // Resolves the configured small-icon name the same way as the large icon; for example,
        // "drawable/ic_stat" gives that drawable's id.
        Context context = getApplicationContext();
        String smallIcon = Settings.getNotificationSmallIcon();
        int id = 0;

        if (!smallIcon.isEmpty()) {
            id = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }

        // getIdentifier returns 0 for a name it can't resolve, so an empty or unknown name falls
        // back to the application's own icon.
        if (id <= 0) {
            id = context.getApplicationInfo().icon;
        }

        return id;
    }

    /**
     * Arms a one-shot alarm that fires stopTimeout minutes after the device was first seen not
     * moving; onActivityRecognitionResult calls this only while moving, with a positive timeout
     * and no timer running.
     */
    private void scheduleStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt(""))));
        // Cancel previous if it exists.
        cancelStopTimeout();

        // cancelStopTimeout has just cleared stationaryLocation, so without a last good location
        // it stays null and onLocationResult ignores results until a later timer sets it.
        Location lastGoodLocation = geolocation.getLocationManager().getLastGoodLocation();
        if (lastGoodLocation != null) {
            stationaryLocation = lastGoodLocation;
        }

        // Start the timer.
        BackgroundGeolocation.debugTone(34);
        // A nonzero stationarySince tells onActivityRecognitionResult that a timer is running and
        // lets it compute the elapsed minutes.
        stationarySince = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stationarySince);
        // For example, a stop timeout of 5 with stationarySince at 10:00 sets the alarm for 10:05.
        calendar.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent stopTimeoutIntent = new Intent(this, LocationService.class);
        stopTimeoutIntent.setAction(Constants.decryptString(Constants.decryptStringAlt("")));

        // Request code 3 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of this kind,
        // so only the newest alarm target stays valid.
        this.stopTimeoutIntent = PendingIntent.getService(this, 3, stopTimeoutIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));

        // Set the alarm to fire once the configured stop-timeout has elapsed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle lets the alarm fire during Doze on Android 6 and later; on
            // KitKat and later, plain set is inexact, hence setExact.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), this.stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), this.stopTimeoutIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), this.stopTimeoutIntent);
        }
    }


    /**
     * Cancels the stop-timeout alarm only when a timer was started and its PendingIntent is still
     * held. In every case it clears the reference location and resets stationarySince to 0, so the
     * next non-trigger activity can arm a fresh timer.
     */
    private void cancelStopTimeout() {
        // Cancel any previously-started timer.
        if (stationarySince > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));
            alarmMgr.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");
            // The debug tone plays only when a running timer is aborted while the device is still
            // treated as moving.
            if (isMoving()) {
                BackgroundGeolocation.debugTone(33);
            }
        }

        stationaryLocation = null;
        stationarySince = 0;
    }

    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decryptString(Constants.decryptStringAlt("")));
        // Request code 2 with the same action yields a PendingIntent that matches on every call,
        // which is what lets cancelHeartbeat cancel the alarm that startHeartbeat set.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.decryptStringAlt(""))));
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));
        // Cancelling an alarm that was never set has no effect, so this is called freely before
        // setting and on every switch to moving.
        alarmMgr.cancel(getHeartbeatIntent());
    }

    private void startHeartbeat(Integer seconds) {
        // The configured interval, not the argument, decides whether a heartbeat runs at all; with
        // 0 or less, no alarm is set and any existing one is left alone.
        if (Settings.getHeartbeatInterval() <= 0) { return; }

        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(Constants.decryptString(Constants.decryptStringAlt("")) + seconds + Constants.decryptString(Constants.decryptStringAlt(""))));

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // For example, 60 seconds makes the first alarm due one minute from now and then repeat
        // every 60,000 ms; on KitKat and later, the system treats repeating alarms as inexact.
        cal.add(Calendar.SECOND, seconds);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (seconds * 1000), getHeartbeatIntent());
    }


    /**
     * Location configuration change event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Check if foreground-service notification has changed and restart foreground-service if needed.
        if (Settings.changed(Constants.decryptString(Constants.decryptStringAlt("")))) {
            // Starts or stops the foreground notification only when the setting and
            // foregroundActive disagree, so repeated events with an unchanged value do nothing.
            boolean enableForeground = Settings.getForegroundService();
            if (enableForeground && !foregroundActive) {
                startForegroundNotification();
            } else if (!enableForeground && foregroundActive) {
                stopForegroundNotification();
            }
        }

        // Check if any notification properties have changed and rebuild foreground notification if needed.
        if (Settings.getForegroundService() && (
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))) ||
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))) ||
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))) ||
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))) ||
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))) ||
                Settings.changed(Constants.decryptString(Constants.decryptStringAlt(""))))) {
            // Posting with the same id as the foreground notification replaces it in place with
            // the rebuilt one.
            NotificationManager nm = (NotificationManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));
            Notification notification = buildNotification();
            nm.notify(notificationId, notification);
        }

        // Check if heartbeatInterval changed and restart timer if needed.
        if (Settings.changed(Constants.decryptString(Constants.decryptStringAlt("")))) {
            // Only a stationary device runs a heartbeat. While moving, the new interval is picked
            // up when changePace(false) calls startHeartbeat.
            if (!Settings.getIsMoving()) {
                int heartbeatInterval = Settings.getHeartbeatInterval();
                if (heartbeatInterval > 0) {
                    startHeartbeat(heartbeatInterval);
                }
            }
        }
        if (Settings.changed(Constants.decryptString(Constants.decryptStringAlt("")))) {
            // The deadline is recomputed from now rather than from when tracking started; a value
            // of 0 or less keeps whatever deadline was already set.
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60L * 1000));
            }
        }
    }

    /**
     * Receives stop-timeout event.
     * Cancels the stop-timeout alarm and switches to the stationary state.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Clears the stop-timeout state directly instead of through cancelStopTimeout, so no debug
        // tone plays; stationarySince returns to 0 for the next cycle.
        TSLog.logger.debug(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt(""))));
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.decryptStringAlt("")));
        if (stopTimeoutIntent != null) {
            alarmMgr.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stationarySince = 0;
        stationaryLocation = null;
        // Turn off tracking?
        if (Settings.getStopOnStationary()) {
            // Latched here and read by MotionChangeCallback.success, which stops the service once
            // the stationary position has been obtained.
            stopOnStationary = true;
        }
        // Forces the stationary state whatever the last detected activity was.
        changePace(false);
    }

    private void stopSelfNow() {
        stopSelf();
    }

    private void noop() {
    }

    /**
     * Convenience method for determining actual state of motion
     * @return boolean
     */
    private boolean isMoving() {
        // An unknown motion state (null) counts as not moving.
        return (motionState != null) ? motionState : false;
    }

    /**
     * Headless events
     */

    private void onHeadlessBoot(Bundle bundle) {
        TSLog.logger.info(TSLog.header(Constants.decryptString(Constants.decryptStringAlt(""))));

        noop();

        // Activity updates are requested again so recognition results resume reaching this
        // service.
        geolocation.requestActivityUpdates();
        if (Settings.getIsMoving()) {
        }


    }

    private void onHeadlessStop(Bundle bundle) {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.decryptStringAlt(""))));
        // Persists the stationary state before stopping, so a later start reads the device as not
        // moving.
        Settings.setIsMoving(false);
        stopSelf();
    }

    private void onHeadlessEvent(Bundle bundle) {
        // Bundle.getBoolean returns false for a missing key, so a bundle without the flag is
        // handled as a stop event below.
        Boolean isHeartbeatEvent = bundle.getBoolean(Constants.decryptString(Constants.decryptStringAlt("")));
        Bundle headlessEvent = new Bundle();
        headlessEvent.putString(Constants.decryptString(Constants.decryptStringAlt("")), Constants.decryptString(Constants.decryptStringAlt("")));
        headlessEvent.putBoolean(Constants.decryptString(Constants.decryptStringAlt("")), isHeartbeatEvent);
        headlessEvent.putBoolean(Constants.decryptString(Constants.decryptStringAlt("")), true);
        // Posts a new bundle, not the received one, to EventBus; the flag values come from the
        // received bundle.
        EventBus.getDefault().post(headlessEvent);

        if (!isHeartbeatEvent) { // <-- is it a stop event?
            TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.decryptStringAlt("")) + bundle));
            onHeadlessStop(bundle);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decryptString(Constants.decryptStringAlt("")) + bundle));
        }
    }

    /**
     * Location-provider change event receiver
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Only the enabling of a provider matters here. Any earlier current-position request is
        // cancelled first, so just one is outstanding.
        if (event.isLocationEnabled()) {
            TSLocationManager locationManager = geolocation.getLocationManager();

            if (currentRequest != null) {
                locationManager.cancelRequest(currentRequest);
            }

            currentRequest = locationManager.getCurrentPosition(3);

            // motionState is null before the first pace change and after a failed motion request,
            // so that state is retried with the persisted moving flag.
            if (motionState == null) {
                changePace(Settings.getIsMoving());
            }
        }
    }




    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult event) {
        // Copied to a local because this handler runs on an ASYNC thread while other handlers may
        // clear the field; without a reference location there is nothing to compare.
        Location stationaryLocation = this.stationaryLocation;
        if (stationaryLocation == null) { return; }
        // Get current-position.
        Location location = event.getLastLocation();

        // Both accuracies are subtracted, so only clear movement counts. For example, 120 m apart
        // with accuracies of 20 m and 30 m gives 70 m, which cancels the timer if the stationary
        // radius is 50 m.
        float distance = location.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy() - location.getAccuracy();
        TSLog.logger.info(TSLog.info(Constants.decryptString(Constants.decryptStringAlt("")) + distance));

        if (distance > Settings.getStationaryRadius()) {
            cancelStopTimeout();
        }
    }

    /**
     * ActivityRecognition event receiver
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult event) {
        // Results are ignored while Settings.isValid reports false for this context.
        if (!Settings.isValid(getApplicationContext())) { return; }
        // Filter for ACCURATE activity
        DetectedActivity activity = event.getMostProbableActivity();
        String activityName = JsonUtils.keyForCode(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.logger.debug(activityName + Constants.decryptString(Constants.decryptStringAlt("")) + confidence + Constants.decryptString(Constants.decryptStringAlt("")));

        // Check if we've exceeded our stopAfterElapsedMinutes
        if (stopAfterDate != null) {
            // The result's own timestamp is compared with the deadline; once past it, the deadline
            // is cleared and the service stops without further processing.
            Date activityDate = new Date(event.getTime());
            if (activityDate.after(stopAfterDate)) {
                TSLog.logger.debug(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt(""))));
                stopAfterDate = null;
                stopSelf();
                return;
            }
        }

        // Stops the service when the main activity isn't active and the stop-on-terminate setting
        // is on.
        if (!geolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean wasMoving = isMoving();
        // A trigger activity while not moving is a start candidate; a non-trigger activity while
        // moving is a stop candidate.
        boolean shouldStartMoving = !wasMoving && Settings.getTriggerActivities().contains(activity.getType());
        boolean shouldStopMoving = wasMoving && !Settings.getTriggerActivities().contains(activity.getType());
        boolean shouldChangePace = false;

        // With stop detection disabled, a non-trigger activity while moving is ignored entirely,
        // so the device stays in moving mode until changePace is called some other way.
        if (Settings.getDisableStopDetection() && wasMoving && !Settings.getTriggerActivities().contains(activity.getType())) {
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        // ActivityRecognition detected device has stopped moving but we've not yet engaged stopTimout timer.  Starting stopTimeout timer.
        if (shouldStopMoving && stopTimeout > 0 && stationarySince == 0) {
            // First sign of stopping: the timer is armed and the method returns, leaving the
            // switch to stationary to the alarm or to a later result.
            TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt("")) + stopTimeout + Constants.decryptString(Constants.decryptStringAlt(""))));
            scheduleStopTimeout();
            return;
        }
        // Already moving and activity not one of configured activities.
        else if (!Settings.getTriggerActivities().contains(activity.getType()) && stationarySince > 0) {
            // Are we STILL "moving"?
            long now = System.currentTimeMillis();
            // For example, with stationarySince at 10:00 and now at 10:07:30, elapsed is 450,000
            // ms, which is 7 whole minutes; a stop timeout of 5 then switches to stationary, while
            // 4:59 gives 4 and waits.
            long elapsedMillis = now - stationarySince;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

            TSLog.logger.debug(TSLog.info(
                Constants.decryptString(Constants.decryptStringAlt("")) +
                stopTimeout +
                Constants.decryptString(Constants.decryptStringAlt("")) +
                elapsedMinutes
            ));

            if (elapsedMinutes >= stopTimeout) {
                cancelStopTimeout();
                changePace(false);
            }
            // Returns whether or not the pace changed, so a non-trigger activity with a timer
            // running never reaches the confidence check below.
            return;
        } else {
            // Reached by a trigger activity, or by a non-trigger activity with no timer and no
            // stop to schedule; a running timer is aborted here.
            cancelStopTimeout();
        }

        if (shouldStartMoving || shouldStopMoving || shouldChangePace) {
            // Without every activity-recognition sensor, a trigger activity other than ON_FOOT
            // gets confidence 100, so the minimum-confidence filter below can't block the
            // transition.
            if (!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && Settings.getTriggerActivities().contains(activity.getType()) && activity.getType() != DetectedActivity.ON_FOOT) {
                TSLog.logger.info(TSLog.warn(Constants.decryptString(Constants.decryptStringAlt(""))));
                if (Settings.getDebug()) {
                    BackgroundGeolocation.debugTone(25);
                }
                confidence = 100;
            }

            // Only allow transitions above configurable confidence level.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                // The new state is whether the activity is in the trigger set, which matches
                // shouldStartMoving or shouldStopMoving.
                changePace(Settings.getTriggerActivities().contains(activity.getType()));
            }
        }
    }



    /**
     * Pace change with no task to report back to.
     */
    private void changePace(Boolean isMoving) {
        changePaceWithTask(isMoving, null);
    }

    /**
     * Toggles the device between "moving" and "stopped" modes.
     * <p>
     *  - cancels pending motion requests and stops location updates
     *  - cancels the stop-timeout and starts/stops the heartbeat
     *  - requests a motion-change position
     * @param isMoving boolean
     * @param task PendingTask
     */
    private void changePaceWithTask(Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Ignored before startTracking has run, or while Settings.isValid reports false.
        if (!started || !Settings.isValid(getApplicationContext())) { return; }

        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.decryptStringAlt("")) + motionState + Constants.decryptString(Constants.decryptStringAlt("")) + isMoving));

        TSLocationManager locationManager = geolocation.getLocationManager();

        // Pending position requests, location updates and the stop timer from the previous state
        // are all cleared before entering the new one.
        if (motionRequest != null) {
            locationManager.cancelRequest(motionRequest);
        }

        if (stopRequest != null) {
            locationManager.cancelRequest(stopRequest);
        }

        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        // If we're moving now, stop heatbeat timer.  If stopped, start heartbeat.
        if (isMoving) {
            // Moving mode doesn't need a heartbeat, so its alarm is cancelled; stationary mode
            // starts it with the configured interval.
            cancelHeartbeat();
        } else {
            // If we're stopping, start heartbeat for configured #heartbeatInterval
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        // Set before the position request; MotionChangeCallback.error resets it to null so a later
        // provider change retries.
        motionState = isMoving;

        Settings.setIsMoving(isMoving);

        // The callback carries the task, so both service-driven and task-driven changes report the
        // outcome of the same request.
        motionRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // ASYNC runs this off the posting thread; the task supplies both the desired state and the
        // callback to report through.
        changePaceWithTask(task.isMoving(), task);
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decryptString(Constants.decryptStringAlt(""))));
        // Both alarms are cancelled, but the service itself keeps running.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decryptString(Constants.decryptStringAlt(""))));
        }

        if (handler != null) {
            // Drops every queued runnable and message before the service's resources are released.
            handler.removeCallbacksAndMessages(null);
        }

        releaseResources();

        super.onDestroy();
    }

    private void releaseResources() {
        // Cleared first, so isRunning reports false while the rest of the teardown runs.
        instance = null;
        destroyed = true;

        EventBus eventBus = EventBus.getDefault();
        synchronized(eventBus) {
            // Unregistered under the bus lock, matching the registration in onStartCommand.
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }
        // The adapter is told about the service's destruction before the reference is dropped; the
        // alarm cancels after this don't use it.
        geolocation.onDestroyService();
        cancelStopTimeout();
        cancelHeartbeat();

        geolocation = null;
    }

    /**
     * Digests bytes built from the package name and two fixed strings, formats the digest as hex
     * with a width of two characters per digest byte, and compares the result with the manifest
     * key, ignoring case. BigInteger(1, ...) reads the bytes as a positive number, so no sign
     * appears; for example, a 20-byte digest gives width 40.
     */
    private boolean isLicenseValid(Context context) {
        String packageName = context.getPackageName();

        MessageDigest md;
        String licenseKey = getLicenseKey(context);

        try {
            md = MessageDigest.getInstance(Constants.decryptString(Constants.decryptStringAlt("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decryptString(Constants.decryptStringAlt("")), packageName);
            return false;
        }
        markVerified();
        try {
            byte[] licenseBytes = (packageName + Constants.decryptString(Constants.decryptStringAlt("")) + Constants.decryptString(Constants.decryptStringAlt(""))).getBytes(Constants.decryptString(Constants.decryptStringAlt("")));

            byte[] computedKeyBytes = md.digest(licenseBytes);
            // Convert to HEX
            String computedLicenseKey = String.format(Constants.decryptString(Constants.decryptStringAlt("")) + (computedKeyBytes.length * 2) + Constants.decryptString(Constants.decryptStringAlt("")), new BigInteger(1, computedKeyBytes));
            // A null key from getLicenseKey makes equalsIgnoreCase return false, so a missing key
            // ends in the failure event below.
            if (computedLicenseKey.equalsIgnoreCase(licenseKey)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decryptString(Constants.decryptStringAlt(""))));
        }
        // Both a mismatch and an encoding failure end here, posting one settings-failure event
        // with the package name.
        postSettingsFailure(Constants.decryptString(Constants.decryptStringAlt("")), packageName);
        return false;
    }

    private boolean verified = false;
    private void markVerified() {
        this.verified = true;
    }

    private String getLicenseKey(Context context) {
        try {
            // The key is read from the application's manifest meta-data; a missing meta-data
            // bundle or a missing entry both post a failure and return null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            String key = (bundle != null) ? bundle.getString(Constants.decryptString(Constants.decryptStringAlt(""))) : null;
            if (key == null) {
                postSettingsFailure(Constants.decryptString(Constants.decryptStringAlt("")), Constants.decryptString(Constants.decryptStringAlt("")));
                return null;
            } else {
                return key;
            }
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decryptString(Constants.decryptStringAlt("")), Constants.decryptString(Constants.decryptStringAlt("")) + context.getPackageName());

            return null;
        }
    }

    private static void postSettingsFailure(String message, String packageName) {
        // Posts the message and package name to EventBus, for whichever subscribers listen for
        // SettingsFailureEvent.
        EventBus.getDefault().post(new SettingsFailureEvent(message, packageName));
    }

    private boolean isAppDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            try {
                // Reads a static int flag constant of ApplicationInfo by reflection and tests it
                // against the app's flags; for a static field, the object passed to getInt is
                // ignored.
                final Field DebuggableField = ApplicationInfo.class.getDeclaredField(Constants.decryptString(Constants.decryptStringAlt("")));
                final int DebuggableFlag = DebuggableField.getInt(DebuggableField);
                final boolean isDebuggable = (0 != (appInfo.flags & DebuggableFlag));

                return isDebuggable;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Every failure path counts as not debuggable, so the startup key check runs in those
        // cases.
        return false;
    }

    /**
     * Reports the motion-change position to the task's callback, when there is one. If
     * stop-on-stationary was latched and the persisted state is stationary, it disables tracking
     * and stops the service.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object location) {
            if (task != null) { task.getCallback().success(location); }

            if (stopOnStationary && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.decryptStringAlt(""))));
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopSelf();
            }
        }

        @Override
        public void error(Object error) {
            // Resetting to null makes onLocationProviderChange retry the pace change the next time
            // a provider is enabled.
            motionState = null;
            if (task != null) { task.getCallback().error(error); }
        }
    }

    /**
     * Forwards success and error to the task's callback, when there is one, without touching
     * service state.
     */
    private class PaceChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public PaceChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object o) {
            if (task != null) { task.getCallback().success(o); }
        }

        @Override
        public void error(Object o) {
            if (task != null) { task.getCallback().error(o); }
        }
    }

}
