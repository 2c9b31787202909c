/*
 * Keeps an in-memory copy of the epg_programme_notification table, ordered by start, and edits the
 * table and the list together. Adding a reminder inserts a row and reloads the list. Removing one,
 * taking a due one and pruning expired ones delete rows by id or by stop time. Within this class,
 * only reloadReminders fills the list, and it runs after an insert and from removeExpired.
 */
package com.valsano.perfectplayer.epg;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.model.ChannelItem;

import java.util.ArrayList;

public class ReminderScheduler {
    private static final String LOG_TAG = "h";
    // Reminders loaded from the epg_programme_notification table, ordered by start

    private static ArrayList<ProgrammeReminder> reminders = new ArrayList<ProgrammeReminder>();
    
    
    /**
     * Looks only at the earliest reminder. Once its start has passed, the reminder is deleted from
     * both table and list whether or not it is returned. It is returned only if its stop is still
     * ahead; otherwise it is dropped and null is returned.
     */
    public static ProgrammeReminder takeDueReminder(long now) {
        if (reminders.size() > 0) {
            ProgrammeReminder first = reminders.get(0);
            if (first.start < now) {
                MainActivity.database.database.delete("epg_programme_notification", "id=" + first.id, null);
                reminders.remove(0);
                if (first.stop > now)
                    return first;
            }
        }
        return null;
    }

    
    /**
     * remove=true deletes every stored reminder equal to the one built from the programme and
     * channel, with uniqueKey as channelName and name as channelUrl. The loop walks backwards so
     * that removals do not shift unvisited indexes. remove=false inserts a row and then reloads,
     * so the new entry gets its database id and its place in start order.
     */
    public static void toggleReminder(EpgProgramme programme, ChannelItem ch, boolean remove) {
        if (programme == null || ch == null)
            return; // just in case
        if (remove) {
            ProgrammeReminder current = new ProgrammeReminder();
            current.start = programme.start;
            current.stop = programme.stop;
            current.title = programme.title;
            current.channelName = ch.uniqueKey;
            current.channelUrl = ch.name;
            for (int i = reminders.size()-1;i>=0;i--) {
                if (current.equals(reminders.get(i))) {
                    MainActivity.database.database.delete("epg_programme_notification", "id=" + reminders.get(i).id, null);
                    reminders.remove(i);
                }
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("start", programme.start);
            cv.put("stop", programme.stop);
            cv.put("title", programme.title);
            cv.put("channel_name", ch.uniqueKey);
            cv.put("channel_url", ch.name);
            MainActivity.database.database.insert("epg_programme_notification", null, cv);
            reloadReminders();
        }
    }
    
    
    public static boolean hasReminders() {
        return reminders.size() > 0;
    }
    
    
    /**
     * Matching goes through ProgrammeReminder.equals, so the probe's missing id and its stop time
     * play no part.
     */
    public static boolean isReminderSet(EpgProgramme programme, ChannelItem ch) {
        if (programme == null || ch == null) {
            return false;
        } else {
            ProgrammeReminder current = new ProgrammeReminder();
            current.start = programme.start;
            current.stop = programme.stop;
            current.title = programme.title;
            current.channelName = ch.uniqueKey;
            current.channelUrl = ch.name;
            return reminders.contains(current);
        }
    }
    
    
    public static void removeExpired() {
        MainActivity.database.database.delete("epg_programme_notification", "stop<" + System.currentTimeMillis(), null);
        reloadReminders();
    }
    
    
    /**
     * The ORDER BY start keeps the earliest reminder at index 0, which takeDueReminder relies on.
     * A row that fails to read is logged and left out.
     */
    private static void reloadReminders() {
        reminders.clear();
        Cursor c = MainActivity.database.database.rawQuery("SELECT epn.id, epn.start, epn.stop, epn.title, epn.channel_name, epn.channel_url " +
                                                    "FROM epg_programme_notification epn "+
                                                    "ORDER BY epn.start", null);
        if (c.moveToFirst()) {
            do {
                try {
                    ProgrammeReminder pr =  new ProgrammeReminder();
                    pr.id = c.getLong(0);
                    pr.start = c.getLong(1);
                    pr.stop = c.getLong(2);
                    pr.title = c.getString(3);
                    pr.channelName = c.getString(4);
                    pr.channelUrl = c.getString(5);
                    reminders.add(pr);
                } catch(Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } while(c.moveToNext());
        }
        c.close();
    }
}
