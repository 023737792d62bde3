/*
 * A five-step wizard screen that builds a custom noise from an audio file, a background image, an
 * optional PNG/GIF item image, a touch mode and a name. NoiseMakingStep holds the current step:
 * onClick moves it forward or back by swapping which layouts and buttons are visible, and
 * onActivityResult reads it to decide what a picker result means. Pictures go through decodeFile,
 * scaled to the display, only for the previews; the file paths are what get stored. The last step
 * writes everything to the "settings" SharedPreferences, reloads MainMenu.noisesManager and
 * returns the name in the result intent. mPlayer is shared by the audio picker result and the play
 * button, and is released in onDestroy.
 */
package com.fenvitec.nn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class ModifyNastyNoise extends Activity implements OnClickListener{

	private Typeface tf;
	/**
	 * Name typed at the last step; saved as the record key and returned in the result intent under
	 * "Noise".
	 */
	private String Noise = "";
	private TextView nnText, infoText;
	private EditText noiseName;
	private LinearLayout addNoiseLL, touchLL, itemLL;
		
	/**
	 * noiseFilePath is set only after the chosen audio prepares without error; bgnFilePath stays
	 * null until a background decodes, which keeps next hidden on the background step;
	 * infoNoiseFileName is the last path segment shown on the first step.
	 */
	private String noiseFilePath = null, bgnFilePath = null, infoNoiseFileName;
	/**
	 * "x" marks that no item image is chosen; clearItem resets it to "x", and the value is stored
	 * as is in the saved record.
	 */
	private String itemFilePath = "x";
	/**
	 * Scratch holder for the path of the latest picker result, rewritten on every result.
	 */
	private static String FilePath = null;
	/**
	 * Keeps this description until a touch button replaces it with "touch for whir" or "rub for
	 * whir"; next at step 2 compares against the description to tell whether a choice was made,
	 * and the value becomes the fourth field of the saved record.
	 */
	private String touchMethod = "\"touch for whir\" - noise will play when you just touch a screen (item stable).\n"+
								"\"rub for whir\" - noise will play only when you rub a screen (item movable).";
	private MediaPlayer mPlayer = null;
	
	private Button playN, loadN, back, next, loadImages, clearitem, touchForWhir, rubForWhir;

	private ImageView prevBgn, prevItem;
	private Bitmap bgn, item;

	/**
	 * 0 = noise, 1 = background, 2 = item, 3 = touch mode, 4 = name.
	 */
	private int NoiseMakingStep = 0;
	/**
	 * badfileloaded is set when the last audio pick failed to prepare, so the play button
	 * re-prepares from noiseFilePath before playing.
	 */
	private boolean badfileloaded = false, nameHintPending = true;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pickers use request code 1, so the result is routed by NoiseMakingStep instead of
        // requestCode.
        if (data != null && resultCode == RESULT_OK) {
        	if (NoiseMakingStep == 0) {
        		FilePath = data.getData().getPath();
        		// A path that does not start with "/mn" is treated as a content URI, and the file
        		// path is read from the media DATA column of the first row.
        		if(!FilePath.regionMatches(0, "/mnt/", 0, 3)) {
        		Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        		cursor.moveToFirst();
        		final int idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        		FilePath = cursor.getString(idx);
        		cursor.close();}
        		try {
        			// The old player is released before a new one is made, so only one player is
        			// held at a time.
        			if (mPlayer != null) mPlayer.release();
        			mPlayer = new MediaPlayer();
        			// Resetting the label on completion matters because playN decides between
        			// start and stop from its label text.
        			mPlayer.setOnCompletionListener(new OnCompletionListener() {
        			    public void onCompletion(MediaPlayer mp) {
        			        	playN.setText("play  noise");
        			        }
        			    });       			
					mPlayer.setDataSource(FilePath);
					mPlayer.prepare();
        		// These updates run only after prepare succeeds; on failure the previous
        		// noiseFilePath is kept and next is left as it was.
        		noiseFilePath = FilePath;
        		infoNoiseFileName = FilePath.substring(FilePath.lastIndexOf("/")+1);
        		infoText.setText(infoNoiseFileName);
        		badfileloaded = false;
        		next.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(), "This is not an audio file or it lost:\n"+
			    			FilePath.substring(FilePath.lastIndexOf("/")+1), Toast.LENGTH_LONG).show();
						badfileloaded = true;
				}}
        	
        	if (NoiseMakingStep == 1) {
        		FilePath = data.getData().getPath();
        		if(!FilePath.regionMatches(0, "/mnt/", 0, 3)) {
				Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        		cursor.moveToFirst();
        		final int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        		FilePath = cursor.getString(idx);
        		cursor.close();}
        		try {
        			// The bitmap is only needed for the preview; the field is cleared afterward
        			// and only the path is kept.
        			bgn = decodeFile(FilePath);
            		prevBgn.setImageBitmap(bgn);
            		bgnFilePath = FilePath;
            		bgn = null;
            		next.setVisibility(View.VISIBLE);
         		} catch (Exception e) {
         			Toast.makeText(getApplicationContext(), "This is not an image file or it lost:\n"+
         					FilePath.substring(FilePath.lastIndexOf("/")+1), Toast.LENGTH_LONG).show();}
        	}

        	if (NoiseMakingStep == 2) {
        		FilePath = data.getData().getPath();
        		if(!FilePath.regionMatches(0, "/mnt/", 0, 3)) {
				Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        		cursor.moveToFirst();
        		final int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        		FilePath = cursor.getString(idx);
        		cursor.close();}
        		// The text after the last dot must be exactly "png" or "gif", so "a/b.png" passes
        		// while "a/b.jpg" only shows a toast.
        		if(!FilePath.substring(FilePath.lastIndexOf(".")+1).equals("png")
        		&&!FilePath.substring(FilePath.lastIndexOf(".")+1).equals("gif")
        		){Toast.makeText(getApplicationContext(), "This is not a PNG/GIF file.", 
        				Toast.LENGTH_SHORT).show();}
        		else {
        		try {
        			item = decodeFile(FilePath);
        			prevItem.setImageBitmap(item);
        			itemFilePath = FilePath;
        			item = null;
        			// Showing clearItem lets the user drop the item again, which resets
        			// itemFilePath to "x".
        			clearitem.setVisibility(View.VISIBLE);
        		} catch (Exception e) {
        			Toast.makeText(getApplicationContext(), "This is not an image file or it lost:\n"+
        					FilePath.substring(FilePath.lastIndexOf("/")+1), Toast.LENGTH_LONG).show();}
        	}}
		}

    }
	
	/**
	 * A file that can't be read or decoded throws, and the callers' catch of Exception handles that.
	 */
	private Bitmap decodeFile (String FilePath) {
		Bitmap d = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
        	// First pass reads only the image size, so no pixels are allocated.
        	o.inJustDecodeBounds = true;
        	FileInputStream fis1 = new FileInputStream(FilePath);
        	BitmapFactory.decodeStream(fis1, null, o);
        	fis1.close();

        	// The display height is the size limit for both width and height.
        	double IMAGE_MAX_SIZE =  getWindowManager().getDefaultDisplay().getHeight();
        	int scale=1;
        	if ((o.outHeight > IMAGE_MAX_SIZE) || (o.outWidth > IMAGE_MAX_SIZE)) {
        		// Picks a power-of-two sample size from the ratio. Example: a 3000 px side on an
        		// 800 px display gives log(800/3000)/log(0.5) ≈ 1.91, rounded to 2, so scale = 4
        		// and the decode is about 750 px.
        		scale=(int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
        	                             Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        	}

        	//Decode with inSampleSize
        	BitmapFactory.Options o2 = new BitmapFactory.Options();
        	o2.inSampleSize = scale;
        	FileInputStream fis2 = new FileInputStream(FilePath);
        	d = BitmapFactory.decodeStream(fis2, null, o2);
        	fis2.close();
        	Matrix matrix = new Matrix();
        	// The sampled bitmap is then stretched to exactly the display width and height, with
        	// each axis scaled on its own, so the aspect ratio is not kept.
        	matrix.postScale((float) getWindowManager().getDefaultDisplay().getWidth() / d.getWidth(), 
        	                 (float) getWindowManager().getDefaultDisplay().getHeight() / d.getHeight());
        	d = Bitmap.createBitmap(d, 0, 0, 
                                        d.getWidth(), d.getHeight(), matrix, true);
		} catch (IOException e) {throw new IllegalArgumentException(e);}
		return d;}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifynn);
        // Volume keys on this screen adjust the music stream used by the preview player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	    	
    	tf = Typeface.createFromAsset(getAssets(), "fonts/bat_country.ttf");    	
    	nnText   = (TextView)findViewById(R.id.nnText);
    	infoText   = (TextView)findViewById(R.id.infoText);
    	addNoiseLL = (LinearLayout)findViewById(R.id.addNoiseLL);
    	touchLL = (LinearLayout)findViewById(R.id.touchLL);
    	itemLL = (LinearLayout)findViewById(R.id.itemLL);
    	
    	playN = (Button)findViewById(R.id.playN);
    	loadN = (Button)findViewById(R.id.loadN);
    	back = (Button)findViewById(R.id.back);
    	next = (Button)findViewById(R.id.next);
    	
    	loadImages = (Button)findViewById(R.id.loadImages);
    	clearitem = (Button)findViewById(R.id.clearItem);
    	touchForWhir = (Button)findViewById(R.id.touchForWhir);
    	rubForWhir = (Button)findViewById(R.id.rubForWhir);
    	prevBgn = (ImageView)findViewById(R.id.prevBgn);
    	prevItem = (ImageView)findViewById(R.id.prevItem);
    	
    	noiseName = (EditText)findViewById(R.id.noiseName);
    	
    	playN.setOnClickListener(this);
    	loadN.setOnClickListener(this);
    	back.setOnClickListener(this);
    	next.setOnClickListener(this);

    	loadImages.setOnClickListener(this);
    	prevBgn.setOnClickListener(this);
    	prevItem.setOnClickListener(this);
    	clearitem.setOnClickListener(this);
    	touchForWhir.setOnClickListener(this);
    	rubForWhir.setOnClickListener(this);
    	// Checked on every change: an empty name, one containing "|", or one equal to an entry in
    	// ChangeNoise.noises hides next. A duplicate also shows a red warning and sets
    	// nameHintPending again.
    	noiseName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty name, or one with the list's separator "|", hides next. nameHintPending lets
				// the size hint be written only once per edit run, not on every keystroke.
				if(s.toString().equals("") || s.toString().contains("|")){next.setVisibility(View.INVISIBLE);nameHintPending=true;}
				else {if(nameHintPending){infoText.setTextColor(Color.GRAY);
									infoText.setText("Do not use large names. (32 max)");
									next.setVisibility(View.VISIBLE); nameHintPending = false;}
				// Each existing name is compared as a whole, case-sensitive string.
				for (int i = 0; i < ChangeNoise.noises.size(); i++) {String x = ChangeNoise.noises.get(i).toString();
				if(s.toString().equals(x)){infoText.setTextColor(Color.RED);
										  infoText.setText("Name exist: "+s);
										  next.setVisibility(View.INVISIBLE);
										  nameHintPending=true;}
				}
				}
					}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
    	
    	nnText.setTypeface(tf);
    	// The wizard starts on step 0 with only the noise controls shown.
    	addNoiseLL.setVisibility(View.VISIBLE);
    	// A zero background alpha leaves these buttons as bare text in the custom font.
    	back.getBackground().setAlpha(0);back.setTypeface(tf);
    	next.getBackground().setAlpha(0);next.setTypeface(tf);
    	playN.getBackground().setAlpha(0);playN.setTypeface(tf);
    	playN.setText("play  noise");
    	loadN.getBackground().setAlpha(0);loadN.setTypeface(tf);
    	loadN.setText("create  noise");
    	clearitem.getBackground().setAlpha(0);clearitem.setTypeface(tf);
    	touchForWhir.getBackground().setAlpha(0);touchForWhir.setTypeface(tf);
    	rubForWhir.getBackground().setAlpha(0);rubForWhir.setTypeface(tf);
    	loadImages.getBackground().setAlpha(0);loadImages.setTypeface(tf);
    	noiseName.setText(Noise);
	}
	
	@Override
	public void onClick(View v) {
	switch(v.getId()){
	// Any playing preview is stopped and rewound before a new audio file is picked.
	case R.id.loadN:if(playN.getText().equals("stop")){mPlayer.pause();mPlayer.seekTo(0);playN.setText("play  noise");}
					try{Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/*");
					startActivityForResult(Intent.createChooser(intent, "create a noise"), 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), ")':  You not have possibility to choose a noise.\nBut you always can play with mine noises!!!!!1", 5000).show();}
			break;
	// Playing needs a noise that has loaded once. After a failed pick, the last good file is
	// prepared again, and if that fails too the break leaves the case without playing.
	case R.id.playN:if(noiseFilePath == null ) {Toast.makeText(getApplicationContext(), "First you need to record or load noise.", Toast.LENGTH_SHORT).show();}
					else {if(badfileloaded){try {
						mPlayer.reset();
						mPlayer.setDataSource(noiseFilePath);
						mPlayer.prepare();
						badfileloaded = false;}
						catch (IOException e) {e.printStackTrace();
							Toast.makeText(getApplicationContext(), "This is not an audio file or it lost:\n"+
									noiseFilePath.substring(noiseFilePath.lastIndexOf("/")+1), Toast.LENGTH_LONG).show();
							break;}}
					// The label text is the play state: "play  noise" means stopped, "stop" means
					// playing.
					if(playN.getText().equals("play  noise")){mPlayer.start(); playN.setText("stop");}
					else{mPlayer.pause(); mPlayer.seekTo(0); playN.setText("play  noise");}
			}
			break;
	// Each step block undoes what next did for that step. Step 1 has no break, but after it
	// decrements to 0 none of the later checks match, so one click moves back exactly one step.
	case R.id.back:if(next.getVisibility()==View.INVISIBLE)next.setVisibility(View.VISIBLE);
				if(NoiseMakingStep==1){nnText.setText(R.string.chooseNoise);
									infoText.setText(infoNoiseFileName);
									addNoiseLL.setVisibility(View.VISIBLE);
									back.setVisibility(View.INVISIBLE);
									
									loadImages.setVisibility(View.INVISIBLE);
									prevBgn.setVisibility(View.INVISIBLE);
									NoiseMakingStep--;}
				if(NoiseMakingStep==2){nnText.setText(R.string.chooseBgn);
									infoText.setText("");
									loadImages.setText(R.string.loadbgn);
									
									prevBgn.setVisibility(View.VISIBLE);
									
									itemLL.setVisibility(View.INVISIBLE);
									clearitem.setVisibility(View.INVISIBLE);
									NoiseMakingStep--;break;}
				if(NoiseMakingStep==3){nnText.setText(R.string.chooseItem);
									infoText.setText("Item need to be a transparent (PNG or GIF).\nAnd preferably not big (~100x100)");
									itemLL.setVisibility(View.VISIBLE);
									loadImages.setText(R.string.loaditem);
									
									loadImages.setVisibility(View.VISIBLE);
									touchLL.setVisibility(View.INVISIBLE);
									NoiseMakingStep--;break;}
				if(NoiseMakingStep==4){nnText.setText(R.string.chooseTouch);
									infoText.setText(touchMethod);
									
									touchLL.setVisibility(View.VISIBLE);
									noiseName.setVisibility(View.INVISIBLE);
									next.setText(R.string.next);
									NoiseMakingStep--;break;}
				
			break;
			
	// Leaving step 0 stops playback; next stays hidden on the background step until a background
	// exists.
	case R.id.next:if(NoiseMakingStep==0){if(playN.getText().equals("stop")){mPlayer.pause();mPlayer.seekTo(0);playN.setText("play  noise");}
										nnText.setText(R.string.chooseBgn);
										infoText.setText("");
										addNoiseLL.setVisibility(View.INVISIBLE);
										back.setVisibility(View.VISIBLE);
										
										loadImages.setText(R.string.loadbgn);
										loadImages.setVisibility(View.VISIBLE);
										prevBgn.setVisibility(View.VISIBLE);
										if(bgnFilePath == null){next.setVisibility(View.INVISIBLE);}
										NoiseMakingStep++;break;}
				if(NoiseMakingStep==1){nnText.setText(R.string.chooseItem);
									infoText.setText("Item need to be a transparent. (PNG or GIF)");
									loadImages.setText(R.string.loaditem);
									
									prevBgn.setVisibility(View.INVISIBLE);
									itemLL.setVisibility(View.VISIBLE);
									// A drawable already in the item preview means an item (or the
									// default image) is shown, so clear is offered.
									if (prevItem.getDrawable() != null) {clearitem.setVisibility(View.VISIBLE);}
									NoiseMakingStep++;break;}
				if(NoiseMakingStep==2){nnText.setText(R.string.chooseTouch);
									infoText.setText(touchMethod);
									
									itemLL.setVisibility(View.INVISIBLE);
									loadImages.setVisibility(View.INVISIBLE);
									touchLL.setVisibility(View.VISIBLE);
									// touchMethod still holding its initial description means
									// neither touch button was chosen yet, so next stays hidden
									// until one is.
									if(touchMethod.equals("\"touch for whir\" - noise will play when you just touch a screen (item stable).\n\"rub for whir\" - noise will play only when you rub a screen (item movable).")){next.setVisibility(View.INVISIBLE);}
									NoiseMakingStep++;break;}
				// Reached with next only when a touch mode was already picked and the user came
				// back; the touch buttons normally do this move themselves.
				if(NoiseMakingStep==3){nnText.setText(R.string.enterName);
										infoText.setText("Do not use large names. (32 max)");
										
										touchLL.setVisibility(View.INVISIBLE);
										noiseName.setVisibility(View.VISIBLE);
										next.setText(R.string.done);
										if(noiseName.getText().toString().equals("")){next.setVisibility(View.INVISIBLE);}
										NoiseMakingStep++;break;}
				// Saving: the name is appended to "allnoises", whose default is the built-in list,
				// and a record "noise|background|item|touch|" is stored under the name, e.g.
				// "/sdcard/a.mp3|/sdcard/b.jpg|x|rub for whir|". "noise" is set to the new name.
				if(NoiseMakingStep==4){Noise = noiseName.getText().toString();
									SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("allnoises", settings.getString("allnoises", "Balloon|Microphone|Glass|Babies|Violin|Marble|Chalkboard|") + Noise +"|");
									editor.putString(Noise, noiseFilePath+"|"+ bgnFilePath +"|"+ itemFilePath +"|"+ touchMethod +"|");
									editor.putString("noise", Noise);
									editor.commit();
									// The reload runs after commit so the noise list picks up the
									// new entry.
									MainMenu.noisesManager.loadNoises();
									
									Intent modifynn = new Intent();
									modifynn.putExtra("Noise", Noise);
									setResult(RESULT_OK, modifynn);
									ModifyNastyNoise.this.finish();
			}
			break;
			
	// Picking a touch mode also advances from step 3 to step 4, the same as next does there.
	case R.id.touchForWhir:nnText.setText(R.string.enterName);
							infoText.setText("Do not use large names. (32 max)");
							touchMethod = "touch for whir";
							
							touchLL.setVisibility(View.INVISIBLE);
							noiseName.setVisibility(View.VISIBLE);
							next.setText(R.string.done);
							if(noiseName.getText().toString().equals("")){next.setVisibility(View.INVISIBLE);}
							NoiseMakingStep++;
			break;
	case R.id.rubForWhir:nnText.setText(R.string.enterName);
						infoText.setText("Do not use large names. (32 max)");
						touchMethod = "rub for whir";
						
						touchLL.setVisibility(View.INVISIBLE);
						noiseName.setVisibility(View.VISIBLE);
						next.setText(R.string.done);
						if(noiseName.getText().toString().equals("")){next.setVisibility(View.INVISIBLE);}
						NoiseMakingStep++;
			break;

	case R.id.loadImages:try{Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							// Unlike the audio pick, this starts the image picker without a
							// chooser and also uses request code 1.
							startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), ")':  You not have possibility to choose a picture.\nBut you always can play with mine noises!!!!!1", 5000).show();}
			break;
	// Tapping the background preview shows the display size the picture is stretched to, once a
	// background is set.
	case R.id.prevBgn:if(bgnFilePath!=null)Toast.makeText(getApplicationContext(), "If you don't like how i scale your image\n"+
	"then prepare it by yourself :P  ("+ Integer.toString(getWindowManager().getDefaultDisplay().getWidth()) +	
	"x" + getWindowManager().getDefaultDisplay().getHeight() + ")", Toast.LENGTH_LONG).show();
			break;
	// Restores the default preview image and marks that no item is chosen.
	case R.id.clearItem:prevItem.setImageResource(R.drawable.vacuum);
						clearitem.setVisibility(View.INVISIBLE);
						itemFilePath = "x";
			break;
	}
	}
	@Override
	public void onPause() {
	    super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player may never have been made if no audio was picked, hence the null check.
		if (mPlayer != null) mPlayer.release();
	}
}
