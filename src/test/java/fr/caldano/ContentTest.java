/*
 * Checks what the SDK shows from the web service's answers. That covers the message alert with its
 * kill and redirect buttons, the tutorial bounded by a launch count, and the ad dialog with its
 * image, link and delay. It also covers the poll dialog and the answer or cancel it reports.
 * Checks for absence use settle; checks for presence use shown or sent.
 */
package fr.caldano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sylanex.alliancepn.R;

import java.security.Permission;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.WebService;

/** Message, tutorial, ad, polls. */
public class ContentTest extends Harness {

	/**
	 * Sets the message fields. Kill and redirect are passed as the strings the service sends,
	 * "true" or "false".
	 */
	private void message(String kill, String redirect) {
		ws.set("message.TITLE", "Maintenance").set("message.CONTENT", "Le service sera coupé ce soir")
				.set("message.LINK", "http://www.example.com/infos")
				.set("message.Onclickkill", kill).set("message.Onclickredirect", redirect);
	}

	@Test
	public void messageShownAndOkWithKillEndsTheApp() throws Exception {
		message("true", "false");
		Activity activity = start(DemoAppsPanelActivity.class).get();
		AlertDialog alert = shown(AlertDialog.class);
		assertEquals("Maintenance", shadowOf(alert).getTitle());
		assertEquals("Le service sera coupé ce soir", shadowOf(alert).getMessage());

		// A one-element array lets the anonymous SecurityManager record the status; -1 means no
		// exit yet.
		int[] exit = { -1 };
		// Allows every permission but turns System.exit into an exception, so the exit is recorded
		// and the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} catch (IllegalStateException looperEnded) {
			// le fil du SDK s'est arrêté avec System.exit avant la fermeture du dialogue
		}
		try {
			await(() -> exit[0] == 0);
		} finally {
			// Removed in finally, so a failed wait does not leave exit blocked for later tests.
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageWithRedirectOpensTheLink() throws Exception {
		message("false", "true");
		start(DemoAppsPanelActivity.class);
		// When redirect is true, the link opens from the negative button.
		shown(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/infos", link.getDataString());
	}

	@Test
	public void noMessageNoAlert() throws Exception {
		// A content without a title must show no alert.
		ws.set("message.CONTENT", "sans titre");
		start(DemoAppsPanelActivity.class);
		settle();
		assertNull(find(AlertDialog.class));
	}

	@Test
	public void tutorialShownForItsLaunchesOnly() throws Exception {
		ws.set("tutorial.NUMBER", "2").set("tutorial.CONTENT", "<p>Touchez l'écran</p>");
		start(DemoAppsPanelActivity.class);
		WebView page = shown(Dialog.class).findViewById(R.id.webview);
		// With a NUMBER of 2 and no count stored by the test, the tutorial HTML is loaded as-is
		// into the dialog's web view.
		assertEquals("<p>Touchez l'écran</p>", shadowOf(page).getLastLoadData().data);
	}

	@Test
	public void tutorialNotShownPastItsLaunchCount() throws Exception {
		ws.set("tutorial.NUMBER", "2").set("tutorial.CONTENT", "<p>Touchez l'écran</p>");
		// A stored count equal to NUMBER is enough to hide the tutorial.
		app.getSharedPreferences("appspanel.pref", 0).edit().putInt("cpt_lancement", 2).commit();
		start(DemoAppsPanelActivity.class);
		settle();
		assertNull(find(Dialog.class));
	}

	@Test
	public void adShownOpensItsUrlAndIsDismissedAfterItsDelay() throws Exception {
		ws.set("config.PUB", "true").set("pub.URL", "http://www.example.com/promo")
				.set("pub.PICTURE", "http://sdk.lagenda.mobilehub.example/pub.png").set("pub.DELAY", "1");
		start(DemoAppsPanelActivity.class);
		Dialog ad = shown(Dialog.class);
		ImageView picture = ad.findViewById(R.id.pub);
		await(() -> picture.getDrawable() instanceof BitmapDrawable);
		// Waits for the downloaded bitmap; the served image is expected to be 160 wide.
		assertEquals(160, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		picture.performClick();
		assertEquals("http://www.example.com/promo", shadowOf(app).getNextStartedActivity().getDataString());

		// Up to 50 rounds of 100 ms real sleep plus 200 ms of looper time, so a 1 s delay has
		// ample room on either clock.
		for (int i = 0; i < 50 && ad.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(!ad.isShowing());
	}

	/**
	 * Poll 7 with answers 1 and 2. The dialog must list them in that order under the question.
	 */
	private AlertDialog poll() throws Exception {
		ws.set("config.POLLS", "true").set("poll.7.question", "Votre avis ?")
				.set("poll.7.answer.1", "Bien").set("poll.7.answer.2", "Moyen");
		start(DemoAppsPanelActivity.class);
		AlertDialog dialog = shown(AlertDialog.class);
		assertEquals("Votre avis ?", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] { "Bien", "Moyen" }, shadowOf(dialog).getItems());
		return dialog;
	}

	@Test
	public void pollAnswerSentAndThanked() throws Exception {
		AlertDialog dialog = poll();
		// Item index 1 is the second answer, so id 2 is expected.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Map<String, String> answer = sent("c2V0YW5zd2Vy").get(0);
		assertEquals("sdk.clientapp.mobilehub.example", answer.get("host"));
		assertEquals("7", WebService.decode(answer.get("id_sondage")));
		assertEquals("2", WebService.decode(answer.get("id_sondage_answer")));
		await(() -> "Merci d'avoir répondu au sondage !".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pollOkSendsThePreselectedFirstAnswer() throws Exception {
		// Without a click the first answer is preselected, so OK sends id 1.
		poll().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("1", WebService.decode(sent("c2V0YW5zd2Vy").get(0).get("id_sondage_answer")));
	}

	@Test
	public void pollCancelSent() throws Exception {
		poll().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel reports the poll id under its own action.
		assertEquals("7", WebService.decode(sent("Y2FuY2Vsc29uZGFnZQ==").get(0).get("id_sondage")));
	}
}
