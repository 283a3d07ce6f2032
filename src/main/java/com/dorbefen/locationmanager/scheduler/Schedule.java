/*
 * Parses a schedule string into a start and end Calendar plus either a set of weekday numbers or a
 * fixed calendar date, then answers whether a given moment falls inside that schedule. The
 * constructor does all the parsing. For weekly schedules, isScheduled and updateDates move the
 * stored times of day onto the queried day before comparing. Dated schedules keep their parsed
 * dates unchanged. The two Calendar fields are mutated in place by updateDates, so each call
 * shifts what isExpired and toString later see.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Schedule {
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
    /**
     * Used to tell a fixed-date entry apart from a day range, since both pass the first separator
     * check in parseSchedule.
     */
    private static Pattern datePattern = Pattern.compile(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

    public Calendar startTime;
    public Calendar endTime;
    /**
     * Entries are compared directly with Calendar.DAY_OF_WEEK values, so they must use that
     * numbering.
     */
    private List<Integer> days = new ArrayList<>();
    /**
     * Set only when the days part matched datePattern; it turns updateDates into a no-op and makes
     * isScheduled skip the weekday check.
     */
    private boolean dated = false;

    public Schedule(String str) {

        parseSchedule(str);
    }

    /**
     * Returns true when now precedes endTime and, for weekly schedules, when now's weekday is
     * listed; the start time is not compared here.
     */
    public boolean isScheduled(Calendar now) {
        if (!dated) {
            // Move start/stop times onto the given day
            updateDates(now);
            if (!containsDay(now.get(Calendar.DAY_OF_WEEK))) {
                return false;
            }
        }
        return now.before(endTime);
    }

    public boolean isDated() {
        return dated;
    }

    public boolean isExpired() {
        // For weekly schedules endTime holds whichever day parsing or the last updateDates call
        // put there.
        Calendar now = Calendar.getInstance(Locale.US);
        return now.after(endTime);
    }

    /**
     * Set start/stop TIME-ofDay to the given day's Date
     */
    public void updateDates(Calendar now) {
        if (dated) { return; }
        startTime.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, now.get(Calendar.YEAR));

        endTime.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
        // An overnight span such as 22:00 to 06:00 would otherwise end before it starts; the end
        // is pushed to the next day, for example to 06:00 tomorrow.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parseSchedule(String str) {
        // Expects at least two parts, a days part and a time-range part; fewer throws
        // ArrayIndexOutOfBoundsException, and non-numeric pieces below throw
        // NumberFormatException.
        String[] parts = str.split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

        // Both calendars start at the current moment, so weekly schedules sit on today until
        // updateDates moves them.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        String daysPart = parts[0];
        // Date event or day range
        if (daysPart.contains(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")))) {
            if (datePattern.matcher(daysPart).matches()) {
                dated = true;

                String[] dateParts = daysPart.split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

                startTime.set(Calendar.YEAR, Integer.parseInt(dateParts[0]));
                // Calendar.MONTH is zero-based, so a parsed month of 3 becomes 2.
                startTime.set(Calendar.MONTH, Integer.parseInt(dateParts[1]) - 1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateParts[2]));

                // Handle end-date
                if (datePattern.matcher(parts[1]).matches()) {
                    String[] endDateParts = parts[1].split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
                    endTime.set(Calendar.YEAR, Integer.parseInt(endDateParts[0]));
                    endTime.set(Calendar.MONTH, Integer.parseInt(endDateParts[1]) - 1);
                    endTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateParts[2]));

                    // The fourth piece of each date holds its time of day; joining them rebuilds
                    // parts[1] so the time parsing below handles dated and weekly forms alike.
                    parts[1] = dateParts[3] + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + endDateParts[3];

                } else {
                    // No end-date.  End-date is the same day as start-date
                    endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                    endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                // Day-range
                String[] daysParts = daysPart.split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
                // Inclusive range: 2 and 6 add 2, 3, 4, 5 and 6; a first value above the last adds
                // nothing.
                Integer first = Integer.parseInt(daysParts[0]);
                Integer last = Integer.parseInt(daysParts[1]);
                for (int day = first ; day <= last; day++) {
                    days.add(day);
                }
            }
        } else {
            // days-list.
            String[] daysParts = daysPart.split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
            for (int i=0; i<daysParts.length; i++) {
                int day = Integer.parseInt(daysParts[i]);
                days.add(day);
            }
        }

        // Handle startTime
        String timePart = parts[1];
        // Splits the range into start and end, and each of those into hour and minute.
        String[] paramTimeParts = timePart.split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));
        String[] startTimeParts = paramTimeParts[0].split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeParts[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeParts[1]));
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // Handle endTime
        String[] endTimeParts = paramTimeParts[1].split(ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")));

        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeParts[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endTimeParts[1]));
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);

        // Only dated schedules are adjusted here; weekly ones get the same overnight shift in
        // updateDates.
        if (dated && endTime.before(startTime)) {
            // add 1 day to endTime.
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        return ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + dateFormatter.format(startTime.getTime()) + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + dateFormatter.format(endTime.getTime()) + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt("")) + this.days + ScheduleEvent.decryptString(ScheduleEvent.decryptStringAlt(""));
    }
}
