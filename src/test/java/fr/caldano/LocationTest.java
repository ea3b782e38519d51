package fr.caldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.WebService;

/** Location: asked at resume and every 10 s once registered for push, sent once. */
public class LocationTest extends Harness {

	private LocationManager locations() {
		return app.getSystemService(LocationManager.class);
	}

	private void position(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(locations()).simulateLocation(location);
	}

	/** Starts the demo, gets registered after its resume, and lets the SDK's 10 s timer run. */
	private void startThenRegister(boolean gps, String registrationId) throws Exception {
		// le réglage que lit le SDK (Robolectric ne le renvoie pas vers Settings.Secure)
		Settings.System.putString(app.getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED, gps ? "gps,network" : "network");
		ws.set("config.LOCATION", "true");
		start(DemoAppsPanelActivity.class);
		// le SDK vérifie le GPS puis programme sa recherche toutes les 10 s
		await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("isGPSActive")));
		settle();
		// Checks that the provider list written above is what the SDK read as GPS on or off.
		assertEquals(gps, Parameters.isGpsActivated);
		Parameters.registrationID = registrationId;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle();
	}

	@Test
	public void positionSentOnceAtResume() throws Exception {
		Parameters.registrationID = "APA91-jeton";
		start(DemoAppsPanelActivity.class);
		position(48.8566, 2.3522);

		Map<String, String> sent = sent("bWFqZ2VvbG9j").get(0);
		assertEquals("48.8566", WebService.decode(sent.get("latitude")));
		assertEquals("2.3522", WebService.decode(sent.get("longitude")));
		assertTrue(Parameters.existsLocation);

		// A second fix from another city must still leave exactly one post.
		position(45.764, 4.8357);
		settle();
		assertEquals(1, ws.received("bWFqZ2VvbG9j").size());
	}

	@Test
	public void positionSentWithGpsOnAndOff() throws Exception {
		startThenRegister(true, "APA91-jeton");
		position(43.2965, 5.3698);
		assertEquals("43.2965", WebService.decode(sent("bWFqZ2VvbG9j").get(0).get("latitude")));

		Parameters.existsLocation = false;
		ws.reset();
		newProcess();
		startThenRegister(false, "APA91-jeton");
		position(44.8378, -0.5792);
		assertEquals("-0.5792", WebService.decode(sent("bWFqZ2VvbG9j").get(0).get("longitude")));
	}

	@Test
	public void nothingAskedWhenNotRegistered() throws Exception {
		// "none" is the token the device post carries with no registration (see StartupTest), so
		// nothing is asked for or sent.
		startThenRegister(false, "none");
		position(48.8566, 2.3522);
		settle();
		assertTrue(ws.received("bWFqZ2VvbG9j").isEmpty());
		assertFalse(Parameters.existsLocation);
	}
}
