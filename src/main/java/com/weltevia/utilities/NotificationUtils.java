/*
 * Builds and posts Android system notifications for chats, channel feeds, new contacts, data
 * pages, admin messages and app navigation, each opening HomeActivity through an APP_NAVIGATION
 * action whose PATH and ID extras name the target screen. Every trigger does nothing unless push
 * notifications are enabled in UserPreferences. Chat, group and channel notifications share one
 * notification id and accumulate their lines in NotificationPreferences, so each new message
 * replaces the previous notification with a combined one. On API 26 and above each builder first
 * registers the same channel, and after posting each trigger asks NotificationToneUtil for a
 * chime.
 */
package com.weltevia.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.JsonElement;
import com.weltevia.R;
import com.weltevia.activities.HomeActivity;
import com.weltevia.preferences.GroupNotificationPreferences;
import com.weltevia.preferences.NotificationPreferences;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.storage.models.messages.Conversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to display the proper notifications to the user
 */

public class NotificationUtils {

    /**
     * Single id shared by all P2P, group and channel notifications; it is also their PendingIntent
     * request code, so a newer message notification replaces the older one and its intent.
     */
    public static final int SS_MSG_NOTIF_ID = 6984;
    public static final int NEW_CONTACT = 1;
    /**
     * Used both as notification id and request code for data-page and admin-message notifications,
     * so only the latest of each kind is shown.
     */
    public static final int DATA_PAGE = 963;
    public static final int APP_UPDATE = 965;
    public static final int P2P_CHAT = 966;
    public static final int GROUP_CHAT = 967;
    public static final int CHANNEL_FEED = 968;

    /**
     * Removes one posted notification by its id, e.g. SS_MSG_NOTIF_ID for the combined message
     * notification.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }

    public static void clearAllNotifications(Context ctx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancelAll();
    }


    /**
     * Shared by the chat, group and channel triggers. pref.add stores msg under key and returns
     * the whole running collection, so lines from several conversations build up in one
     * notification.
     */
    private static void displayMessageNotification(Context context, Intent intent, String msg, String key) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationPreferences pref = new NotificationPreferences(context);

        // add the message entry into our running collection.
        Set<Map.Entry<String, JsonElement>> entries = pref.add(key, msg).entrySet();
        // Copied to a list so the first lines can be read by index below.
        List<Map.Entry<String, JsonElement>> entryList = new ArrayList<>(entries);

        String notifMsg = "";
        Iterator<Map.Entry<String, JsonElement>> iterator = entries.iterator();
        if (iterator.hasNext()) {
            JsonElement jEle = iterator.next().getValue();
            if (!jEle.isJsonNull()) {
                notifMsg += jEle.getAsString();
            }
        }


