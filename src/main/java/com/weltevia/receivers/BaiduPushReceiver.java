/*
 * Handles callbacks from the Baidu push service. When a bind completes, the returned user and
 * channel ids are saved in device preferences. Each incoming message is parsed from JSON into a
 * PushMessage and, if valid, is broadcast to NotificationHandlerStarterReceiver. A separate static
 * entry point parses an older JSON payload shape. It routes that payload by packet type (chat or
 * channel) or by page name (data or app update), and each route ends in message handling or a
 * local notification. The other callbacks have empty bodies.
 */
package com.weltevia.receivers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltevia.holders.PushMessage;
import com.weltevia.preferences.DevicePreferences;
import com.weltevia.preferences.PopupPreferences;
import com.weltevia.storage.DB;
import com.weltevia.storage.models.messages.Channel;
import com.weltevia.utilities.DateUtils;
import com.weltevia.utilities.LogUtil;
import com.weltevia.utilities.MessageInterceptorUtil;
import com.weltevia.utilities.NotificationUtils;
import com.weltevia.xmpp.models.CompanyMessage;
import com.weltevia.xmpp.models.CompanyMessageData;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushReceiver extends PushMessageReceiver {
    
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        LogUtil.log("Baidu Bound : "+ errorCode + " " + channelId + " " + userId);
        DevicePreferences pref = new DevicePreferences(context);
        // Both ids are saved whatever errorCode says; errorCode is only logged.
        pref.setBaiduId(userId);
        pref.setBaiduChannelId(channelId);
    }
    
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }
    
    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {
    }
    
    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
            List<String> failTags, String requestId) {
    }
    
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
    }
    
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // Gson returns null for a null or empty string, which is why push is null-checked before
        // isValidV2 is called.
        final PushMessage push = new Gson().fromJson(message, PushMessage.class);
        LogUtil.log("Baidu Message! " + message);
        if(push != null && push.isValidV2()){
            LogUtil.log("Push Message : "+ message);

            Intent pushReceivedIntent = new Intent(context, NotificationHandlerStarterReceiver.class);
            // The whole PushMessage travels as the PUSH extra, so it must be Serializable or
            // Parcelable for this putExtra call to compile. NotificationHandlerStarterReceiver
            // copies the extra on to NotificationHandlerService.
            pushReceivedIntent.putExtra("PUSH", push);
            context.sendBroadcast(pushReceivedIntent);
        }else{
            LogUtil.log("Invalid Push. "+ message);
            if(!TextUtils.isEmpty(message)){
            }
        }
    }
    
    @Override
    public void onNotificationClicked(Context context, String title, String description,
            String customContentString) {
    }
    
    @Override
    public void onNotificationArrived(Context context, String title, String description,
            String customContentString) {
    }

    /**
     * Entry point for payloads shaped as an object with a data member. If data has packet_id, the
     * packet is routed by its type and the method returns. Otherwise data.body is checked for a
     * Page field. Any exception thrown while parsing or handling is caught and printed, so callers
     * never see it.
     */
    public static void handleLegacyPushFormat(Context context, String message){
        try {
            JSONObject pushMessageBody = new JSONObject(message);
            LogUtil.log("PUSH: "+pushMessageBody);
            JSONObject data = pushMessageBody.getJSONObject("data");
            if(data.has("packet_id")){

                String packetId = data.getString("packet_id");
                // Once packet_id is present, from_id is required; if it is missing, a
                // JSONException abandons the whole push.
                String from = data.getString("from_id");
                Date d;
                // A missing or unparseable timestamp falls back to the current time instead of
                // dropping the message.
                try{
                    d = DateUtils.getDateFromUtc(data.getString("timestamp"));
                }catch (Exception e){
                    d = new Date();
                }
                // A packet without a type is treated as a chat. GROUPCHAT, HEADLINE, PDF and
                // unknown codes match neither branch and reach the return with nothing done.
                int type = data.has("type") ? data.getInt("type") : TYPES.CHAT;

                if (type == TYPES.CHAT) {
                    LogUtil.log("Its a chat");
                    // For chats, body is a nested object whose Body and MessageType fields are
                    // handed to MessageInterceptorUtil along with the sender and the resolved
                    // date.
                    JSONObject jObj = data.getJSONObject("body");
                    String body = jObj.getString("Body");
                    int ssMessageType = jObj.getInt("MessageType");

                    MessageInterceptorUtil.handleNewMessage(context, packetId, body, ssMessageType, from, d, true);
                }else if(type == TYPES.CHANNEL){

                    LogUtil.log("Its a channel message");

                    // For channel packets, from_id holds the numeric channel id, and a non-numeric
                    // value throws NumberFormatException into the outer catch. Channels not found
                    // in the local DB produce no notification.
                    Channel channel = DB.getChannelById(context,Integer.parseInt(from));
                    if(channel != null) {

                        // Here body is a JSON string rather than an object, and Gson decodes it
                        // into CompanyMessage.
                        CompanyMessage msg = new Gson().fromJson(data.getString("body"), CompanyMessage.class);
                        // The preview text stays "Image" unless the message type is 1. For
                        // example, a type 1 message previews its text, while a type 3 message
                        // still shows "Image".
                        String lastMessage = "Image";
                        CompanyMessageData cd = msg.getData();

                        // type 1 is a text message
                        if (msg.getType() == 1) {
                            lastMessage = cd.getText();
                        }

                        NotificationUtils.triggerCompanyFeedNotification(context, channel.getName(), lastMessage, Integer.parseInt(from));
                    }
                }

                // Returning here keeps packet payloads out of the Page handling below.
                return;
            }

            // Without packet_id, data must still contain a body object; only bodies that carry a
            // Page are acted on.
            JSONObject jObj = data.getJSONObject("body");
            if(jObj.has("Page")) {
                String page = jObj.getString("Page");
                String notificationMessage = jObj.getString("Body");

                String target = null;
                if (jObj.has("Data")) {
                    target = jObj.getString("Data");
                }

                // Action defaults to PRICES_UPDATED, so a DATA page with no Action ends in the
                // price-update notification.
                String action = "PRICES_UPDATED";
                if (jObj.has("Action")) {
                    action = jObj.getString("Action");
                }

                // Page values other than DATA and APP_UPDATE are ignored.
                switch (page) {
                    case "DATA":
                        handleDataPage(context, action, message, target);
                        break;

                    case "APP_UPDATE":
                        handleAppUpdate(context, notificationMessage);
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Codes compared against data.type; handleLegacyPushFormat acts only on CHAT and CHANNEL.
     */
    interface TYPES{
        int CHAT = 1;
        int GROUPCHAT = 2;
        int HEADLINE = 3;
        int CHANNEL = 4;
        int PDF = 5;
    }

    /**
     * A null action or PRICES_UPDATED in any letter case posts the price notification.
     * REFERRAL_ATTRIBUTED records a reward and notifies. Any other action does nothing.
     */
    private static void handleDataPage(Context context, String action, String message, String target){
        if(action!=null && !action.equalsIgnoreCase("PRICES_UPDATED")){
            if(action.equalsIgnoreCase("REFERRAL_ATTRIBUTED")){
                // target is the Data string parsed as a JSON object. If target is null or
                // referral_username is absent, this line or the isJsonNull call throws, and the
                // catch in handleLegacyPushFormat absorbs it. An explicit JSON null keeps the name
                // "Someone".
                JsonElement jEle = new Gson().fromJson(target, JsonObject.class).get("referral_username");
                String referralName = "Someone";
                if(!jEle.isJsonNull()){
                    referralName = jEle.getAsString();
                }
                // Adds one data-page reward and stores the referrer name in PopupPreferences
                // before the notification is posted.
                PopupPreferences pref = new PopupPreferences(context);
                pref.addDataPageReward();
                pref.setDataPageRewardTarget(referralName);
                NotificationUtils.triggerDataPageNotification(context, "Referral Reward", "Congrats! Your friend has signed up.");
            }
        }else{
            NotificationUtils.triggerDataPageNotification(context, "New Data", "Products prices have been updated.");
        }
    }

    /**
     * The Body text of the push becomes the app-update notification text unchanged.
     */
    private static void handleAppUpdate(Context context, String notificationMessage){
        NotificationUtils.triggerAppUpdateNotification(context,notificationMessage);
    }

}
