package fr.caldano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.sylanex.alliancepn.R;

/**
 * Configuration locale du SDK, portée par l'activité qui lance AppsPanel.
 * Utilisée quand la configuration en ligne n'est pas disponible.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface APConfiguration {
	String appName();
	String appkey();
	String projectID() default "0";
	String myActivity() default "DemoAppsPanelActivity";
	int notificationIcon() default R.drawable.ic_launcher;
	boolean activatePub() default false;
	boolean activatePush() default false;
	boolean activateSondage() default false;
	boolean activateLocation() default false;
	boolean activateAppreciation() default false;
	boolean activateCrashReport() default false;
}
