/*
 * Runs the online screens against a local NoiseServer on port 80 that serves stubs/noises. The
 * tests cover the list, the details, voting, downloading and installing, a name clash with a noise
 * made locally, unwritable storage, an unknown id, and a server that is down or never answers.
 * AsyncTasks run inline, and waitFor or idle drains the main looper so that the views reflect the
 * server's answers before assertions.
 */
package com.fenvitec.nn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.NoiseServer;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {

	private static NoiseServer server;
	private SharedPreferences settings;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server for the whole class. Tests that stop it restart it in finally, so later tests
		// still find it.
		server = new NoiseServer(new File("stubs/noises"), 80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		// Background tasks run on the calling thread, so their work is done before the click or
		// setup that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Writable storage by default; one test switches it to read-only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		// A new ANDROID_ID in every test, so anything the app sends keyed by it starts as a new
		// device each time.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about 5 s, running main-looper work each time. It
	 * never fails by itself; a timeout shows up in the assertions that follow.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private InternetAllNN openList() {
		Robolectric.buildActivity(MainMenu.class).setup();
		InternetAllNN list = Robolectric.buildActivity(InternetAllNN.class, new Intent(RuntimeEnvironment.getApplication(), InternetAllNN.class)).setup().get();
		// Delivers the list results that were posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Makes a noise of this name in the wizard, as the picker's "+" opens it. */
	private void makeInTheWizard(String name) {
		// Three next taps move from sound to background to item to touch method. Leaving the item
		// step empty makes the record store "x", as the rename test expects.
		Robolectric.buildActivity(ChangeNoise.class).setup();
		ModifyNastyNoise wizard = Robolectric.buildActivity(ModifyNastyNoise.class).setup().get();
		WizardTest.pick(wizard, R.id.loadN, "/music/" + name + ".ogg");
		wizard.findViewById(R.id.next).performClick();
		WizardTest.pick(wizard, R.id.loadImages, GameTest.ART + "marble.png");
		wizard.findViewById(R.id.next).performClick();
		wizard.findViewById(R.id.next).performClick();
		wizard.findViewById(R.id.touchForWhir).performClick();
		((EditText) wizard.findViewById(R.id.noiseName)).setText(name);
		wizard.findViewById(R.id.next).performClick();
	}

	private TextView row(InternetAllNN list, int position) {
		ListView view = list.getListView();
		// A null convertView makes the adapter inflate a fresh row.
		View row = view.getAdapter().getView(position, null, view);
		return row.findViewById(R.id.name);
	}

	private InternetInfoNN openDetails(InternetAllNN list, int position) throws InterruptedException {
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		// Robolectric records the started intent but does not launch it, so the details activity
		// is built from it here.
		InternetInfoNN info = Robolectric.buildActivity(InternetInfoNN.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The details screen is loaded once its download progress bar is gone.
		waitFor(() -> info.findViewById(R.id.pb_download).getVisibility() == View.GONE);
		return info;
	}

	private static String text(InternetInfoNN info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	private static int image(InternetInfoNN info, int id) {
		return shadowOf(((ImageView) info.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsTheServersNoisesAndOpensOne() throws Exception {
		InternetAllNN list = openList();
		assertEquals(2, list.getListView().getAdapter().getCount());
		TextView howl = row(list, 0);
		assertEquals("Howl", howl.getText().toString());
		// A bold name marks a noise that is not installed; after installing, the download test
		// expects the default typeface.
		assertEquals(Typeface.DEFAULT_BOLD, howl.getTypeface());
		list.getListView().performItemClick(list.getListView().getAdapter().getView(0, null, list.getListView()), 0, 0);
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(InternetInfoNN.class.getName(), details.getComponent().getClassName());
		// The details screen gets the server id and an installed flag of "0" as string extras.
		assertEquals("1", details.getStringExtra("nid"));
		assertEquals("0", details.getStringExtra("wasinstalled"));
	}

	@Test
	public void detailsShowTheNoise() throws Exception {
		InternetInfoNN info = openDetails(openList(), 0);
		assertEquals("Howl", text(info, R.id.n_name));
		assertEquals("by Wolf", text(info, R.id.n_autor));
		assertEquals("es", text(info, R.id.n_item));
		assertEquals("rub for whir", text(info, R.id.n_touchmethod));
		assertEquals("Size: 2 KB", text(info, R.id.n_size));
		assertEquals("2013-05-01", text(info, R.id.n_datecreated));
		assertTrue(text(info, R.id.n_description).startsWith("A wolf howls"));
		assertNotNull(((ImageView) info.findViewById(R.id.n_background)).getDrawable());
		assertEquals(R.drawable.download, image(info, R.id.downloadButton));
	}

	@Test
	public void votesAreSentAndShown() throws Exception {
		InternetInfoNN info = openDetails(openList(), 1);
		// Empty before any vote from this device.
		assertEquals("", text(info, R.id.votestextview));
		info.findViewById(R.id.like).performClick();
		// A second of looper time lets the delayed vote updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1/0", text(info, R.id.votestextview));
		assertEquals(R.drawable.like_on, image(info, R.id.like));
		// Switching to dislike moves the count over, from 1/0 to 0/1, and turns like off.
		info.findViewById(R.id.dislike).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0/1", text(info, R.id.votestextview));
		assertEquals(R.drawable.dislike_on, image(info, R.id.dislike));
		assertEquals(R.drawable.like_off, image(info, R.id.like));

		// With the server down, a failed vote must hide its progress bar, restore the buttons and
		// keep the last counts.
		server.stop();
		try {
			info.findViewById(R.id.like).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			startServer();
		}
		assertEquals(View.GONE, info.findViewById(R.id.pb_votes).getVisibility());
		assertEquals(1f, info.findViewById(R.id.dislike).getAlpha(), 0.01f);
		assertEquals("0/1", text(info, R.id.votestextview));
	}

	@Test
	public void downloadInstallsTheNoiseAndPlayStartsIt() throws Exception {
		InternetAllNN list = openList();
		InternetInfoNN info = openDetails(list, 0);
		int installs = Integer.parseInt(text(info, R.id.n_installs));
		// A first attempt with the server down must toast, keep the download button, and install
		// nothing.
		server.stop();
		try {
			info.findViewById(R.id.downloadButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			startServer();
		}
		assertEquals("Sorry, can't download nasty noise :(", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.download, image(info, R.id.downloadButton));
		assertEquals(View.VISIBLE, info.findViewById(R.id.downloadButton).getVisibility());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.play_internet_noise_word).getVisibility());
		assertFalse(MainMenu.noisesManager.exist("Howl"));
		info.findViewById(R.id.downloadButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, info.findViewById(R.id.play_internet_noise_word).getVisibility());
		assertEquals(installs + 1, Integer.parseInt(text(info, R.id.n_installs)));
		// The higher install count must come from the server again on a fresh details screen.
		assertEquals(installs + 1, Integer.parseInt(text(openDetails(list, 0), R.id.n_installs)));
		assertEquals(R.drawable.done_exist, image(info, R.id.downloadButton));
		assertEquals(Typeface.DEFAULT, row(list, 0).getTypeface());
		ListView rows = list.getListView();
		// Row 1's view is reused for row 0, which must be restyled as installed (black text)
		// rather than keep row 1's look.
		View recycled = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
		assertEquals(Color.BLACK, ((TextView) recycled.findViewById(R.id.name)).getCurrentTextColor());
		// A newly built list must also show the noise as installed.
		assertEquals(Typeface.DEFAULT, row(openList(), 0).getTypeface());
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvitec.nn/files");
		assertTrue(new File(files, "howl.wav").isFile());
		assertTrue(new File(files, "bone.png").isFile());
		// Files end up in the app's external files folder, and the temp folder is left empty.
		assertEquals(0, new File(files, "temp").list().length);
		assertTrue(settings.getString("allnoises", "").endsWith("|Howl|"));

		// Play stores the noise as the chosen one and starts the game with it.
		info.findViewById(R.id.play_internet_noise).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent game = shadowOf(info).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("Howl", settings.getString("noise", null));
		GameActivity playing = Robolectric.buildActivity(GameActivity.class, game).setup().get();
		assertNotNull(((ImageView) playing.findViewById(R.id.clientview)).getDrawable());

		// Deleting through the game menu must make the details offer the download again and hide
		// play.
		shadowOf(playing).clickMenuItem(R.id.deleteNoise);
		info = openDetails(list, 0);
		assertEquals(R.drawable.download, image(info, R.id.downloadButton));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.play_internet_noise).getVisibility());
	}

	@Test
	public void aNoiseMadeInTheWizardIsRenamedOnProceed() throws Exception {
		InternetAllNN list = openList();
		// The server's noise at position 1 is also called "Drip", which clashes with this local
		// one.
		makeInTheWizard("Drip");
		InternetInfoNN info = openDetails(list, 1);
		assertEquals(R.drawable.download_attention, image(info, R.id.downloadButton));
		info.findViewById(R.id.downloadButton).performClick();
		// Proceeding on the clash dialog renames the local noise in place: it keeps its position,
		// its record moves to "Drip 2", and the choice follows. The downloaded "Drip" is appended
		// with type 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainMenu.constantnoises + "Drip 2|Drip|", settings.getString("allnoises", null));
		assertEquals("/music/Drip.ogg|" + GameTest.ART + "marble.png|x|touch for whir|", settings.getString("Drip 2", null));
		assertEquals("Drip 2", settings.getString("noise", null));
		assertTrue(settings.getString("Drip", "").endsWith("|x|touch for whir|3|"));
	}

	@Test
	public void storageThatIsNotWritableGivesAToast() throws Exception {
		// Read-only storage must show the attention icon and refuse the download with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		InternetInfoNN info = openDetails(openList(), 0);
		assertEquals(R.drawable.attention, image(info, R.id.downloadButton));
		info.findViewById(R.id.downloadButton).performClick();
		assertEquals("Sorry, can't access storage to save nasty noise :(", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownNoiseIsReportedDeleted() throws Exception {
		openList();
		// An id the server does not know must toast and close the details.
		InternetInfoNN info = Robolectric.buildActivity(InternetInfoNN.class, new Intent().putExtra("nid", "99")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Sorry. This Nasty Noise was deleted :(", ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
	}

	@Test
	public void noAnswerClosesTheList() throws Exception {
		// With no server, the list fails to parse and closes.
		server.stop();
		try {
			assertTrue(openList().isFinishing());
			assertEquals("Can't parse data from server.", ShadowToast.getTextOfLatestToast());
		} finally {
			startServer();
		}
		// Dropping tasks means the request never runs; after 10 s of looper time the list must
		// report a time-out and close.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		InternetAllNN list = openList();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Server Connection Time Out Please try again Later.", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}
}
