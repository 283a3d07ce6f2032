/*
 * Runs a weekly tracking schedule. It loads schedule entries from Settings, finds the entry that
 * matches a given time, and sets a single AlarmManager alarm that starts ScheduleAlarmService with
 * a flag to turn tracking on or off. start loads and logs the schedules, marks the scheduler
 * enabled in Settings and calls scheduleNext. scheduleNext steps forward a day at a time until it
 * reaches a moment to act, then calls setAlarm. The cached schedules list and the
 * scheduler-enabled setting are shared state: reschedule empties the list and clears the flag so
 * that start reloads from Settings. Config changes arrive through EventBus, and onTerminate
 * unregisters and discards the singleton.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {

    /**
     * Shared singleton; onTerminate sets it back to null so the next getInstance builds a fresh,
     * re-registered manager.
     */
    private static TSScheduleManager instance;

    private SimpleDateFormat dateFormat;
    private List<Schedule> schedules = new ArrayList<Schedule>();
    /**
     * Set only while loadSchedules parses entries; start returns early when it sees this set.
     */
    private boolean loading = false;

    /**
     * Only the creation step is synchronized, in initInstance, which checks for null again before
     * it constructs.
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = initInstance();
        }
        return instance;

    }

    private synchronized static TSScheduleManager initInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {
        dateFormat = new SimpleDateFormat(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")), Locale.US);
        // Registration is required for onConfigChange to receive events; the isRegistered check
        // stops a second register call from throwing.
        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC runs this handler on a background thread, so reschedule is synchronized against start
     * and scheduleNext running on other threads.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")))) {
            this.reschedule(event.getContext());
        }
    }

    public synchronized void start(Context context) {
        if (loading) { return; }

        // An empty list means nothing is cached, so entries are read from Settings. A non-empty
        // list with the scheduler already enabled means it is already running, so it only logs a
        // warning.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
            return;
        }

        // Set before scheduleNext so that stop and reschedule can see the scheduler is active.
        Settings.setSchedulerEnabled(true);

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
        for (Schedule schedule : schedules) {
            msg.append(TSLog.boxRow(schedule.toString()));
        }
        msg.append(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        TSLog.logger.info(msg.toString());

        // The current time is the starting point; the enabled setting tells scheduleNext whether
        // tracking is on right now.
        scheduleNext(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }
    /**
     * Turns off scheduling and cancels current alarm
     */
    public void stop(Context context) {
        // Logs only when the scheduler was running, but always clears the flag and cancels the
        // alarm.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    public synchronized void reschedule(Context context) {
        // Emptied so that the nested start call reloads from Settings rather than keeping the
        // stale cached entries.
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
            cancelAlarm(context);
            // Reschedule
            Settings.setSchedulerEnabled(false);
            // The flag was cleared just before, so start does not take its "already running" early
            // return.
            this.start(context);
        }
    }

    /**
     * Chooses the next on/off alarm from now and the current tracking state. The list is sorted by
     * startTime, so the earliest-starting entry that accepts now wins.
     */
    public synchronized void scheduleNext(Context context, Calendar now, Boolean enabled) {
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        }

        // Measures how far the day-by-day recursion has moved past the real time. For example,
        // after seven skipped days, millis is about 604,800,000 and days is 7, which ends the
        // search with a warning and sets no alarm.
        long millis = now.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        long days = TimeUnit.MILLISECONDS.toDays(millis);

        if (days >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
            return;
        }
        int day =   now.get(Calendar.DAY_OF_WEEK); // SUN -> SAT => 1->7
        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + day
                + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));

        Schedule schedule = null;
        for (Schedule sched : schedules) {
            if (sched.isScheduled(now)) {
                schedule = sched;
                break;
            }
        }

        // With tracking off, an alarm at now turns it on. With tracking on, the alarm is set for
        // the end of the block to turn it off.
        if (schedule != null) {
            if (now.after(schedule.startTime) && now.before(schedule.endTime)) {
                if (!enabled) {
                    // Currently inside a scheduled block.  Start tracking now.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                    this.setAlarm(context, true, now);
                } else {
                    this.setAlarm(context, false, schedule.endTime);
                }
            } else if (now.before(schedule.startTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                    this.setAlarm(context, false, now);
                } else {
                    this.setAlarm(context, true, schedule.startTime);
                }
            } else if (now.after(schedule.endTime)) {
                if (enabled) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                    this.setAlarm(context, false, now);
                } else {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                    // Moves to 00:00 of the next day and searches again. Seconds and milliseconds
                    // are kept from now.
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    this.scheduleNext(context, now, enabled);
                }
            } else {
                // Reached when now is exactly equal to startTime or endTime; no alarm is set in
                // this case.
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
            }
        } else {
            // No schedule found for this day of the week... skip to the next one.
            if (enabled) {
                // Tracking is on but no block covers today, so an immediate alarm turns it off.
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                this.setAlarm(context, false, now);
            } else {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + day
                        + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
                now.add(Calendar.DAY_OF_YEAR, 1);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                this.scheduleNext(context, now, enabled);
            }
        }
    }

    private void cancelAlarm(Context context) {
        // Must match the service PendingIntent created in setAlarm for the cancel to take effect
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, new Intent(context, ScheduleAlarmService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        alarmManager.cancel(alarmIntent);
    }

    private void setAlarm(Context context, Boolean enabled, Calendar date) {
        // Uses the application context so the PendingIntent is not tied to the caller's context.
        Context ctx = context.getApplicationContext();
        Locale locale = Locale.getDefault();

        TSLog.logger.info(TSLog.calendar(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))
                + ((enabled) ? ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) : ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")))
                + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + dateFormat.format(date.getTime())
                + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        Intent intent = new Intent(ctx, ScheduleAlarmService.class);
        // The extra carries the desired tracking state to ScheduleAlarmService.
        intent.putExtra(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")), enabled);

        // Same component and request code 0 as cancelAlarm. FLAG_CANCEL_CURRENT replaces any
        // earlier pending intent, so at most one schedule alarm is outstanding.
        PendingIntent pending = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

        // From API 23, setExactAndAllowWhileIdle fires even in Doze. From API 19, plain set became
        // inexact, so setExact is used. Older versions use set, which is already exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
        }
    }


    /**
     * Appends to schedules without clearing it. Every caller here calls it only when the list is
     * empty. It returns false if Settings has no entries or if no entry survives parsing and the
     * expiry filter.
     */
    private boolean loadSchedules() {
        JSONArray schedule = Settings.getSchedule();
        if ((schedule == null) || (schedule.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))));
            return false;
        }
        loading = true;
        for (int i=0,len=schedule.length();i<len;i++) {
            try {
                Schedule sched = new Schedule(schedule.getString(i));
                // Undated entries are always kept; dated entries are kept only while they are not
                // expired.
                if (!sched.isDated() || !sched.isExpired()) {
                    schedules.add(sched);
                }
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, so the remaining entries still load.
                TSLog.logger.error(TSLog.error(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""))), e);
            }
        }
        // Ensure schedules are sorted by startTime in chronological order
        Collections.sort(schedules, new Comparator<Schedule>() {
            // Orders by startTime ascending; equal start times compare as 0, and Collections.sort
            // keeps them in their original order.
            public int compare(Schedule s1, Schedule s2) {
                if (s1.startTime.before(s2.startTime)) {
                    return -1;
                } else if (s1.startTime.after(s2.startTime)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        loading = false;
        return (!schedules.isEmpty());
    }

    /**
     * Stops the scheduler if configured to stop on terminate, and releases this instance.
     */
    public void onTerminate(Context context) {
        // Tracking is stopped on terminate only if Settings asks for it; unregistering and
        // dropping the singleton always happen.
        if (Settings.getStopOnTerminate()) {
            this.stop(context);
        }

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        instance = null;
    }
}
