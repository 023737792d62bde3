/*
 * Downloads a JSON list of noises on a background task and shows each entry's nid and name in a
 * list. Entries that match a row in the local webnoisesstats table are drawn in normal type, and
 * the others in bold green. onCreate sets up a handler callback and starts the task. The task
 * shows a progress dialog and schedules a timeout message that closes the screen unless the
 * download set connected. A failed or unparseable response sends message 2, which shows a toast
 * and finishes the screen. Tapping a row opens InternetInfoNN with the row's nid and the installed
 * tag the binder stored.
 */
package com.fenvitec.nn;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetAllNN extends ListActivity {
		
	/**
	 * Filled from the local table in fillListView and read by the binder's exist check for each
	 * row.
	 */
	private List<NoiseValues> installedNoises=new ArrayList<NoiseValues>();
	/**
	 * One map per JSON entry, keyed by TAG_NID and TAG_NAME; the background task fills it and the
	 * adapter reads it.
	 */
	ArrayList<HashMap<String, String>> noisesList;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_NOISES = "noises";
	private static final String TAG_NID = "nid";
	private static final String TAG_NAME = "name";
	private LoadAllNoises loadAllNoises;
	private ProgressDialog pDialog;
	/**
	 * Set true only when the server answers with success 1; the timeout message reads it to decide
	 * whether to close.
	 */
	private boolean connected = false;
	static Handler connectionChecker;
	
	JSONParser jParser = new JSONParser();

	JSONArray noises = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allnoises);
		// Created on the UI thread in onCreate, so the callback's toasts and finish calls run
		// there.
		connectionChecker = new Handler(connection);
		noisesList = new ArrayList<HashMap<String, String>>();
		loadAllNoises = new LoadAllNoises();
		loadAllNoises.execute();
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position,long id) {

				// The nid comes from the row's hidden nid view, not from the list position.
				String nid = ((TextView) view.findViewById(R.id.nid)).getText()
						.toString();
				Intent internetnoiseinfo = new Intent(getApplicationContext(), InternetInfoNN.class);
				internetnoiseinfo.putExtra(TAG_NID, nid);
				// The tag is 1 or 0, as set by the binder in fillListView.
				internetnoiseinfo.putExtra("wasinstalled", view.findViewById(R.id.name).getTag().toString());
				startActivity(internetnoiseinfo);
			}
		});
	}

	void fillListView() {
		SimpleAdapter adapter = new SimpleAdapter(this, noisesList,
				R.layout.list_item, new String[] { TAG_NID, TAG_NAME }, new int[] {
						R.id.nid, R.id.name });
		installedNoises.clear();
		SQLiteDatabase db = MainMenu.dbHelper.getReadableDatabase();
		Cursor cur=db.query("webnoisesstats", null, null, null, null, null, null);
		if(cur.moveToFirst()){
			do{
				NoiseValues nv=new NoiseValues();
				nv.id=cur.getInt(cur.getColumnIndex("webid"));
				nv.name=cur.getString(cur.getColumnIndex("name"));
				installedNoises.add(nv);
			}while(cur.moveToNext());
		}
		cur.close();
		db.close();
		// Relies on SimpleAdapter binding the views in the order of the 'to' array, nid before
		// name, so id holds the current row's nid when its name is bound. For a row {nid "7", name
		// "Bark"}, id becomes "7", then exist("Bark", "7") is true only if a local row has webid 7
		// and name Bark.
		SimpleAdapter.ViewBinder viewBinder= new SimpleAdapter.ViewBinder() {
			String id;

			boolean exist(String name, String id){
				boolean exist=false;
				for(NoiseValues nv:installedNoises){
					// Integer.parseInt throws NumberFormatException if a server nid is not an
					// integer.
					if (nv.getName().equals(name) && nv.getId()==Integer.parseInt(id)) {
						exist=true;
						break;
					}
				}
				return exist;
			}
			
			@Override
			public boolean setViewValue(View v, Object data, String s) {
				if(v.getId()==R.id.nid)
					id=s;
				if(v.getId()==R.id.name){
					if(exist(s, id)){
						((TextView) v).setTypeface(Typeface.DEFAULT);
						((TextView) v).setTextColor(getResources().getColor(R.color.noise_name));
						v.setTag(1);
					}else{
						((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
						((TextView) v).setTextColor(Color.parseColor("#79c765"));
						v.setTag(0);
					}
				}
					((TextView) v).setText(s);
					// Returning true tells SimpleAdapter the view is already bound, so its default
					// binding is skipped and the text must be set here.
					return true;
			}
		};
		adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);
	}

	class LoadAllNoises extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(InternetAllNN.this);
			pDialog.setMessage("Loading noises. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			// Message 1 fires after 10 seconds and closes the screen unless connected is true by
			// then.
			connectionChecker.sendEmptyMessageDelayed(1, 10000);
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> allNoisesFromWeb = new ArrayList<NameValuePair>();
			JSONObject json=null;
			try{
				String url_all_noises = "http://www.nastynoises.example/get_all_noises.3.8.php";
				// Any exception leaves json null, which is handled below as no data.
				json = jParser.makeHttpRequest(url_all_noises, "GET", allNoisesFromWeb);
			}catch(Exception e){
				
			}
			if(json!=null){
				if (!json.isNull(TAG_SUCCESS)) {
					try {
						int success = json.getInt(TAG_SUCCESS);
						// Any other success value adds no rows and leaves connected false, so the
						// pending timeout still ends the screen.
						if (success == 1) {
							connected = true;
							installedNoises.clear();
							noises =json.getJSONArray(TAG_NOISES);
							for (int i = 0; i < noises.length(); i++) {
								JSONObject c = noises.getJSONObject(i);
								String id = c.getString(TAG_NID);
								String name = c.getString(TAG_NAME);
								HashMap<String, String> map=new HashMap<String, String>();
								map.put(TAG_NID, id);
								map.put(TAG_NAME, name);
								noisesList.add(map);
							} 
						} 
					} catch (JSONException e) {
						e.printStackTrace();
						connectionChecker.sendEmptyMessage(2);
					}
				}
			}else{
				// Drops the pending timeout so that only message 2 reports this failure.
				connectionChecker.removeMessages(1);
				connectionChecker.sendEmptyMessage(2);
			}
			return null;
		}

		protected void onPostExecute(String result) {
			pDialog.dismiss();
			// onPostExecute already runs on the UI thread, so runOnUiThread runs fillListView at
			// once.
			runOnUiThread(new Runnable() {
				public void run() {
					fillListView();
				}
			});
		}

	}
	
	// 1: connection timeout, 2: no data from server, 3: refill the list
	private Handler.Callback connection=new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (!connected) {
					Toast.makeText(
					getApplicationContext(),
					"Server Connection Time Out Please try again Later.",
					Toast.LENGTH_LONG).show();
					// cancel(true) interrupts the background request if it is still running.
					loadAllNoises.cancel(true);
					pDialog.dismiss();
					InternetAllNN.this.finish();
				}
				break;
			case 2:
				Toast.makeText(getApplicationContext(),
				"Can't parse data from server.", Toast.LENGTH_LONG)
				.show();
				InternetAllNN.this.finish();
				break;
			case 3:
				fillListView();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	};
}
