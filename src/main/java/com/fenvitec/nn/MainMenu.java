/*
 * Main menu screen. On creation it styles three buttons with an asset font and see-through
 * backgrounds, creates the static database helper and noise manager, loads the noises, and reads
 * the saved noise and a launch counter from the "settings" preferences. The play button opens the
 * game when a noise is saved. Otherwise it opens the noise picker, whose result is handled in
 * onActivityResult: either the game starts or, for "+", the editor opens. The other two buttons
 * play a short sound and send share or view intents. The counter decides when the rating dialog
 * appears, and the dialog's buttons rewrite it.
 */
package com.fenvitec.nn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends Activity implements View.OnClickListener
{

    private TextView head;
    private Button whir, moreapps, staf;
    private Typeface tf;
    /**
     * Current noise name. Both "none" and "+" count as no usable noise and send the play button to
     * the picker.
     */
    static String Noise = "none";
    /**
     * One id shared by showDialog and onCreateDialog.
     */
    final int DIALOG = 1;
    private SharedPreferences sPref;
    private SharedPreferences.Editor ed;
    /**
     * Player for the menu sound effects. Any earlier player is released before a new one is
     * created, so at most one is held.
     */
    private MediaPlayer magic;

    /**
     * Launch counter: 1 and 2 count launches, 3 shows the rating dialog, 0 never asks. Other
     * values fall to the default branch and are left unchanged.
     */
    private int rate;

    // The noises, the store that keeps them and the database of installed web noises, shared by
    // the online screens.
    static DBHelper dbHelper;
    static NoisesManager noisesManager;
    static List<NoiseValues> noisesList = new ArrayList<NoiseValues>();

    /**
     * Names are separated by "|", including after the last one.
     */
    static final String constantnoises = "Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|";


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);


        tf = Typeface.createFromAsset(getAssets(), "fonts/bat_country.ttf");

        head = (TextView) findViewById(R.id.head);
        whir = (Button) findViewById(R.id.whir);
        moreapps = (Button) findViewById(R.id.moreapps);
        staf = (Button) findViewById(R.id.staf);

        whir.setOnClickListener(this);
        moreapps.setOnClickListener(this);
        staf.setOnClickListener(this);

        head.setTypeface(tf);
        whir.setTypeface(tf);
        moreapps.setTypeface(tf);
        staf.setTypeface(tf);

        // Alpha 0 hides each button's background drawable so only the styled text shows.
        whir.getBackground().setAlpha(0);
        moreapps.getBackground().setAlpha(0);
        staf.getBackground().setAlpha(0);

        // These statics are replaced every time this activity is created, so other screens see the
        // latest instances.
        dbHelper = new DBHelper(getApplicationContext());
        noisesManager = new NoisesManager(getApplicationContext());
        noisesManager.loadNoises();

        sPref = getSharedPreferences("settings", MODE_PRIVATE);
        Noise = sPref.getString("noise", "none");

        // Defaults to 1, so a fresh install starts counting at its first launch.
        rate = sPref.getInt("rate", 1);


        // Count launches and ask for a rating on the third one; 0 means never ask again
        switch (rate) {
            case 1:
                ed = sPref.edit();
                // Trace: the first launch reads 1 and stores 2, and the second stores 3. The third
                // reads 3 and shows the dialog without writing, so it reappears on every launch
                // until a dialog button rewrites the value.
                ed.putInt("rate", ++rate);
                ed.commit();
                break;

            case 2:
                ed = sPref.edit();
                ed.putInt("rate", ++rate);
                ed.commit();
                break;

            case 3:
                showDialog(DIALOG);
                break;

            default:
                break;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (magic != null) magic.release();
    }


    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.whir:
                // reset stops any playing effect and returns the player to idle without releasing
                // it. The share and more-apps cases release it later.
                if (magic != null) magic.reset();

                // Re-read from preferences, since onActivityResult overwrites the static value
                // without saving it.
                Noise = sPref.getString("noise", "none");

                // No usable noise saved yet: let the user pick one first
                if (Noise.equals("none") || Noise.equals("+")) {
                    Intent catchnoise = new Intent(this, ChangeNoise.class);
                    // Uses the same request code as the editor. onActivityResult checks neither
                    // the request code nor the result code.
                    startActivityForResult(catchnoise, 1);
                }
                else {
                    Intent startgame = new Intent(this, GameActivity.class);
                    startgame.putExtra("Noise", Noise);
                    startActivity(startgame);
                }

                break;


            case R.id.staf:
                if (magic != null) magic.release();

                magic = MediaPlayer.create(
                        getApplicationContext(),
                        R.raw.magic2);
                magic.start();

                Intent staf = new Intent(android.content.Intent.ACTION_SEND);
                staf.setType("text/plain");
                staf.putExtra(android.content.Intent.EXTRA_SUBJECT, "Nasty Noises Android App");
                staf.putExtra(android.content.Intent.EXTRA_TEXT, "Check out this cool app https://play.google.com/store/apps/details?id=com.example.nastynoises");
                startActivity(Intent.createChooser(staf, "Tell a friend about Nasty Noises"));
                break;

            case R.id.moreapps:
                if (magic != null) magic.release();

                magic = MediaPlayer.create(
                        getApplicationContext(),
                        R.raw.magic1);
                magic.start();

                Intent moreapps = new Intent(Intent.ACTION_VIEW);
                moreapps.setData(Uri.parse("https://play.google.com/store/apps/developer?id=exampledev"));
                startActivity(moreapps);
                break;
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // A screen that finishes without setting result data returns null here, and nothing more
        // happens.
        if (data != null) {

            Noise = data.getStringExtra("Noise");

            // The editor is started for a result with the same code, so its returned name comes
            // back here. A name other than "+" then starts the game.
            if (!Noise.equals("+")) {
                Intent startgame = new Intent(this, GameActivity.class);
                startgame.putExtra("Noise", Noise);
                startActivity(startgame);
            }
            else {
                Intent startprompt = new Intent(this, ModifyNastyNoise.class);
                startprompt.putExtra("Noise", Noise);
                startActivityForResult(startprompt, 1);
            }
        }
    }

    /**
     * Opens the rating dialog on demand, regardless of the counter.
     */
    public void onclick(View v) {
        showDialog(DIALOG);
    }


    /**
     * Both "Es!" and "Never!" store 0 so the dialog stops appearing. "Not now.." restarts the
     * count.
     */
    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent rating = new Intent(Intent.ACTION_VIEW);
                    rating.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.nastynoises"));
                    startActivity(rating);


                    ed = sPref.edit();
                    ed.putInt("rate", 0);
                    ed.commit();
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    ed = sPref.edit();
                    // After 1 is stored, the next launch stores 2 and the one after stores 3. The
                    // third launch then shows the dialog again.
                    ed.putInt("rate", 1);
                    ed.commit();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    ed = sPref.edit();
                    ed.putInt("rate", 0);
                    ed.commit();
                    break;
            }
        }
    };


    /**
     * The dialog is built through showDialog. Activity keeps the returned dialog per id, so this
     * runs once per activity instance.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("Can you rate Nasty Noise?");
            adb.setIcon(android.R.drawable.ic_dialog_info);
            adb.setPositiveButton("Es!", myClickListener);
            adb.setNeutralButton("Not now..", myClickListener);
            adb.setNegativeButton("Never!", myClickListener);

            return adb.create();
        }

        return super.onCreateDialog(id);
    }
}
