/*
 * Plays the device's default notification sound at most once per 1.5 seconds, so a burst of
 * notifications gives one chime. The last play time lives in NotificationPreferences and is
 * written only when a play is allowed.
 */
package com.weltevia.utilities;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.weltevia.preferences.NotificationPreferences;

import java.util.Date;

public class NotificationToneUtil {


    public static void playNotificationTone(Context context) {
        if (!tonePlayedRecently(context)) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context, notification);
                r.play();
            } catch (Exception e) {
                // A failed ringtone lookup or play is printed and ignored, so the posted
                // notification is unaffected.
                e.printStackTrace();
            }
        }
    }

    private static boolean tonePlayedRecently(Context context) {
        NotificationPreferences np = new NotificationPreferences(context);
        long millis = np.getLastPlayed();
        long now = new Date().getTime();
        // Example: last play at 10000 ms and a call at 11000 gives 1000, below 1500, so no sound;
        // a call at 11600 plays and records 11600.
        long diff = now - millis;

        if (diff < 1500) {
            // sound played recently (avoids multiple sounds)
            return true;
        }

        // record the play time; the caller plays the sound
        np.setLastPlayed(now);
        return false;
    }

}
