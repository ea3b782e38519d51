package fr.caldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.sylanex.alliancepn.MainActivity;

import fr.caldano.stats.APStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.Start;
import standin.WebService;

/** Configuration, device information, usage stats, crash report. */
public class StartupTest extends Harness {

	@After
	public void serviceUp() throws Exception {
		WebService.get();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void configurationFetchedCachedAndApplied() throws Exception {
		// Values set before start() are served as elements of the configuration XML. APPKEY is
		// expected back, encoded, as the key parameter of the first request under that action.
		ws.set("config.PUSH", "true").set("config.POLLS", "true").set("config.APPKEY", "cle-serveur");
		start(DemoAppsPanelActivity.class);

		assertTrue(Parameters.isConfigurationOnline());
		assertTrue(Parameters.isActivatePush());
		assertTrue(Parameters.isActivateSondage());
		// No config.PUB value is served, so ads stay off.
		assertFalse(Parameters.isActivatePub());
		assertTrue(app.getFileStreamPath("conf").exists());
		assertEquals("cle-serveur", WebService.decode(ws.received("YXBucw==").get(0).get("key")));
		// enregistrée pour les services de push
		assertEquals("YOUR_APP_KEY", app.getSharedPreferences("appspanel.pref", 0).getString("app_key", null));
		assertEquals("DemoAppsPanelActivity", app.getSharedPreferences("appspanel.pref", 0).getString("app_classepush", null));
	}

	@Test
	public void offlineTheCachedConfigurationThenTheAnnotationOne() throws Exception {
		ws.set("config.LOCATION", "true");
		start(DemoAppsPanelActivity.class);
		WebService.stop();

		Parameters.setActivateLocation(false);
		restart(DemoAppsPanelActivity.class);
		// restart does not wait for the web service, so the flag is polled.
		await(Parameters::isActivateLocation);

		app.deleteFile("conf");
		restart(DemoAppsPanelActivity.class);
		await(() -> !Parameters.isActivateLocation());
	}

	/** Starts the activity again as in a new process, without waiting for the web service. */
	private <T extends Activity> ActivityController<T> restart(Class<T> activity) {
		newProcess();
		return Robolectric.buildActivity(activity).setup();
	}

	@Test
	public void deviceInformationSent() throws Exception {
		// The expected values match what Start.device() sets up: the telephony id and the active
		// network typed WIFI. Only host is unencoded.
		start(MainActivity.class);
		Map<String, String> device = ws.received("YXBucw==").get(0);
		assertEquals("sdk.alliancepn.mobilehub.example", device.get("host"));
		assertEquals("alliancepn", WebService.decode(device.get("appname")));
		assertEquals("1.0", WebService.decode(device.get("appversion")));
		assertEquals("356938035643809", WebService.decode(device.get("deviceuid")));
		assertEquals("WIFI", WebService.decode(device.get("connection_type")));
		assertEquals("none", WebService.decode(device.get("devicetoken")));
	}

	@Test
	public void statsSavedAtCloseAndPostedAtNextStart() throws Exception {
		start(DemoAppsPanelActivity.class).stop();
		restart(DemoAppsPanelActivity.class);

		Map<String, String> post = sent("c3RhdHNvZmZsaW5l").get(0);
		assertEquals("stats.lagenda.mobilehub.example", post.get("host"));
		String data = post.get("body");
		// The body is a form field holding a JSON array whose first object opens with the "open"
		// list.
		assertTrue(data, data.startsWith("data=[{\"open\":[[\""));
		assertTrue(data, data.contains("\"action1\"]") && data.contains("\"action3\"]"));
		assertTrue(data, data.contains("\"vue1\",\"vue2\",\"change view\"]"));
	}

	@Test
	public void statsKeptWhenTheyCannotBeSent() throws Exception {
		start(DemoAppsPanelActivity.class).stop();
		WebService.stop();
		ActivityController<DemoAppsPanelActivity> offline = restart(DemoAppsPanelActivity.class);
		// les 3 évènements non envoyés restent avec ceux de la session
		await(() -> APStats.eventArray.size() == 6);
		offline.stop();

		ws = WebService.get().reset();
		restart(DemoAppsPanelActivity.class);
		String data = sent("c3RhdHNvZmZsaW5l").get(0).get("body");
		// Splitting on the quoted name gives one more piece than there are matches: 3 pieces means
		// action1 was sent 2 times, once per stopped session.
		assertEquals(data, 2, data.split("\"action1\"").length - 1);
	}

	@Test
	public void statsOfAnOfflineStartSavedAtCloseWithTheOlderOnes() throws Exception {
		start(DemoAppsPanelActivity.class).stop();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		restart(DemoAppsPanelActivity.class).stop();
		// le SDK hors ligne a passé son test de connexion avant le retour du réseau
		await(() -> ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Utilisation du conf")).count() == 2);
		settle();

		// Start.device() sets the Wi-Fi network back, so the third start is online and posts both
		// earlier sessions' stats.
		Start.device();
		restart(DemoAppsPanelActivity.class);
		String data = sent("c3RhdHNvZmZsaW5l").get(0).get("body");
		assertEquals(data, 2, data.split("\"action1\"").length - 1);
	}

	@Test
	public void crashReportedThenHandedOn() throws Exception {
		List<Throwable> handed = new ArrayList<Throwable>();
		// The handler installed before the start records what the SDK's crash handling passes on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		ws.set("config.CRASHREPORT", "true");
		start(DemoAppsPanelActivity.class);

		crash();
		String trace = WebService.decode(sent("Y3Jhc2hyZXBvcnQ=").get(0).get("stacktrace"));
		// The stacktrace opens with the exception's toString, type then message.
		assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: panne"));
		assertEquals(1, handed.size());
	}

	@Test
	public void crashNotReportedWhenDisabled() throws Exception {
		List<Throwable> handed = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		start(DemoAppsPanelActivity.class);

		crash();
		assertEquals(1, handed.size());
		// With CRASHREPORT not served, nothing reaches the report action, yet the exception is
		// still handed on once.
		assertTrue(ws.received("Y3Jhc2hyZXBvcnQ=").isEmpty());
	}

	/**
	 * Throws on a new thread and joins it, so the dying thread has run the uncaught-exception
	 * handler before the assertions.
	 */
	private static void crash() throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("panne");
		});
		thread.start();
		thread.join();
	}
}
