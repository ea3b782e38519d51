/*
 * Confirms that a push was opened and then hands over to MainActivity. onCreate reads the
 * "message" extra and starts ConfirmPushTask, whose background step calls confirmPush to send the
 * message, device id and app key to a remote endpoint through getStringDecode. onPostExecute then
 * calls endSplash, which posts STOPSPLASH to splashHandler after SPLASHTIME. The handler starts
 * MainActivity and finishes this screen, so the switch waits for the request to end, whether it
 * succeeds or fails.
 */
package com.sylanex.alliancepn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.caldano.Parameters;
import fr.caldano.utils.Base64;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

@SuppressLint("HandlerLeak")
public class SplashScreenForPushActivity extends Activity {
	//Déclaration du message d'arrêt et de la durée du splash

	private static final int STOPSPLASH = 0;
	/**
	 * The delay in milliseconds is counted from the end of the confirmation request, so the splash
	 * stays for the request time plus 1000 ms.
	 */
	private static final long SPLASHTIME = 1000;
	private final transient Handler splashHandler = new Handler() {
		/**
		 * Handle msg back from the splash timer
		 * {@inheritDoc}
		 */
		@Override
		public void handleMessage(final Message msg) {
			// Only STOPSPLASH triggers navigation; any other what value is left to the superclass.
			switch (msg.what) {

			case STOPSPLASH:
				final Intent intent = new Intent(SplashScreenForPushActivity.this,MainActivity.class);
				SplashScreenForPushActivity.this.startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return here.
				SplashScreenForPushActivity.this.finish();
				break;

			default:
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splaschscreen);
		String msg = getIntent().getStringExtra("message");
		// The network call runs on a background thread, not the main thread; the screen switch is
		// scheduled only once the call has ended.
		new ConfirmPushTask(SplashScreenForPushActivity.this, msg).execute();


	}

	private void confirmPush(String msg){
		// A null message sends nothing, but onPostExecute still runs, so the splash ends anyway.
		if(msg!=null){
			Log.i("[SDK APPS-PANEL] le message brut", msg);

			TelephonyManager telephonyManager = (TelephonyManager) SplashScreenForPushActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
			String app_key=Parameters.getAppKey();
			String deviceuid=Base64.encodeStrtoStr(telephonyManager.getDeviceId());
			String action = "dHJhY2twdXNoYXBwb3Blbg==";
			// The device id and the message are encoded with the Base64 helper before being added
			// to the query string.
			String url="http://sdk."+Parameters.getAppName()+".apnl.ws/index.php?key="+app_key+"&deviceuid="+deviceuid+"&action="+action+"&message="+Base64.encodeStrtoStr(msg);
			SplashScreenForPushActivity.getStringDecode(url);
			Log.w("[SDK APPS-PANEL] WSTRACKPUSHOPEN-URL", url);
		}
	}

	/**
	 * Stop the splash screen after delay.
	 */
	private void endSplash() {
		final Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	/**
	 * Returns null on a protocol or I/O error; a non-null body is decoded before it is returned.
	 * The only caller ignores the result.
	 */
	public static String getStringDecode(String url) {
		HttpPost httppost = new HttpPost(url);
		String responseBody = null;
		try {

			HttpParams p = new BasicHttpParams();
			HttpClient httpclient = new DefaultHttpClient(p);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			responseBody = httpclient.execute(httppost, responseHandler);
			if (responseBody != null) {
				responseBody = Base64.DecodeStrToStr(responseBody);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseBody;
	}


	private class ConfirmPushTask extends AsyncTask<Void, Void, String[]> {
		private Activity context;
		private String message;

		public ConfirmPushTask(Activity context,String message) {
			this.context = context;
			this.message = message;
		}

		@Override
		protected void onPostExecute(final String[] array) {
			//Fin de la confirmation : arrêt du splash
			endSplash();
		}

		@Override
		protected String[] doInBackground(final Void... params) {
			//Envoi de la confirmation du push en arrière-plan
			confirmPush(this.message);
			// onPostExecute does not read the result, so null is enough.
			return null;

		}
	}
}
