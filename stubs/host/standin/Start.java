/*
 * STAND-IN for the device (the host): the README's start command runs it under Robolectric,
 * `mvn test -Dtest=Start [-Dactivity=fr.caldano.Splashscreen]`. It starts the web-service
 * stand-in, grants the permissions the manifest asks for, gives the device an id, starts the
 * activity and each one it opens, lets the loopers run some seconds and prints what is shown.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's launch for eight rounds of about one second each, building each activity that the
 * one before asked to start, then prints what the web service got and the web views, app images
 * and dialogs left on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		WebService.get().reset().load(WebService.STUBS.resolve("webservice.properties"));
		Application application = device();

		List<Activity> activities = new ArrayList<>();
		Intent intent = new Intent(application, Class.forName(System.getProperty("activity", "com.sylanex.alliancepn.MainActivity")));
		for (int second = 0; second < 8; second++) {
			if (intent != null && intent.getComponent() != null) {
				System.out.println("=== Activité lancée : " + intent.getComponent().getClassName());
				activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
			}
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			intent = shadowOf(application).getNextStartedActivity();
		}
		System.out.println("=== Reçu par le web service : " + WebService.get().received(null));
		for (Activity activity : activities) {
			System.out.println("=== Activité " + activity.getClass().getName() + (activity.isFinishing() ? " (fermée)" : ""));
			print(activity.getWindow().getDecorView());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("=== Dialogue " + (dialog.isShowing() ? "affiché" : "fermé") + " : "
					+ (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : ""));
			print(dialog.getWindow().getDecorView());
		}
	}

	/** The device as an install of an app of this era finds it: permissions granted, an id, a network. */
	public static Application device() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
				application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
		// The device id is a fixed value, the same on every run, whereas a real phone reports its
		// own.
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setNetworkOperatorName("Opérateur");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		return application;
	}

	private static void print(View view) {
		if (view instanceof WebView) {
			ShadowWebView.LoadData data = shadowOf((WebView) view).getLastLoadData();
			System.out.println("    WebView : " + (data == null ? shadowOf((WebView) view).getLastLoadedUrl() : data.data));
		} else if (view instanceof ImageView && view.getId() != View.NO_ID && view.getId() >> 24 == 0x7f) {
			Object image = ((ImageView) view).getDrawable() == null ? view.getBackground() : ((ImageView) view).getDrawable();
			System.out.println("    Image " + view.getResources().getResourceEntryName(view.getId()) + " : " + image);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
