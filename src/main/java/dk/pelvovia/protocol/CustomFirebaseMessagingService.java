/*
 * Turns incoming push messages into local notifications and, for order status payloads, into
 * stored status records and in-app broadcasts. onMessageReceived reads an alert title from either
 * an "aps" JSON string or the "gcm.notification.title" key, then looks for a "STATUS_MESSAGES"
 * JSON string. When that status matches a known order and passes a freshness check, it is written
 * through DbAdapter and announced with CommonUtilities.displayMessage. The static
 * generateNotification is shared by the message, deleted-messages and status paths. Each database
 * use opens DbAdapter, works with it, and closes it again within the same call.
 */
package dk.pelvovia.protocol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.pelvovia.Taxi.R;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.mainmenu.MainMenu;
import dk.zalbenex.taxi.status.StatusDetailedFragment;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reassigned on each token or status message; every user opens it before use and closes it
     * before returning.
     */
    private DbAdapter mDbHelper;
    /**
     * Android vibration pattern in milliseconds: the first entry is the delay before starting,
     * then entries alternate vibrate and pause, so this gives five short buzzes of 50 ms and a
     * final 100 ms one.
     */
    private static final long[] vibratePattern =
            {0, 50, 50, 50, 50, 50, 150, 1000, 100, 100};

    /**
     * Only logs; all setup happens per callback.
     */
    public CustomFirebaseMessagingService() {
        Log.d("DEBUG", "-- debug -- :: CustomFirebaseMessagingService() --> CustomFirebaseMessagingService");
    }

    /**
     * Stores the new registration token in the database.
     */
    @Override
    public void onNewToken(String s) {
        Log.d("DEBUG", "-- debug -- :: onRegistered() --> CustomFirebaseMessagingService");
        Log.d("DEBUG", "-- debug -- Device registered");
        // The database is opened just for this write and closed straight after, so no connection
        // outlives the callback.
        mDbHelper = new DbAdapter(this);
        mDbHelper.open();
        mDbHelper.setConfigPushid(s); // Store registration id in
        // database
        mDbHelper.close();

        MyApplication.INSTANCE.longToast("onRegistered()");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("DEBUG", "-- debug -- :: onMessage() --> CustomFirebaseMessagingService");

        // Serves only as a summary for the debug toast at the end; the notifications show
        // alert_title instead.
        String alert = "GOT A PUSH!";
        Context context = getApplicationContext();

        try {
            Map<String, String> data = message.getData();

            // Data values are plain strings, so nested objects such as "aps" arrive as JSON text
            // and are parsed a second time below.
            JSONObject json = new JSONObject(data);

            boolean hasAlert = false;
            String alert_title = null;
            boolean sound_enabled = false;
            String message_content = json.optString("aps", null);
            if(message_content!=null) {
                Log.d("DEBUG", "aps: " + message_content);
                JSONObject rootObject = null;
                try {
                    // Starting from an empty object means a malformed "aps" string leaves
                    // rootObject empty rather than null, so alert and sound read as empty strings.
                    rootObject = new JSONObject("{}");
                    rootObject = new JSONObject(message_content);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                alert_title = rootObject.optString("alert");
                String sound_obj = rootObject.optString("sound");
                // Set whenever "aps" is present, even when its alert text is empty.
                hasAlert = true;
                if (!(alert_title.isEmpty())) {
                    alert += " alert=" + alert_title;
                }
                // Only the exact value "default" turns sound on; any other or missing value leaves
                // it off.
                sound_enabled = sound_obj.equals("default");
            } else {
                Log.d("DEBUG", "notification");
                // Used only when there is no "aps" key; this path turns sound on whenever a
                // non-empty title exists.
                message_content = json.optString("gcm.notification.title", null);
                if(message_content!=null && !message_content.isEmpty()) {
                    hasAlert = true;
                    alert_title = message_content;
                    alert += " alert=" + alert_title;
                    sound_enabled = true;
                }
            }

            // Status message for an order
            String status_messages = json.optString("STATUS_MESSAGES", null);
            // With a status payload, a notification appears only if the status is stored; without
            // one, the else-if at the end notifies for any alert.
            if (status_messages != null) {
                Log.d("DEBUG", "status_messages: " + status_messages);
                JSONObject statusObjects = null;
                try {
                    // As with "aps", a parse failure leaves an empty object, so every field below
                    // reads as empty or 0 and the order lookup is skipped.
                    statusObjects = new JSONObject("{}");
                    statusObjects = new JSONObject(status_messages);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                    String jsonId = statusObjects.optString("id");
                    // optLong yields 0 when the date is missing or not numeric.
                    long jsonDate = statusObjects.optLong("date");
                    String jsonTypeStr = statusObjects.optString("type");
                    String jsonDriver = statusObjects.optString("driver");
                    String jsonLat = statusObjects.optString("lat");
                    String jsonLon = statusObjects.optString("lon");
                    String jsonPrice = statusObjects.optString("price");

                    // For example, id "A12" and price "150" with aps alert "Car here" give the
                    // toast text "GOT A PUSH! alert=Car here bookref=A12 type=... price=150".
                    if (!(jsonId.isEmpty())) {
                        alert += " bookref=" + jsonId;
                    }
                    if (!(jsonTypeStr.isEmpty())) {
                        StatusDetailedFragment.StatusState jsonType = StatusDetailedFragment.StatusState.fromValue(jsonTypeStr);
                        alert += " type=" + jsonType;
                    }
                    if (!(jsonPrice.isEmpty())) {
                        alert += " price=" + jsonPrice;
                    }

                    // Check if we have this object base on order_id
                    if (!(jsonId.isEmpty())) {
                        // Open the local database
                        mDbHelper = new DbAdapter(this);
                        // Kept open through lookup, check and insert; the catch below must close
                        // it itself because it returns early.
                        mDbHelper.open();

                        // Find the order_id from the payload
                        long order_id = mDbHelper.fetchOrder_id(jsonId);

                        // If we found one, add it to the database
                        if (order_id != 0) {

                            // Only PAYMENT_RECEIVED keeps the price; other states store the latitude there
                            StatusDetailedFragment.StatusState newStatus = StatusDetailedFragment.StatusState.fromValue(jsonTypeStr);
                            if (newStatus != StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED) {
                                jsonPrice = jsonLat;
                            }

                            // Validate that the status is truly new
                            StatusObject prevStatus = mDbHelper.fetchNewestStatusObject(jsonId);

                            // Starts false so that any failure in the check leaves the status
                            // unstored.
                            boolean notRejected = false;
                            try {
                                // Both logs read prevStatus, so any exception from it lands in the
                                // catch below rather than in the outer handler.
                                Log.d("DEBUG", "-- debug -- Previous date = " + prevStatus.getDate() + ", New date = " + jsonDate);
                                Log.d("DEBUG", "-- debug -- Previous state = " + prevStatus.getStatus_type() + ", New state = " + newStatus);

                                // Accept the status if it is newer or its type differs from the previous one
                                notRejected = (prevStatus.getDate() < jsonDate || prevStatus.getStatus_type() != newStatus);
                                if (notRejected) {
                                    Log.d("DEBUG", "-- debug -- createStatusObject(" + jsonId + ", " + jsonDate + ", " + jsonTypeStr + ", " + jsonDriver + ", " + jsonPrice + ", " + jsonLon + ", " + order_id + ") :: onMessage() --> GCMIntentService");

                                    // Create the status message
                                    if (hasAlert) {
                                        // Shown as soon as the status is accepted, before the
                                        // record is written.
                                        generateNotification(context, alert_title, sound_enabled, true);
                                    }

                                } else {
                                    Log.d("DEBUG", "-- debug --  reject (" + jsonId + ", " + jsonDate + ", " + jsonTypeStr + ", " + jsonDriver + ", " + jsonPrice + ", " + jsonLon + ", " + order_id + ") :: onMessage() --> GCMIntentService");
                                }
                            } catch (Exception exc) {
                                Log.e("CustomFMS", "Error parsing JSON from push notifications!!!");
                                Log.e("CustomFMS", exc.toString());
                                // Closing here is required because the return skips the shared
                                // close below; it also skips the insert, the broadcasts and the
                                // debug toast.
                                mDbHelper.close();
                                return;
                            }

                            // Storage and broadcasts happen only for statuses that passed the
                            // check; a rejected status still reaches the close and the toast.
                            if (notRejected) {
                            // Add the status message
                            mDbHelper.createStatusObject(jsonId, jsonDate, jsonTypeStr, "NA", jsonDriver, jsonPrice, jsonLon, order_id);

                            // If something changed, call displayMessage()
                            switch (newStatus) {
                                // The empty cases all fall through to the STATE_RATE_DRIVER block,
                                // so each listed state sends exactly one list-update broadcast;
                                // default covers any other constant.
                                case STATE_UNKNOWN: {
                                }
                                case STATE_ORDER_REGISTERED: {
                                }
                                case STATE_SEARCHING_CAR: {
                                }
                                case STATE_DRIVING_TOWARDS_CUSTOMER: {
                                }
                                case STATE_ARRIVED_AT_PICKUP: {
                                }
                                case STATE_TAXIMETER_ON: {
                                }
                                case STATE_TAXIMETER_OFF: {
                                }
                                case STATE_ARRIVED_AT_DESTINATION: {
                                }
                                case STATE_PAYMENT_RECEIVED: {
                                }
                                case STATE_CANCELLED_BY_BOOKING: {
                                }
                                case STATE_CANCELLED_BY_CUSTOMER: {
                                }
                                case STATE_CANCELLED_BY_DRIVER: {
                                }
                                case STATE_RATE_DRIVER: {
                                    // Cancellations, arrivals, rating and payment count as
                                    // trip-ending: STATE_CANCELLED_BY_DRIVER sends
                                    // UPDATE_STATUS_LIST_TRIP_FINISHED, while STATE_TAXIMETER_ON
                                    // sends plain UPDATE_STATUS_LIST.
                                    if ((newStatus == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_BOOKING) || (newStatus == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_CUSTOMER) || (newStatus == StatusDetailedFragment.StatusState.STATE_CANCELLED_BY_DRIVER) || (newStatus == StatusDetailedFragment.StatusState.STATE_ARRIVED_AT_PICKUP) || (newStatus == StatusDetailedFragment.StatusState.STATE_ARRIVED_AT_DESTINATION) || (newStatus == StatusDetailedFragment.StatusState.STATE_RATE_DRIVER) || (newStatus == StatusDetailedFragment.StatusState.STATE_PAYMENT_RECEIVED)) {
                                        CommonUtilities.displayMessage(context, CommonUtilities.UPDATE_STATUS_LIST_TRIP_FINISHED, "");
                                    } else {
                                        CommonUtilities.displayMessage(context, CommonUtilities.UPDATE_STATUS_LIST, "");
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            // After the list update, the raw status JSON is broadcast so listeners
                            // can read its fields directly.
                            CommonUtilities.displayMessage(context, CommonUtilities.PUSH_MESSAGE, status_messages);
                            Log.d("DEBUG", "onMessage - status_messages: " + status_messages);
                            }
                        }

                        // Close the local database
                        mDbHelper.close();

                    }
            } else if (hasAlert) {
                // Reached only when no STATUS_MESSAGES key is present.
                generateNotification(context, alert_title, sound_enabled, true);
            }
            // Debug message toast
            MyApplication.INSTANCE.longToast(alert);

        } catch (Exception exc) {
            // Any exception here also skips the debug toast.
            Log.e("CustomFMS", "Error parsing JSON from push notifications!!!");
            Log.e("CustomFMS", exc.toString());
        }
    }


    /**
     * Shows a notification with the given message that opens the status tab.
     */

    public static void generateNotification(Context context, String message, boolean sound_enabled, boolean vibrate_enabled) {
        Log.d("DEBUG", "-- debug -- :: generateNotification() --> GCMIntentService");

        // Tapping the notification opens MainMenu on its status tab.
        Intent notificationIntent = new Intent(context, MainMenu.class);

        // CLEAR_TOP with SINGLE_TOP reuses a MainMenu already on the back stack, removing
        // activities above it and handing it the intent, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra("initial-tab", R.id.menu_status);

        // Request code 0 and no flags, so every call asks for the same PendingIntent slot.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        // Lights are always on; sound is added only when requested, and vibration is handled
        // separately below.
        builder.setDefaults((sound_enabled ? Notification.DEFAULT_SOUND : 0) | Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        builder.setTicker(message);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));
        // Every caller in this class passes true, so the pattern above is always applied.
        if (vibrate_enabled) builder.setVibrate(vibratePattern);
        builder.setContentIntent(intent);
        Notification nb = builder.build();

        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 0 means each new notification replaces the one before instead of adding
        // another.
        nm.notify(0, nb);
    }

    /**
     * Reports a send error in a toast.
     */
    @Override
    public void onSendError(String s, Exception e) {
        Log.d("DEBUG", "-- debug -- :: onError() --> CustomFirebaseMessagingService");
        Log.d("DEBUG", "-- debug -- Received error: " + s);
        // Surfaces the failure to the user in a toast; nothing is retried.
        MyApplication.INSTANCE.longToast("GCM registration error: " + e.toString());
    }

    @Override
    public void onDeletedMessages() {
        Log.d("DEBUG", "-- debug -- :: onDeletedMessages() --> CustomFirebaseMessagingService");
        // Firebase calls this when pending messages were dropped before delivery, so the user is
        // told with sound and vibration.
        String message = getString(R.string.gcm_deleted);
        generateNotification(getApplicationContext(), message, true, true);
    }


}
