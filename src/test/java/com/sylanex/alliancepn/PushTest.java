/*
 * Drives push handling end to end. A push is delivered by starting the push service with a receive
 * intent. Each test then reads the posted notification, the intent a tap on it would send, the
 * "purl" and "pers" preferences and the requests the web service got. A message has three parts
 * split by ##: the text, a URL or 0, and a third field. The tests expect 0 to leave nothing
 * pending, 1 to keep the URL and 2 to keep the text for the next start.
 */
package com.sylanex.alliancepn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import fr.caldano.Harness;
import fr.caldano.Parameters;
import fr.caldano.push.Webview;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.WebService;

/** Registration, push received, push opened, persistent push, push page. */
public class PushTest extends Harness {

	private NotificationManager notifications() {
		return app.getSystemService(NotificationManager.class);
	}

	/** Google's part: hands the push service a registration result or a push. */
	private void deliver(Class<? extends Service> service, Intent intent) throws Exception {
		// create then startCommand runs the service as the system would for one delivered intent.
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** The app's push, once its notification is posted. */
	private Notification push(Class<? extends Service> service, String message) throws Exception {
		deliver(service, new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", message));
		// Notification id 1 is awaited, so a test posting a second push must cancel the first, or
		// this returns at once with the old notification.
		await(() -> shadowOf(notifications()).getNotification(1) != null);
		return shadowOf(notifications()).getNotification(1);
	}

	private Intent opened(Notification notification) {
		// The intent a tap on the notification would send, read from its PendingIntent.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	@Test
	public void registeredOnceAndTokenSent() throws Exception {
		ws.set("config.PUSH", "true");
		start(MainActivity.class);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(GCMRegistrar.ACTION_REGISTER, register.getAction());
		assertEquals("YOUR_PROJECT_ID", register.getStringExtra("sender"));

		deliver(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "APA91-jeton"));
		// Two requests with this action: one from the start-up that start() already waited for,
		// and one carrying the token.
		await(() -> ws.received("YXBucw==").size() == 2);
		assertEquals("APA91-jeton", Parameters.registrationID);
		assertEquals("APA91-jeton", WebService.decode(ws.received("YXBucw==").get(1).get("devicetoken")));

		// After a simulated restart no registration service is started, so an app already
		// registered does not register again.
		newProcess();
		start(MainActivity.class);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void messagePushOpensTheAppAndIsKept() throws Exception {
		start(MainActivity.class);
		Notification notification = push(GCMIntentService.class, "Bonjour##0##2");

		assertEquals("alliancepn", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bonjour", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_launcher, notification.icon);
		// A plain message, with 0 as its URL, opens the app's push splash carrying the text.
		assertEquals(SplashScreenForPushActivity.class.getName(), opened(notification).getComponent().getClassName());
		assertEquals("Bonjour", opened(notification).getStringExtra("message"));
		// With third field 2, the pers preferences keep "2" and the text, to be shown at the next
		// start.
		assertEquals("2", prefs("pers").getString("url", null));
		assertEquals("Bonjour", prefs("pers").getString("msg", null));
		// son et vibreur par défaut
		assertNotNull(notification.vibrate);
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
	}

	@Test
	public void urlPushOpensThePushPageAndKeepsItsUrlWhenPersistent() throws Exception {
		start(MainActivity.class);
		Notification notification = push(GCMIntentService.class, "Promo##http://www.example.com/page##1");
		assertEquals(Webview.class.getName(), opened(notification).getComponent().getClassName());
		assertEquals("http://www.example.com/page", prefs("purl").getString("url", null));
		assertEquals("http://www.example.com/page", prefs("pers").getString("url", null));

		notifications().cancelAll();
		assertEquals("Soldes", opened(push(GCMIntentService.class, "Soldes##http://www.example.com/page2##0")).getStringExtra("message"));
		assertEquals("http://www.example.com/page2", prefs("purl").getString("url", null));
		// With third field 0, the pers url is overwritten with "0", while purl still takes the new
		// URL because the page loads from it.
		assertEquals("0", prefs("pers").getString("url", null));
	}

	@Test
	public void notificationOptions() throws Exception {
		start(MainActivity.class);
		// Each option is set before the push it shapes. The sound option also names a raw
		// resource, which is checked as an android.resource URI.
		GCMIntentService.ChangeNotificationOption(app, Parameters.SILENCE, null);
		Notification silent = push(GCMIntentService.class, "Chut##0##0");
		assertNull(silent.vibrate);
		assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);
		assertNull(silent.sound);

		notifications().cancelAll();
		GCMIntentService.ChangeNotificationOption(app, Parameters.VIBRATE, null);
		Notification vibrating = push(GCMIntentService.class, "Bzz##0##0");
		assertNotNull(vibrating.vibrate);
		assertEquals(0, vibrating.defaults & Notification.DEFAULT_SOUND);

		notifications().cancelAll();
		GCMIntentService.ChangeNotificationOption(app, Parameters.SOUND, "cloche");
		Notification ringing = push(GCMIntentService.class, "Ding##0##0");
		assertNull(ringing.vibrate);
		assertEquals("android.resource://com.sylanex.alliancepn/raw/cloche", ringing.sound.toString());
	}

	@Test
	public void pushWithoutMessageDoesNothing() throws Exception {
		start(MainActivity.class);
		deliver(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE));
		deliver(fr.caldano.GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE));
		// settle is used rather than await, because the check is that nothing is ever posted. Both
		// the app's service and the SDK's service are tried.
		settle();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void sdkServicePushReportsTheOpen() throws Exception {
		start(MainActivity.class);
		// Accents, spaces and & check that the report carries the whole raw message, URL-encoded,
		// under the push host.
		Notification notification = push(fr.caldano.GCMIntentService.class, "Promo été & co##http://www.example.com/page##0");
		assertEquals(Webview.class.getName(), opened(notification).getComponent().getClassName());
		assertEquals("0", prefs("pers").getString("url", null));
		Map<String, String> report = sent("dHJhY2twdXNob3Blbg==").get(0);
		assertEquals("sdk.alliancepn.push-sdk.example", report.get("host"));
		assertEquals("Promo été & co##http://www.example.com/page##0", URLDecoder.decode(report.get("message"), "UTF-8"));
	}

	@Test
	public void openedPushReportedThenTheAppStarts() throws Exception {
		start(MainActivity.class);
		// A first push with other text checks that the second tap intent carries its own message
		// rather than an earlier one.
		assertEquals("Rappel rdv", opened(push(GCMIntentService.class, "Rappel rdv##0##2")).getStringExtra("message"));
		notifications().cancelAll();
		Intent intent = opened(push(GCMIntentService.class, "Bonjour##0##0"));
		assertEquals("Bonjour", intent.getStringExtra("message"));
		// Opens the push splash by hand, as a tap would.
		Robolectric.buildActivity(SplashScreenForPushActivity.class, intent).setup();

		assertEquals("Bonjour", WebService.decode(sent("dHJhY2twdXNoYXBwb3Blbg==").get(0).get("message")));
		long reported = SystemClock.uptimeMillis();
		// Main looper time moves on 100 ms per step until the app is started. The uptime
		// difference then shows the start waited at least a second after the report.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		assertTrue(SystemClock.uptimeMillis() - reported >= 1000);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void persistentPushesAtTheNextStart() throws Exception {
		ws.set("config.PUSH", "true");
		start(MainActivity.class);
		push(GCMIntentService.class, "Bonjour##0##2");

		newProcess();
		// The kept text comes back as a toast and the pers url is reset to "0", so the text is
		// shown once.
		start(MainActivity.class);
		await(() -> "Bonjour".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", prefs("pers").getString("url", null));

		notifications().cancelAll();
		push(GCMIntentService.class, "Promo##http://www.example.com/page##1");
		newProcess();
		start(MainActivity.class);
		// A kept URL makes the next start open the push page, which loads that URL from purl.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Webview.class.getName(), page.getComponent().getClassName());

		WebView view = Robolectric.buildActivity(Webview.class, page).setup().get().findViewById(R.id.webview);
		assertEquals("http://www.example.com/page", shadowOf(view).getLastLoadedUrl());
	}
}
