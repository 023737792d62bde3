/*
 * Shows the details of one downloadable noise fetched from a server by its web id, and lets the
 * user vote on it, download its files into external storage, and play it. onCreate reads the "nid"
 * extra and starts GetNoiseDetails, which queues a 15 s TIMEOUT message and then requests the
 * details in the background. On success its progress step runs on the UI thread: it starts
 * GetVotes, sets up the download button from MainMenu.noisesManager's state, fills the text views,
 * and loads the preview through DrawableManager. A download click runs startDownload and then
 * DownloadNastyNoise, which saves the files into a temp folder; done() moves them into place and
 * registers the noise. All tasks share INN, noise and internetNoisesPath, and report back through
 * the connectionChecker handler.
 */
package com.fenvitec.nn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetInfoNN extends Activity implements OnClickListener {
	
	// Progress Dialog
    private ProgressDialog pDialog;
 
    /**
     * JSON keys read from the single noise object in the details response; each is read with
     * getString or getInt, so a missing key throws JSONException.
     */
    private static final String TAG_ITEM = "item";
    private static final String TAG_PREVIEW = "preview";
    private static final String TAG_BACKGROUND = "background";
    private static final String TAG_SOUND = "sound";
    private static final String TAG_NID = "nid";
    private static final String TAG_NAME = "name";
    private static final String TAG_SIZE = "size";
    private static final String TAG_AUTOR = "autor";
    private static final String TAG_INSTALLS = "installs";
    private static final String TAG_CREATED_AT = "created_at";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_TOUCHMETHOD = "touchmethod";
    
    
 
    // single noise JSONObject
    private JSONObject noise;
    
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    /**
     * Key of the array in the details response; only its element at index 0 is ever read.
     */
    private static final String TAG_NOISE = "noises";
    
    // url to get noise details (by nid)
    private static final String url_noise_details = "http://www.sounds.example/get_noise_details.3.8.php";
 
    /**
     * Set to true by GetNoiseDetails' background thread as soon as any JSON reply arrives. The
     * TIMEOUT handler checks it, so a reply within 15 s keeps the activity open even though the
     * TIMEOUT message still fires later.
     */
    private boolean connected = false;
    /**
     * Stays empty until ensureSDCardAccess runs; downloadFromUrl, emptyTemp, done and
     * DownloadNastyNoise all build their paths from it, so that method must run first, as
     * startDownload ensures.
     */
    private String internetNoisesPath = "";
    
    
    /**
     * Values of the noise on screen: webId comes from the intent in onCreate, name from the
     * details reply, and the file URLs and touch method from startDownload. It is read by the UI
     * thread and by the background tasks.
     */
    private InternetNastyNoiseValuesStorage INN = new InternetNastyNoiseValuesStorage();
   	private GetNoiseDetails gnd;
	private ImageView downloadButton;
	private TextView downloadButtonWord;
	private TextView playNoiseWord;
	private ImageView like;
	private ProgressBar downloadButtonPB;
	private ProgressBar pb_votes;
	private ProgressBar pb_download;
	private ImageView dislike;
	private TextView n_installs;
	private TextView n_name;
	private TextView n_autor;
	private TextView n_item;
	private TextView n_touchmethod;
	private TextView n_size;
	private TextView n_datecreated;
	private TextView n_description;
	private ImageView n_background;
	private ImageView playNoiseButton;
	
	/**
	 * Points internetNoisesPath at the app's files folder under external storage and creates it if
	 * needed. Returns true when the folder exists afterwards, whether it already existed or mkdirs
	 * just made it.
	 */
	private boolean ensureSDCardAccess()
   	{
   		internetNoisesPath = Environment.getExternalStorageDirectory()+"/Android/data/" + getApplication().getPackageName() + "/files";
   		File file = new File(internetNoisesPath);
   		
   		return ((file.exists()) || (file.mkdirs()));
   	}
   	
   	/**
   	 * Streams the URL into a file of the given name inside the temp folder and returns true only
   	 * when the whole stream was copied. Any exception, whether a bad URL, a network error or a
   	 * write error, is caught and returns false, so callers cannot tell causes apart.
   	 */
   	public boolean downloadFromUrl(String DownloadUrl, String outputFileName) 
   	{
   		try 
   		{
   			File tempdir = new File(internetNoisesPath+"/temp");
   			if ((tempdir.exists()) || (tempdir.mkdirs()))
   			{
   				File file = new File(tempdir, outputFileName);
   				// Canonical paths resolve "..", so a name such as "../x" lands outside temp and is
   				// refused before any connection is opened.
   				if (!file.getCanonicalPath().startsWith(tempdir.getCanonicalPath() + File.separator))
   				{
   					return false;
   				}
   				URL url = new URL(DownloadUrl);
			        URLConnection ucon = url.openConnection();
			        ucon.connect();
			        // try-with-resources closes both streams even when read or write throws; the
			        // outer catch then turns that into false.
			        try (InputStream is = ucon.getInputStream();
			        		FileOutputStream fos = new FileOutputStream(file))
			        {
			        // read returns how many bytes it filled, or -1 at the end, and only that many
			        // are written. For example, a 2,348-byte file gives reads of 1024, 1024 and
			        // 300, then -1.
			        byte[] data = new byte[1024];
			 
			        int current = 0;
			 
			        while((current = is.read(data)) != -1)
			        {
			        	fos.write(data, 0, current);
			        }
			        fos.flush();
			        }
			 
			        return true;
   			}
   			else
   			{
   				Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
	        		return false;
   			}
            }
            catch (Exception e) 
   		{
   			return false;
   		}
   	}
   	
   	/**
   	 * Deletes every file directly inside temp. DownloadNastyNoise calls it after every attempt, so
   	 * files from a failed attempt are not left behind for the next done(), which moves everything
   	 * it finds there.
   	 */
   	public void emptyTemp()
   	{
   		File dir = new File(internetNoisesPath + "/temp");
		File[] tempfiles = dir.listFiles();
		for (File tempfile : tempfiles) {
			tempfile.delete();
		}
   	}
   	
   	/**
   	 * Runs on DownloadNastyNoise's background thread. It moves every temp file into
   	 * internetNoisesPath under the same name, and only if all moves succeed does it update
   	 * MainMenu.noisesManager and notify InternetAllNN. Returns true when no move failed; a single
   	 * failed rename skips all registration.
   	 */
   	public boolean done(NastyNoiseValuesStorage n, boolean needtorename)
   	{
   		boolean error = false;
   		File tempdir = new File(internetNoisesPath + "/temp");
		File[] tempfiles = tempdir.listFiles();
		
		for (File tempfile : tempfiles) {
			File noiseDir = new File(internetNoisesPath + "/" + tempfile.getName());
			if (!tempfile.renameTo(noiseDir))
			{
				error = true;
			}
		}
		if (!error)
		{
			// renameNoise, then saveNoise, then loadNoises, in that order, so the reload sees both
			// the renamed entry and the new one. saveWebID then links the local name to the server
			// id.
			if (needtorename)
			{
				MainMenu.noisesManager.renameNoise(n.name);
			}
			MainMenu.noisesManager.saveNoise(n);
			MainMenu.noisesManager.loadNoises();
			MainMenu.noisesManager.saveWebID(INN.webId, INN.name);
			// Message 3 goes to InternetAllNN's handler; what it does there is decided by that
			// class.
			InternetAllNN.connectionChecker.sendEmptyMessage(3);
			
			// The install is reported only when the caller passed "wasinstalled" as "0". On a
			// reply with success 1, UPDATEINSTALLS is posted so the handler bumps the shown count
			// on the UI thread. Any exception is ignored and does not undo the install.
			if (getIntent().getStringExtra("wasinstalled").equals("0"))
			{
				//send info about install to server
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// getting noise id
		        params.add(new BasicNameValuePair("nid", Integer.toString(INN.webId)));
		        // The device is sent as ANDROID_ID, the same value the vote requests send.
		        params.add(new BasicNameValuePair("did", Secure.getString(this.getContentResolver(), Secure.ANDROID_ID))); 
		        
		        JSONParser parser = new JSONParser();
		        try{
		        	JSONObject json = parser.makeHttpRequest("http://sounds.example/increment_noise_installs_counter.php",
		        			"POST", params);
			        if (json != null)
			        {
			        	if (json.getInt(TAG_SUCCESS) == 1)
				        {
			        		connectionChecker.sendEmptyMessage(UPDATEINSTALLS);
				        }
			        }
		        }
		        catch (Exception e){
		        }
			}
		}
		return !error;
   	}
    
	/**
	 * The nid extra is parsed with parseInt, so a missing or non-numeric value throws before the
	 * layout is usable. connectionChecker must exist before gnd.execute, because
	 * GetNoiseDetails.onPreExecute posts TIMEOUT on it at once.
	 */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noise_details);
        
        
        // getting noise web id from the calling intent
        Intent getnoiseinfo = getIntent();
        INN.webId = Integer.parseInt(getnoiseinfo.getStringExtra("nid"));
        
        
        downloadButton = (ImageView) findViewById(R.id.downloadButton);
        playNoiseButton = (ImageView) findViewById(R.id.play_internet_noise);
        downloadButtonWord = (TextView) findViewById(R.id.downloadButtonWord);
        playNoiseWord = (TextView) findViewById(R.id.play_internet_noise_word);
        
        
        
        
        like = (ImageView) findViewById(R.id.like);
        dislike = (ImageView) findViewById(R.id.dislike);
        pb_votes = (ProgressBar) findViewById(R.id.pb_votes);
        like.setOnClickListener(this);
        dislike.setOnClickListener(this);
        playNoiseButton.setOnClickListener(this);
        
        // API 16+ takes a float alpha directly; older versions go through setAlphas(1,1), which
        // uses the 0–255 int form. Both buttons start faded until the votes are known.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
        	like.setAlpha(0.25f);
        	dislike.setAlpha(0.25f);
		}
		else
		{
			setAlphas(1,1);
		}
        // Besides hiding the empty vote scale, this gives both buttons tag 0, which onClick reads,
        // so it must run before any click can arrive.
        setVotesInfo(0,0,0);
        
        // Created on the main thread, so the callback always runs on the UI thread, even for
        // messages sent from background tasks.
        connectionChecker = new Handler(connection);
        // Getting complete noise details in background thread
        gnd = new GetNoiseDetails();
        gnd.execute();
        
    }
	/**
	 * A tag of 1 marks the button holding the user's current vote, so pressing it again sends
	 * nothing. Pressing the other button uploads +1 or -1. Play fades the root out over 500 ms;
	 * when the animation ends, it selects the noise in noisesManager by its id and opens
	 * GameActivity with the name and an "internet" flag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.like:
			if(!like.getTag().equals(1))
			{
				UploadVote up = new UploadVote();
				up.execute(1);
			}
			break;
		case R.id.dislike:
			if(!dislike.getTag().equals(1))
			{
				UploadVote up = new UploadVote();
				up.execute(-1);
			}
			break;
		case R.id.play_internet_noise:

				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(500);
				// fillAfter keeps the root invisible after the fade, and onResume restores it when
				// the user returns.
				fadeOut.setFillAfter(true);
				findViewById(R.id.internet_noise_root).startAnimation(fadeOut);
				
				fadeOut.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						MainMenu.noisesManager.setValues(MainMenu.noisesManager.getId(INN.name));
						startActivity(new Intent(InternetInfoNN.this, GameActivity.class).putExtra("Noise", INN.name).putExtra("internet", true));
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationStart(Animation animation) {}
				});
		}
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A 1 ms fade-in with fillAfter resets the root to full opacity, undoing the fade-out left
		// by the play button.
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(1);
		fadeIn.setFillAfter(true);
		findViewById(R.id.internet_noise_root).startAnimation(fadeIn);

		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// DONEDOWNLOADING re-posts itself every 2 s, so it must be removed here or polling would
		// go on after the activity is gone. Other message codes are left queued.
		connectionChecker.removeMessages(DONEDOWNLOADING);
	}
	/**
	 * Message codes handled by the connection callback; they are sent from both the UI thread and
	 * the background tasks.
	 */
	private Handler connectionChecker;
	private final int TIMEOUT = 1;
	private final int FALSEPARSE = 2;
	private final int DONEDOWNLOADING = 3;
	private final int UPDATEINSTALLS = 4;
	/**
	 * TIMEOUT closes the screen only if no reply has arrived. FALSEPARSE always closes it.
	 * DONEDOWNLOADING polls until noisesManager lists the name as type "3" with an id other than
	 * "0", then shows the installed state. Returning false lets Handler also call its own
	 * handleMessage.
	 */
	private Handler.Callback connection = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what)
			{
			case TIMEOUT:
				if (!connected)
				{
					Toast.makeText(getApplicationContext(), "Server Connection Time Out Please try again Later.", Toast.LENGTH_LONG).show();
					gnd.cancel(true);
					pDialog.dismiss();
					finish();
				}
				break;
			case FALSEPARSE:
		        Toast.makeText(getApplicationContext(), "Can't parse data from server.", Toast.LENGTH_LONG).show();
		    	InternetInfoNN.this.finish();
				break;
			case DONEDOWNLOADING:
				if (MainMenu.noisesManager.exist(INN.name)
						&& !MainMenu.noisesManager.getId(INN.name).equals("0")
						&& MainMenu.noisesManager.getType(INN.name).equals("3"))
				{
					downloadButton.setImageResource(R.drawable.done_exist);
					downloadButton.setVisibility(View.VISIBLE);
					downloadButtonWord.setVisibility(View.VISIBLE);
					playNoiseButton.setVisibility(View.VISIBLE);
					playNoiseWord.setVisibility(View.VISIBLE);
					downloadButtonPB.setVisibility(View.INVISIBLE);
				}
				else
				{
					// Still not installed: check again in 2 s. For example, a download that
					// finishes after 5 s is seen on the third poll, about 6 s after the first
					// post.
					connectionChecker.sendEmptyMessageDelayed(DONEDOWNLOADING, 2000);
				}
				break;
			case UPDATEINSTALLS:
				n_installs = (TextView) findViewById(R.id.n_installs);
				// Adds one to the shown number, for example "41" becomes "42"; text that is not a
				// number makes parseInt throw on the UI thread.
				int now = Integer.parseInt(n_installs.getText().toString())+1;
				n_installs.setText(String.valueOf(now));
				break;
			}
			return false;
		}
	};
	
	
	  // check network connection
   	public boolean isOnline() {
   	    // Online means there is an active network and it reports connected; UploadVote checks this
   	    // before posting a vote.
   	    ConnectivityManager cm =
   	        (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
   	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
   	    return netInfo != null && netInfo.isConnected();
   	}
	
	/**
	 * Code 0 gives full opacity, 1 gives faded and 2 gives half; any other code leaves that button
	 * unchanged. API 16+ uses floats 1.0, 0.3 and 0.7; older APIs use the 0–255 scale, where 75 ≈
	 * 0.29 and 125 ≈ 0.49, so "half" is dimmer there.
	 */
	@SuppressLint("NewApi")
	void setAlphas(int alphaLike, int alphaDislike)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			switch(alphaLike)
	        {
	        case 0:
	        	like.setAlpha(1.0f);
	        	break;
	        case 1:
	        	like.setAlpha(0.3f);
	        	break;
	        case 2:
	        	like.setAlpha(0.7f);
	        	break;
	        }
	        switch(alphaDislike)
	        {
	        case 0:
	        	dislike.setAlpha(1.0f);
	        	break;
	        case 1:
	        	dislike.setAlpha(0.3f);
	    		break;
	        case 2:
	        	dislike.setAlpha(0.7f);
	    		break;
	        }
		}
		else
		{
			switch(alphaLike)
	        {
	        case 0:
	        	like.setAlpha(255);
	        	break;
	        case 1:
	        	like.setAlpha(75);
	        	break;
	        case 2:
	        	like.setAlpha(125);
	        	break;
	        }
	        switch(alphaDislike)
	        {
	        case 0:
	        	dislike.setAlpha(255);
	        	break;
	        case 1:
	        	dislike.setAlpha(75);
	    		break;
	        case 2:
	        	dislike.setAlpha(125);
	    		break;
	        }
		}
		
	}
	/**
	 * The scale's max is likes+dislikes and its progress is likes; for example, 3 likes and 1
	 * dislike give max 4, progress 3 and the text "3/1". uservote 1 or -1 lights the chosen
	 * button, tags it 1 and dims the other to half; 0 resets both. Other values leave the buttons
	 * untouched.
	 */
	private void setVotesInfo(int likes, int dislikes, int uservote) 
	{
		ProgressBar votescale = (ProgressBar) findViewById(R.id.votescale);
		TextView votestv = (TextView) findViewById(R.id.votestextview);
		//hide progressbar, if votes don't exist
		if (likes == 0 && dislikes == 0)
		{
			votescale.setVisibility(View.INVISIBLE);
			votestv.setText("");
		}
		else
		{
			votescale.setVisibility(View.VISIBLE);
			votestv.setText(Integer.toString(likes)+"/"+Integer.toString(dislikes));
		}
		votescale.setMax(likes+dislikes);
		votescale.setProgress(likes);
		
		if (uservote == 1)
		{
			like.setImageResource(R.drawable.like_on);
			like.setTag(1);
			setAlphas(0,2);
			
			dislike.setImageResource(R.drawable.dislike_off);
			dislike.setTag(0);
		}
		else if(uservote == -1)
		{
			setAlphas(2,0);
			
			dislike.setImageResource(R.drawable.dislike_on);
			dislike.setTag(1);
			
			like.setImageResource(R.drawable.like_off);
			like.setTag(0);
		}
		else if(uservote == 0)
		{
			like.setImageResource(R.drawable.like_off);
			like.setTag(0);
			setAlphas(0,0);
			
			dislike.setImageResource(R.drawable.dislike_off);
			dislike.setTag(0);
		}
	}
	/**
	 * onPreExecute copies INN.webId on the UI thread and shows the vote spinner. doInBackground
	 * GETs the stats with nid and device id. All counts stay 0 unless the reply has success 1, so
	 * a failure shows the empty scale and unvoted buttons.
	 */
	class GetVotes extends AsyncTask<String, String, String> {
		
		// JSON parser class
	    JSONParser jParser = new JSONParser();
		int likes = 0;
		int dislikes = 0;
		int uservote = 0;
		int nid = 0;
		/**
	     * Before starting background thread show the votes progress bar
	     * */
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pb_votes.setVisibility(View.VISIBLE);
	        setAlphas(1,1);
	        nid = INN.webId;
	    }

	    /**
	     * getting vote stats of the noise from url
	     * */
	    protected String doInBackground(String... args) {
	    	
	        // Building Parameters
	    	JSONObject json = null;
	    	List<NameValuePair> par = new ArrayList<NameValuePair>();
	        	par.add(new BasicNameValuePair("nid", Integer.toString(nid)));
	        	par.add(new BasicNameValuePair("did", Secure.getString(getContentResolver(), Secure.ANDROID_ID))); 
	        
	        // getting JSON string from URL
	        
	        try{
	        	// Exceptions from the request are swallowed and leave json null, which is handled
	        	// as no data.
	        	json = jParser.makeHttpRequest("http://sounds.example/get_noise_vote_stats.php", "GET", par);
	        }
	        catch (Exception e){
	        }
	       
	        // Checking for SUCCESS TAG
	        
	        if (json != null && !json.isNull(TAG_SUCCESS)) 
	        {
		        try
		        {
					// Fields are read one by one, so if a later key is missing, the ones before it
					// keep their values and the rest stay 0.
					if (json.getInt(TAG_SUCCESS) == 1)
						{
							likes = json.getInt("likes");
							dislikes = json.getInt("dislikes");
		        			uservote = json.getInt("uservote");
						}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        
	        }
	        return null;
	    }
	    
	    /**
	     * After completing background task hide the progress bar and show the votes
	     * **/
	    @Override
		protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	pb_votes.setVisibility(View.GONE);
	    	setVotesInfo(likes, dislikes, uservote);
		}
	}
	/**
	 * Posts the vote (+1 or -1) with nid and device id; voted becomes true only on a reply with
	 * success 1. Error texts go through publishProgress so the Toast is shown on the UI thread. On
	 * success GetVotes is rerun, and it hides the spinner and redraws the buttons; otherwise
	 * onPostExecute does that itself.
	 */
	class UploadVote extends AsyncTask<Integer, String, Void>
	{
		private boolean voted = false;
		
	    @Override
	    protected void onPreExecute() {
			super.onPreExecute();
			pb_votes.setVisibility(View.VISIBLE);
			setAlphas(1,1);
		}
		@Override
		protected Void doInBackground(Integer... vote) {
			int success;
			if (isOnline())
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nid", Integer.toString(INN.webId)));
				params.add(new BasicNameValuePair("did", Secure.getString(getContentResolver(), Secure.ANDROID_ID))); 
				params.add(new BasicNameValuePair("vote", Integer.toString(vote[0])));
				
				JSONParser parser = new JSONParser();
				// An exception during the request or parse is swallowed: voted stays false and no
				// toast appears.
				try
				{
					JSONObject json = parser.makeHttpRequest("http://sounds.example/set_vote.php", "POST", params);
					if (json != null)
					{
						success = json.getInt(TAG_SUCCESS);
						
						if(success == 1)
						{
							voted = true;
						}
						else
						{
							publishProgress("Server respond error. Do you use last version of app?");
						}
					}
					else
					{
						publishProgress("Ups.. Something goes wrong. Try later.");
					}
		        }
		        catch (Exception e){
		        }
				
			}
			else
			{
				publishProgress("Check internet connection.");
			}		
			return null;
		}
		@Override
		protected void onProgressUpdate(String... message) {
			super.onProgressUpdate(message);
			Toast.makeText(InternetInfoNN.this.getApplicationContext(), message[0], Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (voted)
			{
				GetVotes gv = new GetVotes();
				gv.execute();
			}
			else
			{
				// the vote did not change: the bar goes and the buttons show the vote as it was
				pb_votes.setVisibility(View.GONE);
				setAlphas(dislike.getTag().equals(1) ? 2 : 0, like.getTag().equals(1) ? 2 : 0);
			}
		}
	}
	/**
	 * Caches fetched drawables by URL, but only per instance; onProgressUpdate makes a new one
	 * each time, so the cache helps only repeated URLs on the same instance. fetchDrawable returns
	 * null on IO failure and does not cache nulls.
	 */
	public class DrawableManager {
	    private final Map<String, Drawable> drawableMap;

	    public DrawableManager() {
	        drawableMap = new HashMap<String, Drawable>();
	    }

	    public Drawable fetchDrawable(String urlString) {
	        Drawable drawable = null;

	        if (drawableMap.containsKey(urlString)) {
	            return drawableMap.get(urlString);
	        }

	        try {
	            InputStream is = fetch(urlString);
	            drawable = Drawable.createFromStream(is, "src");
	            is.close();

	            if (drawable != null) {
	                drawableMap.put(urlString, drawable);
	            }

	        } catch (MalformedURLException e) {

	        } catch (IOException e) {

	        }

	        return drawable;
	    }

	    public void fetchDrawableOnThread(final String urlString,
	            final ImageView imageView) {
	        // A cached drawable is shown at once, but there is no return here, so the thread below
	        // still runs and posts the cached drawable again.
	        if (drawableMap.containsKey(urlString)) {
	            imageView.setImageDrawable(drawableMap.get(urlString));
	        }

	        // Created on the calling UI thread, so the image and pb_download are changed on it. A
	        // null drawable clears the image and still hides the progress bar.
	        final Handler handler = new Handler() {

	            @Override
	            public void handleMessage(Message msg) {
	                Drawable drawable = (Drawable) msg.obj;
	                imageView.setImageDrawable(drawable);
	                InternetInfoNN.this.pb_download.setVisibility(View.GONE);
	            }
	        };

	        Thread thread = new Thread() {
	            @Override
	            public void run() {
	                Drawable drawable = fetchDrawable(urlString);
	                Message message = handler.obtainMessage(1, drawable);
	                handler.sendMessage(message);
	            }
	        };
	        thread.start();
	    }

	    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
	        
	    	// Connect and read each time out after 10 s. The caller gets the raw body stream and
	    	// closes it itself.
	    	int TIMEOUT_MILLISEC = 10000;  // = 10 seconds
	        HttpParams httpParams = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
	        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
	        HttpGet request = new HttpGet(urlString);
	        HttpResponse response = httpClient.execute(request);
	        return response.getEntity().getContent();

	    }
	}
	/**
     * Background Async Task to Get noise Details
     * */
    class GetNoiseDetails extends AsyncTask<String, String, String> {
 
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            // The dialog covers the fetch, and TIMEOUT is queued for 15 s. If no JSON has arrived
            // by then, the handler cancels this task, dismisses the dialog and closes the screen.
            super.onPreExecute();
            pDialog = new ProgressDialog(InternetInfoNN.this);
            pDialog.setMessage("Loading Nasty Noise details. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
            connectionChecker.sendEmptyMessageDelayed(TIMEOUT, 15000);
        }
 
        /**
         * Fills the noise values and starts downloading its files
         * */
        void startDownload()
        {
        	// Runs on the UI thread from the download click or the rename dialog. If the storage
        	// folder can't be made, nothing happens. A JSONException while reading fields is only
        	// printed, and the download still starts with whatever INN already holds.
        	boolean sdCardWritable = ensureSDCardAccess();
			if (sdCardWritable)
			{
				try {
					INN.id = noise.getInt(TAG_NID);
					INN.name = noise.getString(TAG_NAME);
					INN.sound = noise.getString(TAG_SOUND);
					INN.background = noise.getString(TAG_BACKGROUND);
					INN.touchmethod = noise.getInt(TAG_TOUCHMETHOD);
					// The item is copied only when it is not "x". DownloadNastyNoise downloads an
					// item only when INN.item is non-empty.
					if (noise.getString(TAG_ITEM) != null && !noise.getString(TAG_ITEM).equals("x"))
					{
						INN.item = noise.getString(TAG_ITEM);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				DownloadNastyNoise dnn = new DownloadNastyNoise();
			    dnn.execute(INN);
			}
        }
        /**
         * A null reply, whether the request threw or returned nothing, cancels TIMEOUT and sends
         * FALSEPARSE to close the screen. Otherwise connected is set so TIMEOUT does nothing.
         * Success 1 keeps the first noise and publishes progress to run the UI setup; any other
         * code shows a toast and finishes. A JSONException is only printed.
         */
        @Override
        protected String doInBackground(String... args) {
                        // Check for success tag
                        int success;
                        try {
                            // Building Parameters
                        	JSONParser jsonParser = new JSONParser();
                            List<NameValuePair> param = new ArrayList<NameValuePair>();
                                param.add(new BasicNameValuePair("nid", Integer.toString(INN.webId)));

                            // getting NastyNoise details by making HTTP request
                            JSONObject json = null;
                            try{
                            	json = jsonParser.makeHttpRequest(url_noise_details, "GET", param);
                            }
                            catch(Exception ex){
                            }
                            
                            if (json == null)
                            {
                            	connectionChecker.removeMessages(TIMEOUT);
                            	connectionChecker.sendEmptyMessage(FALSEPARSE);
            				}
                            else
                            {
                                // json success tag
                            	connected = true;
                                success = json.getInt(TAG_SUCCESS);
                                if (success == 1) {
                                    // successfully received NastyNoise details
                                	JSONArray noiseObj = json.getJSONArray(TAG_NOISE); // JSON Array
                                	
                                	// Looked up here because onProgressUpdate, the handler and
                                	// DownloadNastyNoise all use downloadButtonPB, and none of
                                	// them looks it up again.
                                	downloadButtonPB = (ProgressBar) findViewById(R.id.downloadButtonPB);
                                	 
                                    // get first noise object from JSON Array
                                    noise = noiseObj.getJSONObject(0);
                                    INN.name = noise.getString(TAG_NAME);
                                    // With no values, this only triggers onProgressUpdate on the
                                    // UI thread, which reads the shared noise field.
                                    publishProgress();
                                }
                                else
            	        		{
            	        			runOnUiThread(new Runnable() {
            	        				public void run() {
            	        					Toast.makeText(getApplicationContext(), "Sorry. This Nasty Noise was deleted :(", Toast.LENGTH_SHORT).show();
            	        				}
            	        			});
            	        			InternetInfoNN.this.finish();
            	        		}
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
            
            return null;
        }
 
        /**
         * Shows the received noise details and sets up the download button
         * **/
        protected void onProgressUpdate(String... values) {
        	// Type "3" with id "0" is the pair DownloadNastyNoise gives its placeholder entry, so
        	// the spinner is shown and DONEDOWNLOADING polling starts. Type "3" with any other id
        	// shows the installed state and the play button. Otherwise a download is offered only
        	// on writable storage, and type "2" flags a name clash that triggers the rename
        	// dialog. Any exception here sends FALSEPARSE.
        	super.onProgressUpdate(values);
        	try
			{
				GetVotes gv = new GetVotes();
				gv.execute();
				if ((MainMenu.noisesManager.getType(INN.name).equals("3"))
						&& (MainMenu.noisesManager.getId(INN.name).equals("0")))
				{
					downloadButton.setVisibility(View.INVISIBLE);
					downloadButtonWord.setVisibility(View.INVISIBLE);
					downloadButtonPB.setVisibility(View.VISIBLE);
					connectionChecker.sendEmptyMessageDelayed(DONEDOWNLOADING, 2000);
				}
				else
				{
					if ((MainMenu.noisesManager.getType(INN.name).equals("3"))
							&& (!MainMenu.noisesManager.getId(INN.name).equals("0")))
					{
						downloadButton.setImageResource(R.drawable.done_exist);
						playNoiseButton.setVisibility(View.VISIBLE);
						playNoiseWord.setVisibility(View.VISIBLE);
						downloadButton.setEnabled(false);
					}
					else
					{
						String state = Environment.getExternalStorageState();
				    		if (Environment.MEDIA_MOUNTED.equals(state)) 
				    		{
				    			downloadButton.setImageResource(R.drawable.download);
				    			if (MainMenu.noisesManager.getType(INN.name).equals("2"))
				        		{
				    				downloadButton.setImageResource(R.drawable.download_attention);
				    				// Read by the click listener below and passed on to done(),
				    				// which renames before saving.
				    				INN.needToRename = true;
				        		}
				    			downloadButton.setOnClickListener(new View.OnClickListener(){

			    					public void onClick(View downloadbutton)
			    					{
			    						if (INN.needToRename)
				            			{
			    							new AlertDialog.Builder(InternetInfoNN.this)
			    					    		.setTitle("Atention.")
			    					    		.setMessage("Sounds like you already have created noise with same name (" + INN.name + ").\n" 
			    					    				+ " So, created noise will be automatically renamed.")
			    					    			.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
			    					    				public void onClick(DialogInterface dialog, int which) { 
			    					    					startDownload();
			    					    				}
			    					    			})
			    					    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    					    				public void onClick(DialogInterface dialog, int which) { 
			    					    				}
			    					    			})
			    					    	.show();
				            			}
			    						else
			    						{
			    							startDownload();
			    						}
			    					}
			    				});
				        	} 
				    		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
				    		{
				    			downloadButton.setImageResource(R.drawable.attention);
				    			downloadButton.setOnClickListener(new View.OnClickListener(){

			    					public void onClick(View downloadbutton)
			    					{
			    						Toast.makeText(InternetInfoNN.this.getApplicationContext(), "Sorry, can't access storage to save nasty noise :(", Toast.LENGTH_SHORT).show();
			    					}
			    					});
				    		} 
				    		else 
				    		{
				    			downloadButton.setImageResource(R.drawable.attention);
				    			downloadButton.setOnClickListener(new View.OnClickListener(){

			    					public void onClick(View downloadbutton)
			    					{
			    						Toast.makeText(InternetInfoNN.this.getApplicationContext(), "Sorry, can't access storage to save nasty noise :(", Toast.LENGTH_SHORT).show();
			    					}
			    					});
				    		}
					}
				}
	        	
	            // Displaying all values on the screen
	            n_name = (TextView) findViewById(R.id.n_name);
	            n_autor = (TextView) findViewById(R.id.n_autor);
	            n_item = (TextView) findViewById(R.id.n_item);
	            n_size = (TextView) findViewById(R.id.n_size);
	            n_touchmethod = (TextView) findViewById(R.id.n_touchmethod);
	            n_datecreated = (TextView) findViewById(R.id.n_datecreated);
	            n_description = (TextView) findViewById(R.id.n_description);
	            n_installs = (TextView) findViewById(R.id.n_installs);
	            n_name.setText(noise.getString(TAG_NAME));
	            n_autor.setText("by "+noise.getString(TAG_AUTOR));
	            
	            // An empty item shows "no" in red; any other value, including "x", shows "es" in
	            // green.
	            if (noise.getString(TAG_ITEM) != null)
	            {
		            if (noise.getString(TAG_ITEM).equals(""))
		            {
	            		n_item.setText("no");
	            		n_item.setTextColor(Color.parseColor("#F81E1E"));
		        	}
		            else
		            {
		            	n_item.setText("es");
		        		n_item.setTextColor(Color.parseColor("#48CE6C"));
		            }
	            }
	            switch (noise.getInt(TAG_TOUCHMETHOD))
	  			{
	  			case 1:
	  				n_touchmethod.setText("touch for whir");
	  				break;
	  			case 2:
	  				n_touchmethod.setText("rub for whir");
	  				break;
	  			case 3:
	  				n_touchmethod.setText("touch for play once");
	  				break;
	  			}
	            n_size.setText("Size: " + noise.getString(TAG_SIZE));
	            // Keeps the first 10 characters, the yyyy-MM-dd part of a timestamp; a shorter
	            // value makes substring throw, and the catch sends FALSEPARSE.
	            n_datecreated.setText(noise.getString(TAG_CREATED_AT).substring(0,10));
	            n_description.setText(noise.getString(TAG_DESCRIPTION));
	            Linkify.addLinks(n_description, Linkify.ALL);
	            
	            pb_download = (ProgressBar) findViewById(R.id.pb_download);
	            // Shown before the preview fetch starts; DrawableManager's handler hides it once
	            // the image arrives or fails.
	            pb_download.setVisibility(View.VISIBLE);
	            n_background = (ImageView) findViewById(R.id.n_background);
	            
	            n_installs.setText(noise.getString(TAG_INSTALLS));
	            
	            DrawableManager dm = new DrawableManager();
	            dm.fetchDrawableOnThread(noise.getString(TAG_PREVIEW), n_background);
        	}
        	catch(Exception e)
        	{
        		connectionChecker.sendEmptyMessage(FALSEPARSE);
        	}
        }
 
        @Override
        protected void onPostExecute(String result) {
            // dismiss the dialog once got all details
            pDialog.dismiss();
        }
    }
    
    /**
     * onPreExecute adds a placeholder NoiseValues (id 0, type 3, hide 1) under INN.name to
     * MainMenu.noisesList and swaps the button for a spinner. doInBackground downloads the sound,
     * the background and then any item into temp; only if all succeed does done() move and
     * register them, and emptyTemp always runs. onPostExecute removes the placeholder on failure
     * or shows the installed state on success.
     */
    class DownloadNastyNoise extends AsyncTask<InternetNastyNoiseValuesStorage, Integer, Void>
    {
		private NoiseValues nv;
		private boolean installed = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			nv = new NoiseValues();
			nv.id = 0;
			nv.type = 3;
			nv.name = INN.name;
			nv.hide = 1;
			MainMenu.noisesList.add(nv);
			
			downloadButton.setVisibility(View.GONE);
			downloadButtonWord.setVisibility(View.GONE);
			downloadButtonPB.setVisibility(View.VISIBLE);
			
		}
		@Override
		protected Void doInBackground(InternetNastyNoiseValuesStorage... inn) {
			NastyNoiseValuesStorage n = new NastyNoiseValuesStorage();
			n.name = inn[0].name;
			// Final paths are set before downloading, because done() moves each temp file into
			// internetNoisesPath under the same getFileName result.
			n.sound = internetNoisesPath + "/" + inn[0].getFileName(inn[0].sound);
			n.background = internetNoisesPath + "/" + inn[0].getFileName(inn[0].background);
			n.touchmethod = inn[0].touchmethod;
			n.type = 3;
			if (downloadFromUrl(inn[0].sound,inn[0].getFileName(inn[0].sound)))
			{
				if (downloadFromUrl(inn[0].background,inn[0].getFileName(inn[0].background)))
				{
					// An empty item means just two files. For example, if the sound and background
					// both succeed, done() runs without a third download; if the sound fails,
					// nothing else is tried.
					if (inn[0].item.equals(""))
					{
						installed = done(n, inn[0].needToRename);
					}
					else
					{
						if (downloadFromUrl(inn[0].item,inn[0].getFileName(inn[0].item)))
				        {
							n.item = internetNoisesPath + "/" + inn[0].getFileName(inn[0].item);
							
							//save noise and update list in menu
							installed = done(n, inn[0].needToRename);
				        }
					}
				}
			}
			emptyTemp();
			return null;
		}
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!installed)
			{
				// The same placeholder object added in onPreExecute is removed, so the list no
				// longer shows this name as being downloaded.
				MainMenu.noisesList.remove(nv);
				downloadButton.setVisibility(View.VISIBLE);
				downloadButtonWord.setVisibility(View.VISIBLE);
				downloadButtonPB.setVisibility(View.INVISIBLE);
				Toast.makeText(getApplicationContext(), "Sorry, can't download nasty noise :(", Toast.LENGTH_SHORT).show();
				return;
			}
			
			downloadButton.setImageResource(R.drawable.done_exist);
			downloadButton.setVisibility(View.VISIBLE);
			downloadButtonWord.setVisibility(View.VISIBLE);
			playNoiseButton.setVisibility(View.VISIBLE);
			playNoiseWord.setVisibility(View.VISIBLE);
			downloadButtonPB.setVisibility(View.INVISIBLE);
	    }
    }
}
