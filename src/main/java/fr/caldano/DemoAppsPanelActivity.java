/*
 * Demo activity that sets up one shared AppsPanel, registers sample events and view paths with
 * APStats, starts location on each resume and closes the panel on stop.
 */
package fr.caldano;

import android.app.Activity;
import android.os.Bundle;

import com.sylanex.alliancepn.R;

import fr.caldano.stats.APStats;

@APConfiguration(appName = "lagenda", appkey = "YOUR_APP_KEY")
public class DemoAppsPanelActivity extends Activity {

	private static AppsPanel appsPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_main);
		// The panel lives in a static field, so a recreated activity reuses it and only points it,
		// and Parameters, at the new window.
		if(appsPanel==null)
			appsPanel = new AppsPanel(this.getWindow(), this);   
		else
			AppsPanel.myWindow = Parameters.window = this.getWindow();


		APStats.registerEventInAppsPanel(this, "action1");
		APStats.registerEventInAppsPanel(this, "action2");
		APStats.registerEventInAppsPanel(this, "action3");

		APStats.registerPathInAppsPanel(this, "vue1", "change view");
		APStats.registerPathInAppsPanel(this, "vue2", "change view");


	}

	@Override
	protected void onResume() {
		appsPanel.launchLocation();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppsPanel.closeAppsPanel();
	}

}
