package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Firebase service that confirms each data message to the backend, shows it as a local
 * notification and keeps a two-month history in the "CapacitorStorage" preferences.
 */
public class MessagingService extends FirebaseMessagingService {

    private String apiBaseUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        // Access SharedPreferences using the application context
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);

        // The flag may have been written as a boolean or as a string, so the boolean read falls
        // back to parsing the string on a type mismatch.
        boolean isTestEnvironment;

        try {
            // Try to get as a boolean
            isTestEnvironment = sharedPreferences.getBoolean("isTestEnvironment", false);
        } catch (ClassCastException e) {
            // Handle as string if it’s not a boolean
            isTestEnvironment = Boolean.parseBoolean(sharedPreferences.getString("isTestEnvironment", "false"));
        }

        // Set the API base URL based on the environment
        this.apiBaseUrl = isTestEnvironment
                ? "https://tst.mail-app.example/api/"
                : "https://mail-app.example/api/";
    }

    /**
     * Retrieves the device ID stored in the "CapacitorStorage" shared preferences.
     */
    protected String getMyDeviceId() {
        // Returns null when no "deviceId" was stored, which turns off the receipt confirmation.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
         return prefs.getString("deviceId", null);
    }

    /**
     * Returns a Date object representing the date two months ago.
     */
    private Date getTwoMonthsAgo() {
        // Uses the device's default time zone and clock, so the cutoff moves with local time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -2); // Subtract two months
        return calendar.getTime();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // If the message contains data payload
        if (remoteMessage.getData().size() > 0) {
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");

            String deviceToken = getMyDeviceId();
            String notificationId = remoteMessage.getData().get("notificationId");

            // Proceed with the confirmation only if both deviceToken and notificationId are not null
            if (deviceToken != null && notificationId != null) {
                // Send confirmation of receipt to the backend
                confirmPushNotificationReceived(deviceToken, notificationId);
            } else {
                // Log an error if either identifier is missing
                Log.e("MessagingService", "Device Token or Notification ID is null. " +
                        "Device Token: " + deviceToken +
                        ", Notification ID: " + notificationId);
            }

            // Show and store the notification only if it has a title or a body
            if (title != null || body!= null) {
                // Show the notification to the user
                try {
                    showNotification(title, body);

                    // Access CapacitorStorage
                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                    String notificationsJson = sharedPreferences.getString("notifications", "[]");

                    Gson gson = new Gson();
                    // Entries are stored as a JSON array under "notifications"; a missing key
                    // decodes as an empty list.
                    List<Notification> notifications = gson.fromJson(notificationsJson, new TypeToken<List<Notification>>() {}.getType());

                    // Skip notifications that are already stored
                    boolean isAlreadyPresent = false;
                    for (Notification notification : notifications) {
                        // A message with no notificationId never matches a stored entry, so each
                        // such message is stored again.
                        if (notification.originalId != null && notification.originalId.equals(notificationId)) {
                            isAlreadyPresent = true;
                            break; // Exit the loop immediately if a match is found
                        }
                    }

                    // Only the first delivery of a notificationId is stored, but showNotification
                    // above has already run, so duplicates are still displayed.
                    if(!isAlreadyPresent) {

                        // Create the new notification with a unique ID
                        Notification newNotification = new Notification(title, body, false, true, new Date(), notificationId, UUID.randomUUID().toString());

                        // Create a new list for the notifications to keep
                        List<Notification> filteredNotifications = new ArrayList<>();

                        // Calculate the cutoff date for deletion
                        Date twoMonthsAgo = getTwoMonthsAgo();

                        // Filter out notifications older than two months
                        for (Notification notification : notifications) {
                            // Stored entries with a null dateTime would throw here, which aborts
                            // saving the whole list.
                            if (!notification.dateTime.before(twoMonthsAgo)) {
                                filteredNotifications.add(notification); // Keep notifications that are not older than two months
                            }
                        }

                        // Add the new notification to the filtered list
                        filteredNotifications.add(newNotification);

                        // Save the updated list back to SharedPreferences
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The stored list is rewritten in full, and the new entry goes last, so
                        // the list stays in arrival order.
                        editor.putString("notifications", gson.toJson(filteredNotifications));
                        // apply() writes in the background, and two messages handled close
                        // together can each overwrite the other's update.
                        editor.apply();
                    }
                } catch (ClassNotFoundException e) {
                    // Thrown when the activity class can't be loaded; this happens before anything
                    // is stored.
                    throw new RuntimeException(e);
                }
            }
        } else {
            Log.e("MessagingService", "Remote message data is empty.");
        }

        // Forward the message to the plugin
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    private void showNotification(String title, String body) throws ClassNotFoundException {
        // Create an Intent for launching the app when the notification is tapped
        Intent intent = new Intent(this, Class.forName("www.posta.si.MainActivity"));
        // Reuses an existing MainActivity instance instead of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Create a PendingIntent for the Intent; all notifications share it, so it is not one-shot
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE
        );

        // Use NotificationCompat.Builder to build the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "mojaposta_notification_channel")
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // On API 26 and above, notify() drops the notification unless a channel with the builder's
        // id exists.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel if the device is running Android 8.0 (API level 26) and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Must equal the id given to the builder; creating an existing channel again changes
            // nothing.
            String channelId = "mojaposta_notification_channel";
            String channelName = "MojaPosta push notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // Notify the system to show the notification
        notificationManager.notify(new Random().nextInt(Integer.MAX_VALUE), notificationBuilder.build());
    }

    private void confirmPushNotificationReceived(String deviceToken, String notificationId) {
        // A new client is built for each confirmation, so no connection pool or threads are shared
        // between calls.
        OkHttpClient client = new OkHttpClient();

        // Build the form content
        RequestBody formBody = new FormBody.Builder()
                .add("deviceToken", deviceToken != null ? deviceToken : "defaultToken")
                .add("notificationId", notificationId != null ? notificationId : "defaultId")
                .build();

        // The confirmation runs whenever both ids are present, even for messages without a title
        // or body.
        Log.d("MessagingService", "Sending confirmation with Device Token: " + deviceToken + " and Notification ID: " + notificationId);

        Request request = new Request.Builder()
                .url(this.apiBaseUrl + "pushNotifications/confirmPushNotificationReceived")
                .post(formBody) // Use the built form body
                .addHeader("X-Is-Native", "true")
                .build();

        // The call runs asynchronously, so onMessageReceived returns before the backend answers.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                Log.e("MessagingService", "Failed to send confirmation: " + e.getMessage()); // Log the error message
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                response.close(); // Only the status is read; closing releases the connection
                // An unsuccessful status only throws inside OkHttp's callback thread and goes no
                // further than that.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                Log.d("MessagingService", "Confirmation response: " + response); // Log the success response
            }
        });
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The plugin is told about the new token so it can pass it on to the web layer.
        PushNotificationsPlugin.onNewToken(token);
    }
}
