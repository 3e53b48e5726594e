/*
 * Processes each incoming direct or group message: drops types above SUPPORTED, skips direct
 * messages already stored under the same packet id, starts image or PDF downloads through
 * broadcast receivers, updates or creates the matching conversation, stores the message and raises
 * a system notification plus a local "MessageReceived" broadcast. Poll questions (type 7) take a
 * separate path that saves the question and its options instead of a message row. Quote messages
 * (type 3) are also checked for price data. The conversation is updated before the notification is
 * built because the notification reads its id.
 */
package com.weltevia.utilities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltevia.R;
import com.weltevia.holders.Pdf;
import com.weltevia.holders.Quote;
import com.weltevia.holders.Row;
import com.weltevia.preferences.UserPreferences;
import com.weltevia.receivers.FileDownloadStarterReceiver;
import com.weltevia.receivers.OembedPassthrough;
import com.weltevia.receivers.ProfileSyncStarterReceiver;
import com.weltevia.storage.DB;
import com.weltevia.storage.controllers.Polls;
import com.weltevia.storage.models.User;
import com.weltevia.storage.models.admin.PriceQuote;
import com.weltevia.storage.models.messages.Conversation;
import com.weltevia.storage.models.messages.Group;
import com.weltevia.storage.models.messages.SSMessage;
import com.weltevia.storage.models.polls.PollOption;
import com.weltevia.storage.models.polls.PollQuestion;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Handles incoming direct and group messages.
 */

public class MessageInterceptorUtil {
    /**
     * Highest message type number accepted; both handlers drop any type above it, while zero and
     * negative types pass this check.
     */
    public static final int SUPPORTED = 8;

    /**
     * Entry point for a direct message. from must be a decimal user id, since it is parsed with
     * Integer.parseInt several times and a non-numeric value throws NumberFormatException. A
     * message whose packet id is already stored is ignored completely, with no conversation
     * update, broadcast or notification.
     */
    public static void handleNewMessage(Context context, String id, String body, int type, final String from, Date ts, Boolean sentByMe) {

        // bail if we cant handle the message.
        if (type > SUPPORTED) {
            LogUtil.log("Unsupported message type. Dropping");
            return;
        }

        // check if this message already exists.
        final boolean dup = isDuplicate(context, id);

        if (!dup) {

            // if this message is a image, then queue it to be downloaded.
            if (type == 2) {
                // Downloads are requested before the conversation and message are written, while
                // URL embedding for type 1 runs only after the message row is stored.
                downloadImage(context, body);
            } else if (type == 5) {
                // pdf
                downloadPdf(context, body);
            } else if (type == 3) {
                // quote / admin data
                checkAdminData(context, id, body, from, ts);
            }

            // create a conversion if it already doesn't exist or update an existing one.
            Conversation c = DB.getP2PConversationByUserId(context, Integer.parseInt(from));
            // The unread counter goes up here for every accepted type, including polls that are
            // later rejected for having no options.
            c = updateConversation(context, body, type, c, ts, from);

            // build the message record
            final SSMessage m = new SSMessage(null, Integer.parseInt(from), true, type, -1, body, ts, id);

            final User fromUser = DB.getContactById(context, Integer.valueOf(m.getSenderId()));
            // For types 2, 3, 5, 7 and 8 this text comes from the NOTIFICATION template and may
            // carry a _1_ placeholder that is replaced with the sender name below; for any other
            // type it is the raw body.
            String notificationMessage = StringHelper.getLastMessage(context, type, StringHelper.TEMPLATE.NOTIFICATION, body);

            if (type == 7) {
                // poll question
                LogUtil.log("Poll Questions Received");
                String senderName = context.getString(R.string.app_name);

                // Unlike the non-poll branch, an empty FirstName also falls back to the app name
                // here, not only a null one.
                if (fromUser != null && (fromUser.FirstName != null && fromUser.FirstName.length() > 0)) {
                    senderName = fromUser.FirstName;
                }
                // The body is a JSON poll question; this date format covers Date fields parsed
                // directly, while the valid-until value is read as a string and converted
                // separately through DateUtils.getDateFromUtc2.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                PollQuestion pollQuestion = gson.fromJson(body, PollQuestion.class);
                String utcDate = pollQuestion.getValidUntilStr();
                Date dateFromUtc = DateUtils.getDateFromUtc2(utcDate);
                pollQuestion.setValidUntil(dateFromUtc);
                // A poll with no options is only logged: nothing is saved, no notification is
                // shown and no PollReceived broadcast is sent. On this whole poll path the message
                // itself is never written with DB.addMessage.
                if (pollQuestion.getOptions().size() == 0) {
                    LogUtil.log("Invalid poll. No options. " + pollQuestion);
                } else {
                    LogUtil.log("Poll Questions Received" + pollQuestion);
                    // The question is saved first, then each option one by one through the Polls
                    // controller.
                    Polls.saveQuestion(context, pollQuestion);
                    LogUtil.log("Poll Questions Received After save: " + pollQuestion);
                    List<PollOption> options = pollQuestion.getOptions();
                    for (PollOption o : options) {
                        Polls.saveOption(context, o);
                        LogUtil.log("Poll Option saved" + o);
                    }

                    // trigger a system notification.
                    NotificationUtils.triggerNotification(context, senderName, notificationMessage.replace("_1_", senderName), c.Id, from);
                    // lets tell what ever number of activities that are active.
                    Intent received = new Intent("ss.broadcast.PollReceived");
                    received.putExtra("message", body);
                    received.putExtra("MessageId", m.Id);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(received);
                }


            } else {
                // Stored before the URL embed request, which sends this same message object on to
                // OembedPassthrough.
                DB.addMessage(context, m);

                // add url embed as available
                if (type == 1) {
                    embedUrl(context, m);
                }

                // check if we have a contact that matches the sender.
                // if we do, then show that persons name.
                // else try to download the profile.
                String senderName;
                // A known contact's FirstName is used, or the app name when it is null. An unknown
                // sender gets no notification; a profile download is requested instead.
                if (fromUser != null) {
                    senderName = fromUser.FirstName != null ? fromUser.FirstName : context.getString(R.string.app_name);

                    // trigger a system notification.
                    NotificationUtils.triggerNotification(context, senderName, notificationMessage.replace("_1_", senderName), c.Id, from);
                } else {
                    // Unknown sender: a ProfileSyncStarterReceiver broadcast asks for the profile
                    // by user id, no system notification is raised for this message, but notifyApp
                    // below still runs.
                    Intent profileSync = new Intent(context, ProfileSyncStarterReceiver.class);
                    profileSync.putExtra("uid", m.getSenderId());
                    context.sendBroadcast(profileSync);
                }

                // For a direct message both the MessageId and the GroupId extras carry m.Id.
                notifyApp(context, from, body, m.Id, m.Id);
            }
        }
    }

