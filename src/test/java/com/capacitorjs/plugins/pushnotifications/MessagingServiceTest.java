/*
 * Checks the push-message service under Robolectric against a local MockWebServer, the app's
 * shared preferences and the shadow notification manager. Each test creates a service, which reads
 * the stored environment flag in onCreate, then points its API base at the local server and feeds
 * it RemoteMessages built from key/value pairs. The assertions cover the receipt confirmation
 * request, error logging, the posted notification and its tap intent, the stored history list, and
 * handing messages and tokens to the plugin or to page listeners. The plugin's static bridge and
 * last message are shared between tests, so setUp clears them first.
 */
package com.capacitorjs.plugins.pushnotifications;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import www.posta.si.MainActivity;
import www.posta.si.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Requests the service sends land here; a test enqueues a response only where it expects a
     * call.
     */
    private final MockWebServer backend = new MockWebServer();
    private SharedPreferences storage;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        storage = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Static plugin state outlives a test, so both fields are cleared; a null bridge is the
        // state in which a message is held in lastMessage rather than passed to a page.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    /**
     * The API base is reached through reflection, both to check the value onCreate picks and to
     * redirect it.
     */
    private static Field apiBaseUrl() throws Exception {
        Field field = MessagingService.class.getDeclaredField("apiBaseUrl");
        field.setAccessible(true);
        return field;
    }

    /** The service as Firebase creates it. */
    private static MessagingService created() {
        // create() runs the service's onCreate, which is where the API base is chosen from
        // storage.
        return Robolectric.buildService(MessagingService.class).create().get();
    }

    /** A created service, its API base then pointed at the local backend. */
    private MessagingService create() throws Exception {
        MessagingService service = created();
        // The base is overwritten only after onCreate, because onCreate sets it; the "/api/"
        // suffix is why request paths below start with /api/.
        apiBaseUrl().set(service, backend.url("/api/").toString());
        return service;
    }

    /**
     * Arguments are read as key, value pairs, so message("a", "1", "b", "2") adds data a=1 and
     * b=2; an odd count fails on the missing value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void onCreatePicksTheApiBaseFromTheStoredFlag() throws Exception {
        // Without the flag the production base is used; a fresh service is built each time because
        // the flag is only read at creation.
        assertEquals("https://mail-app.example/api/", apiBaseUrl().get(created()));
        storage.edit().putBoolean("isTestEnvironment", true).commit();
        assertEquals("https://tst.mail-app.example/api/", apiBaseUrl().get(created()));
        // A string "true" under the same key must select the test base just like the boolean.
        storage.edit().putString("isTestEnvironment", "true").commit();
        assertEquals("https://tst.mail-app.example/api/", apiBaseUrl().get(created()));
    }

    @Test
    public void aMessageIsConfirmedForTheStoredDevice() throws Exception {
        storage.edit().putString("deviceId", "device-1").commit();
        // One empty response answers the single confirmation call the message should cause.
        backend.enqueue(new MockResponse());

        create().onMessageReceived(message("notificationId", "n-1"));

        // takeRequest returns null after five seconds without a request, so a missing call fails
        // at the next line.
        RecordedRequest request = backend.takeRequest(5, SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/pushNotifications/confirmPushNotificationReceived", request.getPath());
        assertEquals("true", request.getHeader("X-Is-Native"));
        // The body is form-encoded, with the stored deviceId as deviceToken and the message's
        // notificationId.
        assertEquals("deviceToken=device-1&notificationId=n-1", request.getBody().readUtf8());
    }

    @Test
    public void missingIdsOrDataAreLoggedAndNothingIsSent() throws Exception {
        MessagingService service = create();
        // With no stored deviceId this message has an id but nothing to confirm it for; the second
        // message has no data at all.
        service.onMessageReceived(message("notificationId", "n-1"));
        service.onMessageReceived(message());

        // A one-second wait that yields null shows that neither message caused a request.
        assertNull(backend.takeRequest(1, SECONDS));
        assertEquals(0, notifications.size());
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("MessagingService");
        // One error per message: the first for the missing device id, the second for the empty
        // data.
        assertEquals(2, errors.size());
        assertEquals(Log.ERROR, errors.get(0).type);
        assertEquals("Remote message data is empty.", errors.get(1).msg);
    }

    @Test
    public void aMessageWithATitleIsShownAndItsTapOpensTheApp() throws Exception {
        MessagingService service = create();
        service.onMessageReceived(message("title", "Parcel", "body", "It has arrived"));

        android.app.Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Parcel", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("It has arrived", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("mojaposta_notification_channel", shown.getChannelId());
        assertEquals(R.drawable.logo_small, shown.getSmallIcon().getResId());
        // A second notification is posted so the loop below proves each tap intent still starts
        // the activity after an earlier one was sent.
        service.onMessageReceived(message("title", "Letter"));
        // Each notification opens the app, also after another one was tapped.
        for (android.app.Notification each : notifications.getAllNotifications()) {
            each.contentIntent.send();
            // getNextStartedActivity takes the start from the queue, so each send must add its own
            // start.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theHistoryKeepsEachMessageOnceForTwoMonths() throws Exception {
        Calendar threeMonthsAgo = Calendar.getInstance();
        threeMonthsAgo.add(Calendar.MONTH, -3);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The history holds one entry three months old and one from yesterday, saved as Gson JSON
        // under the key the service reads.
        storage.edit().putString("notifications", new Gson().toJson(Arrays.asList(
                new Notification("Old", null, true, false, threeMonthsAgo.getTime(), "n-0", "a"),
                new Notification("Recent", null, true, false, yesterday.getTime(), "n-1", "b")))).commit();
        MessagingService service = create();

        // The same notificationId arrives twice, and n-3 has no title.
        service.onMessageReceived(message("notificationId", "n-2", "title", "New"));
        service.onMessageReceived(message("notificationId", "n-2", "title", "New"));
        service.onMessageReceived(message("notificationId", "n-3"));

        List<Notification> stored = new Gson().fromJson(storage.getString("notifications", "[]"),
                new TypeToken<List<Notification>>() {}.getType());
        // Two entries remain: the three-month-old one is dropped, n-2 is kept once, and the
        // untitled n-3 is not stored.
        assertEquals(2, stored.size());
        assertEquals("n-1", stored.get(0).originalId);
        Notification added = stored.get(1);
        assertEquals("n-2", added.originalId);
        assertEquals("New", added.title);
        assertTrue(added.isNew && !added.isRead);
        // The new entry's id must be a UUID already in canonical lowercase form, since parsing and
        // printing it again gives the same text.
        assertEquals(added.id, UUID.fromString(added.id).toString());
        // Both deliveries of n-2 are shown even though history keeps one; n-3 shows nothing.
        assertEquals(2, notifications.size());
    }

    @Test
    public void withoutTheAppAMessageIsKeptForThePlugin() throws Exception {
        RemoteMessage message = message("title", "Parcel");

        create().onMessageReceived(message);

        // With no bridge set in setUp, the very same message object is kept for the plugin to pick
        // up later.
        assertSame(message, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void messagesAndTokensReachThePage() throws Exception {
        Bridge bridge = MainActivityTest.start().get().getBridge();
        // What the page's JavaScript sends to add its listeners.
        MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // These are the addListener calls the page would post, with callback ids that the events
        // sent back must carry.
        page.postMessage("{\"callbackId\":\"received\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"pushNotificationReceived\"}}");
        page.postMessage("{\"callbackId\":\"registered\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"registration\"}}");
        CountDownLatch listening = new CountDownLatch(1);
        // The latch task is queued on the bridge after the two calls, so the listeners are in
        // place before a message arrives.
        bridge.execute(listening::countDown);
        assertTrue(listening.await(5, SECONDS));
        MessagingService service = create();

        service.onMessageReceived(message("title", "Parcel"));
        // The script for the page is posted to the main looper, so it must be idled before the
        // last evaluated JavaScript is read.
        shadowOf(Looper.getMainLooper()).idle();
        String toPage = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(toPage, toPage.contains("\"callbackId\":\"received\"") && toPage.contains("\"title\":\"Parcel\""));

        // A new token must reach the registration listener as its value.
        service.onNewToken("token-1");
        shadowOf(Looper.getMainLooper()).idle();
        toPage = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(toPage, toPage.contains("\"callbackId\":\"registered\"") && toPage.contains("\"value\":\"token-1\""));
    }
}
