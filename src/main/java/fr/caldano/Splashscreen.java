/*
 * Shows a splash image, then a background thread finishes this activity and starts
 * DemoAppsPanelActivity after about one second; a touch ends the wait early.
 */
package fr.caldano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sylanex.alliancepn.R;

public class Splashscreen extends Activity {
	protected int splashscreen = R.drawable.ic_launcher;
	protected long splashtime = 1000;
	protected Class<DemoAppsPanelActivity> myActivity = DemoAppsPanelActivity.class;
	protected boolean active = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		ImageView splash = (ImageView) findViewById(R.id.splashscreen);
		splash.setBackgroundResource(splashscreen);
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// Wait for the splash time; a touch pauses the countdown
					while (active && waited < splashtime) {
						sleep(100);
						// A touch clears active, which stops counting, and the loop condition then
						// exits, so a touch ends the wait rather than pausing it.
						if (active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
				} finally {
					// Runs after both a normal end and an interruption, so the next activity
					// starts either way; with splashtime 1000 that takes ten 100 ms sleeps.
					finish();
					startActivity(new Intent(Splashscreen.this, myActivity));
					interrupt();
				}
			}
		};
		splashThread.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN clears active, and the loop sees it after its current sleep.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			active = false;
		}
		return true;
	}
}
