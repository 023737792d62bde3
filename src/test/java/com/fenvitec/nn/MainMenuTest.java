/*
 * Robolectric tests for the main menu. They cover its labels and font, the launch counter kept as
 * "rate" in the "settings" preferences, the rating dialog, and where each button leads. Every
 * launch builds a fresh MainMenu through setup and reads the activity it started next.
 */
package com.fenvitec.nn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private SharedPreferences settings;
	private MediaPlayer player;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		// Keeps the last player made, which is the one the clicked button plays.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private MainMenu launch() {
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	private Intent click(MainMenu menu, int id) {
		menu.findViewById(id).performClick();
		// Returns the intent the click started, or null if it started none.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void launchShowsTheMenuInTheAppFontAndCountsLaunches() {
		MainMenu menu = launch();
		TextView head = menu.findViewById(R.id.head);
		assertEquals("Nasty Noises", head.getText().toString());
		assertEquals("whir", ((Button) menu.findViewById(R.id.whir)).getText().toString());
		assertEquals("more apps", ((Button) menu.findViewById(R.id.moreapps)).getText().toString());
		assertEquals("tell a friend", ((Button) menu.findViewById(R.id.staf)).getText().toString());
		assertNotSame(Typeface.DEFAULT, ((Button) menu.findViewById(R.id.staf)).getTypeface());
		// From an empty store, the first launch leaves "rate" at 2 and the next at 3, and neither
		// shows a dialog.
		assertEquals(2, settings.getInt("rate", 1));
		launch();
		assertEquals(3, settings.getInt("rate", 1));
		// Each getInt default differs from the expected value, so a missing key fails the check.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void thirdLaunchDialog() {
		// Stored 3 makes the next launch the one that shows the rating dialog.
		settings.edit().putInt("rate", 3).commit();
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void ratingDialogOnTheThirdLaunchStoresTheAnswer() {
		thirdLaunchDialog();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, settings.getInt("rate", 1));
		// The store page is expected to be started from the application, not the menu activity.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("details?id="));

		thirdLaunchDialog();
		answer(DialogInterface.BUTTON_NEUTRAL);
		// "Later" sets the count back to 1, so the dialog comes again after more launches.
		assertEquals(1, settings.getInt("rate", 0));

		thirdLaunchDialog();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, settings.getInt("rate", 1));
		MainMenu menu = launch();
		// At 0 launches stop counting, and the dialog opens only from a click on the head.
		assertEquals(0, settings.getInt("rate", 1));
		menu.findViewById(R.id.head).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void whirOpensThePickerUntilANoiseIsChosen() {
		MainMenu menu = launch();
		assertEquals(ChangeNoise.class.getName(), click(menu, R.id.whir).getComponent().getClassName());
		// Once a noise is chosen, whir skips the picker and starts the game with that noise.
		settings.edit().putString("noise", "Glass").commit();
		Intent game = click(menu, R.id.whir);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Glass", game.getStringExtra("Noise"));
	}

	@Test
	public void pickerResultStartsTheGameOrTheWizard() {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		Intent picker = click(menu, R.id.whir);
		// -1 is Activity.RESULT_OK; "+" from the picker opens the wizard, and the wizard's result
		// starts the game.
		shadowOf(menu).receiveResult(picker, -1, new Intent().putExtra("Noise", "+"));
		Intent wizard = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(ModifyNastyNoise.class.getName(), wizard.getComponent().getClassName());
		shadowOf(menu).receiveResult(wizard, -1, new Intent().putExtra("Noise", "Mine"));
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Mine", game.getStringExtra("Noise"));
	}

	@Test
	public void tellAFriendAndMoreAppsPlayAndOpenTheirPages() {
		MainMenu menu = launch();
		Intent chooser = click(menu, R.id.staf);
		// Each button plays its own sound before opening its page: magic2 for staf and magic1 for
		// more apps.
		assertEquals(R.raw.magic2, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this cool app"));
		Intent more = click(menu, R.id.moreapps);
		assertEquals(R.raw.magic1, shadowOf(player).getSourceResId());
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().contains("developer?id="));
	}
}
