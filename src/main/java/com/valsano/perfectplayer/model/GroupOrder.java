/*
 * Keeps a user-chosen order of channel groups, taken from each channel's country field, in a
 * static list that every method shares and that persists to groupsOrder.txt. loadGroupOrder
 * rebuilds that list from the file and the current channels, then saves it. moveGroup and addGroup
 * edit the list, saveGroupOrder writes it, and sortByGroupOrder applies it to a list of group
 * names. Until a load or move fills it, saving and adding return false and sorting returns its
 * input.
 */
package com.valsano.perfectplayer.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class GroupOrder {
    private static final String TAG = ChannelOrder.class.getSimpleName();

    /**
     * Null or empty means no order is known; a failed or empty load leaves it that way.
     */
    private static ArrayList<String> groupNames = null;

    /**
     * Distinct non-empty country values, in order of first appearance.
     */
    private static ArrayList<String> collectGroups(ArrayList<ChannelItem> items) {
        ArrayList<String> names = new ArrayList<>();
        if (items != null) {
            for (ChannelItem channel : items) {
                String gr = channel.country;
                if (!TextUtils.isEmpty(gr) && !names.contains(gr)) {
                    names.add(gr);
                }
            }
        }
        return names;
    }

    public static boolean saveGroupOrder() {

        if (groupNames == null || groupNames.size() == 0) {
            return false;
        }

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("groupsOrder.txt", Context.MODE_PRIVATE), "UTF8"));
            pw.println("#version:1");
            for (String name: groupNames) {
                pw.println(name);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving 'groupsOrder.txt'");
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        return true;
    }

    public static boolean addGroup(String country) {
        // Only extends an order that is already loaded, appending the group last; duplicates are
        // refused.
        if (TextUtils.isEmpty(country) || groupNames == null || groupNames.size() == 0 ||
                groupNames.contains(country)) {
            return false;
        }
        groupNames.add(country);
        return true;
    }

    /**
     * With no order loaded, it first collects one from items. The group takes the destination's
     * index after its own removal: in A,B,C,D, moving A onto C gives B,C,A,D, while moving D onto
     * B gives A,D,B,C.
     */
    public static boolean moveGroup(ArrayList<ChannelItem> items, String country, String destCountry) {
        if (groupNames == null || groupNames.size() == 0) {
            groupNames = collectGroups(items);
        }
        int cVal = groupNames.indexOf(country);
        int dcVal = groupNames.indexOf(destCountry);
        if (cVal < 0 || dcVal < 0 || cVal == dcVal) {
            return false;
        }
        groupNames.add(dcVal, groupNames.remove(cVal));
        return true;
    }

    public static void loadGroupOrder(ArrayList<ChannelItem> items) {

        groupNames = null;


        if (items == null || items.size() == 0) {
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(MainActivity.appContext.openFileInput("groupsOrder.txt"), "UTF-8"));
            String line;
            int format = 0;
            // Each file line naming a current group takes it out of this list, so removed groups
            // and repeated lines are dropped.
            ArrayList<String> groupNames4order = collectGroups(items);
            if (groupNames4order.size() == 0) {
                return;
            }

            groupNames = new ArrayList<>(groupNames4order.size());
            while ((line = reader.readLine()) != null) {
                // first line is the version header
                if (format <= 0) {
                    // The header's content is never checked.
                    format = 1;
                    continue;
                }
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                int idx = groupNames4order.indexOf(line);
                if (idx >= 0) {
                    groupNames.add(line);
                    groupNames4order.remove(idx);
                }
            }
            // Groups missing from the file follow in first-appearance order, and saving drops
            // stale names from the file.
            groupNames.addAll(groupNames4order);
            reader.close();
            saveGroupOrder();

        } catch (FileNotFoundException e) {
            // The open fails before the list is created, so groupNames stays null.
            Log.w(TAG, "File 'groupsOrder.txt' not found");
        }  catch (IOException e) {
            groupNames = null;
            Log.e(TAG, "Error reading 'groupsOrder.txt'");
        }  finally {
            try {
                if (reader != null){
                    reader.close();
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Returns a new list with names in the stored order, then the rest in their given order, and
     * removes each ordered name from the passed list. Example: order B,A and input A,C,B give
     * B,A,C and leave C in the input.
     */
    public static ArrayList<String> sortByGroupOrder(ArrayList<String> countries) {
        if (groupNames == null || groupNames.size() == 0 || countries == null || countries.size() == 0) {
            return countries;
        }
        ArrayList<String> temp = new ArrayList<>(countries.size());
        for (String group : groupNames) {
            int idx = countries.indexOf(group);
            if (idx >= 0) {
                temp.add(group);
                countries.remove(idx);
            }
        }
        temp.addAll(countries);

        return temp;
    }

}
