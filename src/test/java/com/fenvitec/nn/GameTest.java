/*
 * Robolectric tests for the noise picker and the game screen. Each test opens GameActivity for one
 * noise, sends touch events to its root layout, and checks the background drawable and the state
 * of the last MediaPlayer created. The players are captured through ShadowMediaPlayer listeners
 * set before each test.
 */
package com.fenvitec.nn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Resolved from the working directory, so the tests must run from the module root for these
	 * image files to be found.
	 */
	static final String ART = new File("src/main/res/drawable").getAbsolutePath() + "/";
	private SharedPreferences settings;
	private MediaPlayer player;
	private int players;
	private GameActivity game;

	@Before
	public void setUp() {
		// Every data source reports a 500 ms duration and no preparation delay, so any path, even
		// a missing one, can be played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
		// Keeps the latest player for the helpers below and counts how many have been made.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> { player = created; players++; });
		settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private void play(String noise) {
		// setup() takes the activity through create, start and resume, so it is ready for touches
		// when this returns.
		game = Robolectric.buildActivity(GameActivity.class, new Intent().putExtra("Noise", noise)).setup().get();
	}

	private void touch(int action, float x, float y) {
		// Each event has time 0 and no meta state. It goes to R.id.rel, the view the game listens
		// on.
		game.findViewById(R.id.rel).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private int background() {
		// The resource id the background drawable was inflated from, which lets it be compared
		// with R.drawable constants.
		return shadowOf(game.findViewById(R.id.rel).getBackground()).getCreatedFromResId();
	}

	private int sound() {
		return shadowOf(player).getSourceResId();
	}

	private boolean playing() {
		return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void pickerListsTheNoisesAndStoresThePick() {
		settings.edit().putString("allnoises", MainMenu.constantnoises + "Mine|").commit();
		ChangeNoise picker = Robolectric.buildActivity(ChangeNoise.class).setup().get();
		ListView list = picker.getListView();
		// Nine rows are expected: the stored names with "Mine" at index 7, and "+" appended last.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Mine", list.getAdapter().getItem(7));
		assertEquals("+", list.getAdapter().getItem(8));
		// Picking "+" must not store a choice; row 2, "Glass", then stores and returns it.
		list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
		assertNull(settings.getString("noise", null));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("Glass", settings.getString("noise", null));
		assertEquals("Glass", shadowOf(picker).getResultIntent().getStringExtra("Noise"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void balloonPopsAfterThreeToFiveTouchesAndATapBringsItBack() {
		play("Balloon");
		// Five rounds check that tapping after a pop resets the balloon and that the pop repeats.
		for (int round = 0; round < 5; round++) {
			assertEquals(R.drawable.balloon, background());
			int touches = 0;
			// The cap of 6 makes a balloon that never pops fail the range check below instead of
			// looping forever.
			while (background() == R.drawable.balloon && touches < 6) {
				touch(MotionEvent.ACTION_DOWN, 50, 50);
				touch(MotionEvent.ACTION_MOVE, 80, 80);
				touch(MotionEvent.ACTION_UP, 80, 80);
				touches++;
			}
			assertTrue("popped after " + touches, touches >= 3 && touches <= 5);
			assertEquals(R.drawable.bpopped, background());
			assertEquals(R.raw.bpop, sound());
			// A click on the root brings back the unpopped balloon for the next round.
			game.findViewById(R.id.rel).performClick();
		}
	}

	@Test
	public void microphoneVolumeFallsWithTheDistanceFromItsAnchor() {
		play("Microphone");
		assertEquals(R.raw.mic, sound());
		assertTrue(player.isLooping());
		int width = game.getWindowManager().getDefaultDisplay().getWidth();
		int height = game.getWindowManager().getDefaultDisplay().getHeight();
		// The anchor is at half the width and a sixth of the height, and volume there is expected
		// to be full.
		touch(MotionEvent.ACTION_DOWN, width / 2, height / 6);
		assertTrue(playing());
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0.01f);
		// Moves halfway from the anchor to the bottom edge. For a height of 800, the anchor is at
		// 133 and y is 133 + 333 = 466, and half volume is expected there.
		touch(MotionEvent.ACTION_MOVE, width / 2, height / 6 + (height - height / 6) / 2);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.01f);
		touch(MotionEvent.ACTION_UP, 0, 0);
		assertFalse(playing());
	}

	@Test
	public void glassPlaysANewPenClipOnEachTouch() {
		play("Glass");
		assertEquals(R.drawable.steklo, background());
		// Counts players from here so the two presses below can be shown to create exactly two new
		// ones.
		int before = players;
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		MediaPlayer first = player;
		touch(MotionEvent.ACTION_MOVE, 40, 40);
		assertTrue(playing());
		// Each move picks one of the pen clips, pen0 through pen5.
		assertTrue(sound() >= R.raw.pen0 && sound() <= R.raw.pen5);
		touch(MotionEvent.ACTION_UP, 40, 40);
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(before + 2, players);
		// The player from the first press must be released once the next press replaces it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void babiesPlayWhileThePacifierIsOff() {
		play("Babies");
		View pacifier = game.findViewById(R.id.item);
		assertEquals(View.VISIBLE, pacifier.getVisibility());
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(View.INVISIBLE, pacifier.getVisibility());
		assertTrue(playing());
		touch(MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.VISIBLE, pacifier.getVisibility());
		assertFalse(playing());
	}

	@Test
	public void rubbedNoisesPlayOnlyWhileTheFingerMoves() {
		String[] noises = { "Violin", "Marble", "Chalkboard" };
		int[] sounds = { R.raw.skrip, R.raw.scrap, R.raw.nails };
		int[] backgrounds = { R.drawable.skripka, R.drawable.marble, R.drawable.board };
		for (int i = 0; i < noises.length; i++) {
			play(noises[i]);
			assertEquals(sounds[i], sound());
			assertEquals(backgrounds[i], background());
			touch(MotionEvent.ACTION_DOWN, 10, 10);
			touch(MotionEvent.ACTION_MOVE, 30, 30);
			assertTrue(playing());
			// A move of one pixel must stop the sound, so only a move large enough counts as
			// rubbing.
			touch(MotionEvent.ACTION_MOVE, 31, 31);
			assertFalse(playing());
			touch(MotionEvent.ACTION_MOVE, 60, 60);
			touch(MotionEvent.ACTION_UP, 60, 60);
			assertFalse(playing());
		}
	}

	@Test
	public void customNoisePlaysFromItsRecordAndALostFileGivesAToast() {
		// Record fields are sound, background, item and touch method. The sound path need not
		// exist, because of the media info provider above.
		settings.edit().putString("Ball", "/sounds/mine.ogg|" + ART + "marble.png|" + ART + "soska.png|touch for whir|").commit();
		play("Ball");
		ImageView clientview = game.findViewById(R.id.clientview);
		assertNotEquals(null, clientview.getDrawable());
		assertTrue(player.isLooping());
		assertEquals(DataSource.toDataSource("/sounds/mine.ogg"), shadowOf(player).getDataSource());
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(View.INVISIBLE, game.findViewById(R.id.item).getVisibility());
		assertTrue(playing());

		// The background file does not exist and the item is "x", meaning none. The game must show
		// a toast but still play on rubbing.
		settings.edit().putString("Lost", "/sounds/lost.ogg|/nowhere/lost.png|x|rub for whir|").commit();
		play("Lost");
		assertEquals("lost background! :'(", ShadowToast.getTextOfLatestToast());
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 40);
		assertTrue(playing());
	}

	@Test
	public void menuChangesTheNoiseOrClosesTheGame() {
		play("Violin");
		shadowOf(game).clickMenuItem(R.id.changeNoise);
		Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ChangeNoise.class.getName(), picker.getComponent().getClassName());
		// -1 is Activity.RESULT_OK; a picked name reloads the game with that noise.
		shadowOf(game).receiveResult(picker, -1, new Intent().putExtra("Noise", "Glass"));
		assertEquals(R.drawable.steklo, background());
		shadowOf(game).receiveResult(picker, -1, new Intent().putExtra("Noise", "+"));
		Intent wizard = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ModifyNastyNoise.class.getName(), wizard.getComponent().getClassName());
		// 0 is Activity.RESULT_CANCELED, and leaving the picker this way finishes the game.
		shadowOf(game).receiveResult(picker, 0, null);
		assertTrue(game.isFinishing());
	}

	@Test
	public void deleteIsHiddenForBuiltInsAndRemovesAUsersNoise() {
		Robolectric.buildActivity(MainMenu.class).setup();
		play("Balloon");
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		// A built-in noise must not offer delete.
		assertFalse(menu.findItem(R.id.deleteNoise).isVisible());

		// "HotDog" comes before "Dog", so deleting "Dog" must remove only the exact name and leave
		// "HotDog|" intact.
		settings.edit().putString("allnoises", MainMenu.constantnoises + "HotDog|Dog|")
			.putString("Dog", "/s.ogg|" + ART + "marble.png|x|rub for whir|").putString("noise", "Dog").commit();
		play("Dog");
		game.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.deleteNoise).isVisible());
		shadowOf(game).clickMenuItem(R.id.deleteNoise);
		// Delete removes the name, its record and the current choice, then opens the picker.
		assertEquals(MainMenu.constantnoises + "HotDog|", settings.getString("allnoises", null));
		assertFalse(settings.contains("Dog"));
		assertFalse(settings.contains("noise"));
		assertEquals(ChangeNoise.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