        NotificationCompat.Builder mBuilder;
        // create the notification.
        if (Build.VERSION.SDK_INT >= 26) {
            // Every builder in this class uses this one channel id; creating a channel whose id
            // already exists does not add a second channel.
            String CHANNEL_ID = "kenko";// The id of the channel.
            CharSequence name = "kenko";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            nManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        // With more than one stored entry the ID extra is removed, so tapping the combined
        // notification opens the PATH screen without a specific conversation; with a single entry
        // the intent keeps its ID and opens that conversation.
        if (entryList.size() > 1) {
            intent.removeExtra("ID");
            // create an object of notification style object
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            // At most six lines are shown: with 9 stored entries iLim is 6 and only the first six,
            // in the collection's order, are added.
            int iLim = entryList.size() < 6 ? entryList.size() : 6;

            // add individual lines for the notification.
            String[] events = new String[iLim];

            for (int i = 0; i < iLim; i++) {
                JsonElement jEle = entryList.get(i).getValue();
                if (jEle != null) {
                    events[i] = jEle.getAsString();
                } else {
                    events[i] = "";
                }
            }

            // set the style of the notification.
            style.setBigContentTitle(context.getString(R.string.app_name));

            for (int i = 0; i < events.length; i++) {
                style.addLine(events[i]);
            }

            mBuilder.setStyle(style);
            // Only the combined inbox view is raised to maximum priority; a single-entry
            // notification keeps the default.
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The content text is always the newest message, even when the inbox style lists older
        // ones. FLAG_UPDATE_CURRENT makes the reused request code carry this intent's extras
        // instead of the earlier ones.
        mBuilder.setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(PendingIntent.getActivity(context, SS_MSG_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);

        // push the notification to the device.
        nManager.notify(SS_MSG_NOTIF_ID, mBuilder.build());

        // also play the notification chime.
        NotificationToneUtil.playNotificationTone(context);
    }

    /**
     * userId must be a decimal number, because it is parsed into the ID extra; it also forms the
     * preference key, e.g. P2P42, so each user's messages take one entry in the combined
     * collection.
     */
    public static void triggerNotification(Context context, String from, String msg, Integer id, String userId) {
        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", "P2P");
            intent.putExtra("ID", Integer.parseInt(userId));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // key of the notification preference.
            String key = "P2P" + userId;
            displayMessageNotification(context, intent, from + " : " + msg, key);
        }
    }

    public static void triggerGroupNotification(Context context, String group,
                                                String msg, Conversation conversation) {

        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {
            // lets make sure that this group is not blocked.
            GroupNotificationPreferences gnp = new GroupNotificationPreferences(context);
            // Groups whose reference id is listed in GroupNotificationPreferences get no
            // notification and no chime. conversation must not be null, since its reference id is
            // read here and again below.
            if (!gnp.contains(conversation.getReferenceId())) {

                Intent intent = new Intent(context, HomeActivity.class);
                intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
                intent.putExtra("PATH", "GROUP");
                intent.putExtra("ID", conversation.getReferenceId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // key of the notification preference.
                String key = "GROUP" + conversation.getReferenceId();
                displayMessageNotification(context, intent, group + " : " + msg, key);
            }
        }
    }

    /**
     * Same pattern as the chat triggers with the CHANNEL path and a per-channel key, so channel
     * messages join the same combined notification.
     */
    public static void triggerCompanyFeedNotification(Context context, String start,
                                                      String msg, int channelId) {

        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", "CHANNEL");
            intent.putExtra("ID", channelId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // key of the notification preference.
            String key = "CHANNEL" + channelId;
            displayMessageNotification(context, intent, start + " : " + msg, key);
        }
    }

    /**
     * Uses the contact id as both notification id and request code, so each new contact gets its
     * own notification instead of joining the combined message one.
     */
    public static void triggerNewContactNotification(Context context, String fName,
                                                     int id) {

        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", "CONTACT");
            intent.putExtra("ID", id);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // create the notification.
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "kenko";// The id of the channel.
                CharSequence name = "kenko";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                nManager.createNotificationChannel(notificationChannel);
                mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("New contact : Your contact " + fName + " has just joined WelteVia.")
                    .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            // push the notification to the device.
            nManager.notify(id, mBuilder.build());

            // also play the notification chime.
            NotificationToneUtil.playNotificationTone(context);
        }
    }


    /**
     * Posted under its own DATA_PAGE id with a PATH of DATA and no ID extra, so a later data-page
     * notification replaces the earlier one.
     */
    public static void triggerDataPageNotification(Context context, String title, String message) {

        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", "DATA");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // create the notification.
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "kenko";// The id of the channel.
                CharSequence name = "kenko";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                nManager.createNotificationChannel(notificationChannel);
                mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(title + ":" + message)
                    .setContentIntent(PendingIntent.getActivity(context, DATA_PAGE, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            // push the notification to the device.
            nManager.notify(DATA_PAGE, mBuilder.build());

            // also play the notification chime.
            NotificationToneUtil.playNotificationTone(context);
        }
    }

    /**
     * Shows str after a fixed Admin Message prefix under the APP_UPDATE id, replacing any earlier
     * notification of this kind.
     */
    public static void triggerAppUpdateNotification(Context context, String str) {
        UserPreferences up = new UserPreferences(context);
        if (up.getPushNotification()) {
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", "APP_UPDATE");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // create the notification.
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "kenko";// The id of the channel.
                CharSequence name = "kenko";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                nManager.createNotificationChannel(notificationChannel);
                mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            mBuilder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("Admin Message : " + str)
                    .setContentIntent(PendingIntent.getActivity(context, APP_UPDATE, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            // push the notification to the device.
            nManager.notify(APP_UPDATE, mBuilder.build());

            // also play the notification chime.
            NotificationToneUtil.playNotificationTone(context);
        }
    }

    public static void triggerAppNotification(Context context, String message, String kn_path, int kn_id) {
        UserPreferences up = new UserPreferences(context);
        if(up.getPushNotification()) {
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // create the notification.
            NotificationCompat.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ID = "kenko";// The id of the channel.
                CharSequence name = "kenko";// The user-visible name of the channel.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                nManager.createNotificationChannel(notificationChannel);
                mBuilder = new NotificationCompat.Builder(context, notificationChannel.getId());
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }
            // id of the notification.
            int key = 1;

            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction("com.weltevia.ACTION_APP_NAVIGATION");
            intent.putExtra("PATH", kn_path);
            if (kn_id > 0) {
                intent.putExtra("ID", kn_id);
                key = kn_id;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            mBuilder.setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            // push the notification to the device.
            nManager.notify(key, mBuilder.build());

            // also play the notification chime.
            NotificationToneUtil.playNotificationTone(context);
        }
    }
}