    /**
     * Turns a quote message into a stored PriceQuote, but only when the device's own phone number
     * is one of two fixed numbers and the sender is a known contact whose phone number is one of
     * three fixed numbers. The quote needs more than two rows: row 0 is the title and row 1 the
     * details. Any other quote leaves the database untouched.
     */
    private static void checkAdminData(Context context, String id, String body, String from, Date ts) {
        UserPreferences up = new UserPreferences(context);
        String skipphNumber = up.getPhoneNumber();
        if (skipphNumber.equalsIgnoreCase("+15550100001") || skipphNumber.equalsIgnoreCase("+15550100002")) {
            User u = DB.getContactById(context, Integer.valueOf(from));
            if (u != null && (u.PhoneNumber.equalsIgnoreCase("+15550100003") || u.PhoneNumber.equalsIgnoreCase("+15550100001") || u.PhoneNumber.equalsIgnoreCase("+15550100004"))) {
                Quote q = new Quote(body);
                List<Row> quoteTable = q.getQuoteList();
                if (quoteTable.size() > 2) {
                    String title = quoteTable.get(0).getValue();
                    String details = quoteTable.get(1).getValue();
                    // Example: title "Daily Price Data 2" becomes "dailypricedata2", takes the
                    // first branch and gets sequence id 2; "Market Update 3" becomes
                    // "marketupdate3" and gets 3 + 4 = 7. The daily check comes first, so a title
                    // containing both words goes to the daily branch.
                    String t = title.replaceAll(" ", "");
                    t = t.toLowerCase();
                    if (t.contains("DailyPriceData".toLowerCase())) {
                        int lastSequenceIdOfTitle;
                        try {
                            PriceQuote pq = new PriceQuote();
                            pq.setQuote(q.getQuote());
                            pq.setTitle(title);
                            pq.setDetails(details);
                            // Only the single last character is parsed, so a title ending in 12
                            // yields 2; a non-digit ending throws, and the empty catch drops the
                            // quote without storing anything.
                            lastSequenceIdOfTitle = Integer.parseInt(t.substring(t.length() - 1));
                            pq.setSequenceId(lastSequenceIdOfTitle);
                            pq.setTimestamp(ts);
                            pq.setSenderId(u.Id);
                            DB.addOrUpdatePriceQuote(context, pq);
                        } catch (Exception e) {
                        }
                    } else if (t.contains("MarketUpdate".toLowerCase())) {
                        int lastSequenceIdOfTitle;
                        try {
                            PriceQuote pq = new PriceQuote();
                            pq.setQuote(q.getQuote());
                            pq.setTitle(title);
                            pq.setDetails("");
                            lastSequenceIdOfTitle = Integer.parseInt(t.substring(t.length() - 1));
                            // Market updates store the last digit shifted by 4, and their details
                            // are left empty.
                            pq.setSequenceId(lastSequenceIdOfTitle + 4);
                            pq.setTimestamp(ts);
                            pq.setSenderId(u.Id);
                            DB.addOrUpdatePriceQuote(context, pq);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for a group message, where receiverId is the group id and senderId the author.
     * Only images (type 2) trigger a download on this path.
     */
    public static void handleGroupMessage(Context context, String id, String body, int type, int receiverId, int senderId, Date ts) {

        // bail if we cant handle the message.
        if (type > SUPPORTED) {
            LogUtil.log("Unsupported message type. Dropping");
            return;
        }

        // if this message is a image, then queue it to be downloaded.
        if (type == 2) {
            downloadImage(context, body);
        }

        // create a conversion if it already doesn't exist or update an existing one.
        Conversation c = DB.getConversationByReferenceId(context, Conversation.CATEGORIES.GROUP, receiverId);
        // Looked up by the group category and group id, then either updated or created with an
        // unread count of 1.
        c = updateGroupConversation(context, body, type, c, ts, receiverId);
        String notificationMessage = StringHelper.getLastMessage(context, type, StringHelper.TEMPLATE.NOTIFICATION, body);

        // store this message in our database
        final SSMessage m = new SSMessage(body, receiverId, type, id);
        m.Incoming = true;
        // The sender id is kept as a string on the message, while the conversation stays keyed by
        // the group id.
        m.setSenderId(String.valueOf(senderId));
        m.TimeStamp = ts;
        m.MessageStatus = 3;
        DB.addMessage(context, m);

        // add url embed as available
        if (type == 1) {
            embedUrl(context, m);
        }

        // check if we have a contact that matches the sender.
        // if we do, then show that persons name.
        // else try to download the profile.
        Group g = DB.getGroupById(context, receiverId);
        // Without a stored group no system notification is raised, though the app broadcast at the
        // end still goes out.
        if (g != null) {
            String from = g.name;
            User fromUser = DB.getContactById(context, senderId);
            if(fromUser != null){
                if (fromUser.FirstName != null && fromUser.FirstName.length() > 0) {
                    // The title becomes the first word of the sender's first name joined to the
                    // group name, e.g. "Ana Maria" in group "Sales" gives "Ana@Sales"; with no
                    // usable first name, or an unknown sender, only the group name is shown.
                    String[] split = fromUser.FirstName.split(" ");

                    from = split[0];
                    from = from+ "@" + g.name;
                }

            }else{
                // Unlike direct messages, an unknown sender here triggers a profile download and
                // the group notification is still shown, titled with the group name.
                Intent profileSync = new Intent(context, ProfileSyncStarterReceiver.class);
                profileSync.putExtra("uid", String.valueOf(senderId));
                context.sendBroadcast(profileSync);
            }
            // trigger a system notification.
            NotificationUtils.triggerGroupNotification(context, from, notificationMessage.replace("_1_", from), c);
        }

        // The sender id goes in the form_username_icon extra and the group id in GroupId.
        notifyApp(context, "" + senderId, body, m.Id, receiverId);
    }

    /**
     * The stored preview uses the RECEIVED template, so it can differ from the notification text.
     * An existing conversation gets the new preview, time, incoming flag and one more unread;
     * otherwise a new P2P conversation keyed by the sender id is added. The returned conversation
     * is the one callers read Id from.
     */
    private static Conversation updateConversation(Context context, String body, int type, Conversation c, Date ts, String from) {
        // update the conversation information.
        String lastMessage = StringHelper.getLastMessage(context, type, StringHelper.TEMPLATE.RECEIVED, body);

        if (c != null) {
            // update
            c.LastMessage = lastMessage;
            c.TimeStamp = ts;
            c.Incoming = true;
            c.Unread += 1;
            DB.updateConversation(context, c);
        } else {
            // create new p2p conversation
            c = new Conversation(null, Conversation.CATEGORIES.P2P, Integer.valueOf(from), true, lastMessage, ts, 1);
            DB.addConversation(context, c);
        }

        return c;
    }

    /**
     * Same update as updateConversation, but a missing conversation is created from the group id,
     * with TimeStamp and an Unread of 1 set explicitly before it is added.
     */
    private static Conversation updateGroupConversation(Context context, String body, int type, Conversation c, Date ts, int from) {
        // update the conversation information.
        String lastMessage = StringHelper.getLastMessage(context, type, StringHelper.TEMPLATE.RECEIVED, body);

        if (c != null) {
            // update
            c.LastMessage = lastMessage;
            c.TimeStamp = ts;
            c.Incoming = true;
            c.Unread += 1;
            DB.updateConversation(context, c);
        } else {
            // create new
            c = new Conversation(lastMessage, from);
            c.TimeStamp = ts;
            c.Unread = 1;
            DB.addConversation(context, c);
        }

        return c;
    }

    /**
     * A null id is never treated as a duplicate, so direct messages without a packet id are always
     * processed.
     */
    public static boolean isDuplicate(Context context, String id) {
        if (id != null) {
            SSMessage m = DB.getMessageByPacketId(context, id);
            if (m != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The local file name is "image_" plus the URL's last path segment, e.g. a URL ending in
     * /photos/abc.jpg is saved as image_abc.jpg. The directory path is joined to it without adding
     * a separator, and the download itself is left to FileDownloadStarterReceiver.
     */
    public static void downloadImage(Context context, String imageUrl) {
        String[] split = imageUrl.split("/");
        String fileName = "image_" + split[split.length - 1];
        String path = FileSystemManager.getImageDirectoryPath(context) + fileName;
        Intent image = new Intent(context, FileDownloadStarterReceiver.class);
        image.putExtra("URL", imageUrl);
        image.putExtra("OUTPUT_PATH", path);
        context.sendBroadcast(image);
    }

    /**
     * The body is JSON describing the PDF; the URL's last path segment is the file name, and a
     * download is requested only when no file of that name is in the files directory yet, so a
     * repeated PDF message does not fetch it again.
     */
    private static void downloadPdf(Context context, String body) {
        Gson gson = new Gson();
        Pdf pdf = gson.fromJson(body, Pdf.class);
        String url = pdf.getUrl();
        String[] split = url.split("/");
        String fileName = split[split.length - 1];

        File file = new File(FileSystemManager.getFilesDirectoryPath(), fileName);
        if (!file.exists()) {
            String path = FileSystemManager.getFilesDirectoryPath() + fileName;
            Intent pdfIntent = new Intent(context, FileDownloadStarterReceiver.class);
            pdfIntent.putExtra("URL", url);
            pdfIntent.putExtra("OUTPUT_PATH", path);
            context.sendBroadcast(pdfIntent);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app
     * process get the message.
     */
    public static void notifyApp(Context context, String from, String body, int messageId, int groupId) {
        // lets tell what ever number of activities that are active.
        // send out notification via the message received interface.
        Intent received = new Intent("MessageReceived");
        received.putExtra("form_username_icon", from);
        received.putExtra("message", body);
        received.putExtra("MessageId", messageId);
        received.putExtra("GroupId", groupId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(received);
    }

    /**
     * Hands the message to OembedPassthrough as an intent extra; putExtra accepts it only because
     * SSMessage is Serializable or Parcelable.
     */
    private static void embedUrl(Context context, SSMessage message) {
        Intent oembed = new Intent(context, OembedPassthrough.class);
        oembed.putExtra("MESSAGE", message);
        context.sendBroadcast(oembed);
    }

}
