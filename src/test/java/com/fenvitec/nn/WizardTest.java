/*
 * Robolectric tests that drive the noise wizard (ModifyNastyNoise) through its steps: sound,
 * background, item, touch method and name. The @Before opens the wizard the way a user would, from
 * MainMenu through the ChangeNoise list, so the wizard gets the menu's real intent. pick()
 * imitates the system file picker by giving each path its own content Uri and a cursor for it. The
 * shared player field always holds the newest MediaPlayer, so a test can check that a replaced or
 * finished player was released. The tests check visibility, labels, toasts, saved preferences and
 * the result handed back to the menu.
 */
package com.fenvitec.nn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private MainMenu menu;
	private Intent wizardIntent;
	private ActivityController<ModifyNastyNoise> wizardController;
	private ModifyNastyNoise wizard;
	private MediaPlayer player;

	@Before
	public void openTheWizardFromTheMainMenu() {
		// Every source reports a 500 ms duration with no preparation delay, so a player can
		// prepare a path that has no file behind it on the test machine.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		// Each new MediaPlayer overwrites player, so a test can copy the field before a later pick
		// and still hold the earlier player.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.whir).performClick();
		ChangeNoise picker = Robolectric.buildActivity(ChangeNoise.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = picker.getListView();
		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
		// The request popped here belongs to ChangeNoise. Popping it also leaves the wizard's
		// request next in the queue. -1 is RESULT_OK.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, -1, shadowOf(picker).getResultIntent());
		wizardIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
		wizardController = Robolectric.buildActivity(ModifyNastyNoise.class, wizardIntent).setup();
		wizard = wizardController.get();
	}

	private View view(int id) {
		return wizard.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps the button that opens a picker and answers as Android's picker does, with a content Uri. */
	static void pick(Activity wizard, int button, final String path) {
		wizard.findViewById(button).performClick();
		// Hashing the path gives each path a different Uri, so later picks in one test don't reuse
		// an earlier cursor.
		Uri uri = Uri.parse("content://com.example.files/" + path.hashCode());
		shadowOf(wizard.getContentResolver()).setCursor(uri, new BaseCursor() {
			// Any column the wizard asks for maps to index 0 and reads back as path, so the wizard
			// sees the picked path whatever column name it queries.
			@Override public boolean moveToFirst() { return true; }
			@Override public int getColumnIndex(String column) { return 0; }
			@Override public String getString(int column) { return path; }
			@Override public void close() { }
		});
		// Popping the wizard's own picker request also keeps the queue in step for the next pick.
		shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivityForResult().intent, -1, new Intent().setData(uri));
	}

	@Test
	public void wizardMakesANoiseThatTheMenuThenPlays() {
		// Next stays hidden until a sound has been picked.
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		pick(wizard, R.id.loadN, "/music/old.ogg");
		MediaPlayer replaced = player;
		pick(wizard, R.id.loadN, "/music/scream.ogg");
		// Picking a second sound must move the first player to END, which means it was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
		MediaPlayer chosen = player;
		// Only the file name is shown, not the folder.
		assertEquals("scream.ogg", text(R.id.infoText));
		view(R.id.playN).performClick();
		assertEquals("stop", text(R.id.playN));
		view(R.id.playN).performClick();
		// The label has two spaces between the words, and the test expects exactly that.
		assertEquals("play  noise", text(R.id.playN));

		view(R.id.next).performClick();
		assertEquals(wizard.getString(R.string.chooseBgn), text(R.id.nnText));
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		pick(wizard, R.id.loadImages, GameTest.ART + "marble.png");
		assertTrue(((ImageView) view(R.id.prevBgn)).getDrawable() != null);
		view(R.id.prevBgn).performClick();
		// The toast must end with the display height followed by ")".
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("x" + wizard.getWindowManager().getDefaultDisplay().getHeight() + ")"));

		view(R.id.next).performClick();
		pick(wizard, R.id.loadImages, GameTest.ART + "soska.png");
		// The clear button appears only once an item image is loaded.
		assertEquals(View.VISIBLE, view(R.id.clearItem).getVisibility());

		view(R.id.next).performClick();
		// On the touch-method step, Next stays hidden until a method is chosen. Choosing one
		// reveals the name field.
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		view(R.id.rubForWhir).performClick();
		assertEquals(View.VISIBLE, view(R.id.noiseName).getVisibility());
		((EditText) view(R.id.noiseName)).setText("Scream");
		assertEquals(wizard.getString(R.string.done), text(R.id.next));
		view(R.id.next).performClick();

		assertTrue(wizard.isFinishing());
		wizardController.destroy();
		// Destroying the finished wizard must release the sound player it kept.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(chosen).getState());
		Intent result = shadowOf(wizard).getResultIntent();
		assertEquals("Scream", result.getStringExtra("Noise"));
		assertEquals(MainMenu.constantnoises + "Scream|", wizard.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("allnoises", null));
		assertEquals("Scream", wizard.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("noise", null));
		// Returning the result to the menu must start GameActivity, and that game must show the
		// new noise's image.
		shadowOf(menu).receiveResult(wizardIntent, -1, result);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		GameActivity playing = Robolectric.buildActivity(GameActivity.class, game).setup().get();
		assertTrue(((ImageView) playing.findViewById(R.id.clientview)).getDrawable() != null);
	}

	/** Loads a sound and a background and goes on to the item step. */
	private void toTheItemStep() {
		pick(wizard, R.id.loadN, "/music/scream.ogg");
		view(R.id.next).performClick();
		pick(wizard, R.id.loadImages, GameTest.ART + "marble.png");
		view(R.id.next).performClick();
	}

	@Test
	public void itemMustBeAPngOrGifAndCanBeCleared() {
		toTheItemStep();
		pick(wizard, R.id.loadImages, "/pictures/photo.jpg");
		// A JPEG is refused with a toast, and no item is set, so the clear button stays hidden.
		assertEquals("This is not a PNG/GIF file.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view(R.id.clearItem).getVisibility());
		pick(wizard, R.id.loadImages, GameTest.ART + "soska.png");
		// Running the pending main-looper work lets layout happen. Without it, the sizes and
		// positions below would be zero.
		shadowOf(Looper.getMainLooper()).idle();
		View window = wizard.getWindow().getDecorView();
		for (int id : new int[] { R.id.next, R.id.back, R.id.clearItem }) {
			int[] at = new int[2];
			view(id).getLocationInWindow(at);
			// Each button must have a nonzero size and lie wholly inside the decor view, so none
			// is pushed off screen.
			assertTrue(at[0] >= 0 && at[1] >= 0 && view(id).getWidth() > 0 && view(id).getHeight() > 0
					&& at[0] + view(id).getWidth() <= window.getWidth() && at[1] + view(id).getHeight() <= window.getHeight());
		}
		view(R.id.clearItem).performClick();
		assertEquals(View.INVISIBLE, view(R.id.clearItem).getVisibility());
		view(R.id.next).performClick();
		view(R.id.touchForWhir).performClick();
		((EditText) view(R.id.noiseName)).setText("Plain");
		view(R.id.next).performClick();
		// The noise is stored under its name as sound, background, item and touch label, each
		// followed by "|". A cleared item is saved as "x".
		assertEquals("/music/scream.ogg|" + GameTest.ART + "marble.png|x|touch for whir|",
				wizard.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("Plain", null));
	}

	@Test
	public void nameChecksAndTheBackStep() {
		toTheItemStep();
		view(R.id.next).performClick();
		view(R.id.touchForWhir).performClick();
		EditText name = (EditText) view(R.id.noiseName);
		name.setText("Glass");
		assertEquals("Name exist: Glass", text(R.id.infoText));
		assertEquals(Color.RED, ((TextView) view(R.id.infoText)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		name.setText("");
		assertEquals(View.INVISIBLE, view(R.id.next).getVisibility());
		name.setText("Glassy");
		assertEquals(View.VISIBLE, view(R.id.next).getVisibility());

		// Going back from the name step hides the name field and changes the button label from
		// Done back to Next.
		view(R.id.back).performClick();
		assertEquals(wizard.getString(R.string.chooseTouch), text(R.id.nnText));
		assertEquals(View.INVISIBLE, view(R.id.noiseName).getVisibility());
		assertEquals(wizard.getString(R.string.next), text(R.id.next));
		view(R.id.back).performClick();
		assertEquals(wizard.getString(R.string.chooseItem), text(R.id.nnText));
		view(R.id.back).performClick();
		assertEquals(wizard.getString(R.string.chooseBgn), text(R.id.nnText));
		view(R.id.back).performClick();
		assertEquals(wizard.getString(R.string.chooseNoise), text(R.id.nnText));
		// Back on the first step, the sound controls show again and Back is hidden, so there is no
		// step before it.
		assertEquals(View.VISIBLE, view(R.id.addNoiseLL).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.back).getVisibility());
	}
}
