package fr.caldano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.sylanex.alliancepn.MainActivity;

import fr.caldano.stats.APStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.Start;
import standin.WebService;

/** The device and the web-service stand-in, fresh for each test, as the start command sets them up. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	protected WebService ws;
	protected Application app;

	@Before
	public void device() throws Exception {
		ws = WebService.get().reset();
		app = Start.device();
		newProcess();
		Parameters.registrationID = "none";
		Parameters.existsLocation = false;
		Parameters.isGpsActivated = false;
	}

	/** As in a new process of the app: the SDK is not started and no stats are held. */
	protected static void newProcess() {
		ReflectionHelpers.setStaticField(MainActivity.class, "appsPanel", null);
		ReflectionHelpers.setStaticField(DemoAppsPanelActivity.class, "appsPanel", null);
		ReflectionHelpers.setStaticField(AppsPanel.class, "apStats", null);
		APStats.eventArray = new ArrayList<String>();
		APStats.openArray = new ArrayList<String>();
		APStats.parcoursArray = new ArrayList<String>();
	}

	/** Starts the activity and waits for the SDK's start-up (its device information sent). */
	protected <T extends Activity> ActivityController<T> start(Class<T> activity) throws Exception {
		int sent = ws.received("YXBucw==").size();
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		await(() -> ws.received("YXBucw==").size() > sent);
		return controller;
	}

	/** The requests the web service received with that action, once there is one. */
	protected List<Map<String, String>> sent(String action) throws Exception {
		await(() -> !ws.received(action).isEmpty());
		return ws.received(action);
	}

	/** The first shown dialog of that class, once there is one. */
	protected static <T extends Dialog> T shown(Class<T> type) throws Exception {
		await(() -> find(type) != null);
		return find(type);
	}

	protected static <T extends Dialog> T find(Class<T> type) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.getClass() == type && dialog.isShowing()) {
				return type.cast(dialog);
			}
		}
		return null;
	}

	protected static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the background work settle, for checks that something did not happen. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
