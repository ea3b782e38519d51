package com.sylanex.alliancepn;

import android.os.Bundle;

import fr.caldano.APConfiguration;
import fr.caldano.AppsPanel;
import fr.caldano.Parameters;

import org.apache.cordova.DroidGap;

/**
 * Le paramètre myActivity correspond au nom de la classe lancée à l'ouverture d'un PUSH.
 */

@APConfiguration(appName="alliancepn", appkey="YOUR_APP_KEY", projectID="YOUR_PROJECT_ID",myActivity="SplashScreenForPushActivity",notificationIcon=R.drawable.ic_launcher)
public class MainActivity extends DroidGap{

	//Contient le SDK AppsPanel qui gère les notifications
	private static AppsPanel appsPanel;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splaschscreen);

		//on met a jour les options de phonegap, exemple d'optionnel :
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.loadUrl("file:///android_asset/www/index.html", 7000);

		//Initialisation du SDK AppsPanel
		if(appsPanel==null){
			appsPanel=new AppsPanel(getWindow(), this);
		}else{
			AppsPanel.myWindow = Parameters.window = getWindow();
		}
	}

	@Override
	protected void onResume() {
		//Mise en place de la fonction de localisation en resume
		appsPanel.launchLocation();
		super.onResume();
	}
	
}
