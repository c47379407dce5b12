/*
 * Shows one user's gift screen from the JSON string in the "data" extra, which fillView hands with
 * the "gss" extra to a giftsListFragment and also uses to fill the name, status, birth date, days
 * to the birthday and profile picture. addGiftToCategory and searchGifts fetch gift lists through
 * reqC and pass answers with code G01 to the fragment's updateAdapter. The other public actions
 * end the activity with a RESULT_OK Intent whose "gifts" extra names the action and whose "gss"
 * extra carries a JSON string, so the caller does the work. onCreate also fetches pending push
 * messages and shows each in a dialog, and every onResume registers for GCM push and sends the
 * token to the server. The back key is consumed.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belberen.app.R;
import com.belberen.app.fragment.giftsListFragment;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class giftsActivity extends FragmentActivity {

	
	// Defined variables
	JSONObject aData = null;
	/**
	 * Shared holder of the signed-in user's JSON; its "uid" and "secret" go with every request
	 * this activity sends.
	 */
	userDataSingleton userDataS;
	/**
	 * Created in fillView; addGiftToCategory, searchGifts and closeSearch call into it, so they
	 * rely on fillView having run in onCreate.
	 */
	giftsListFragment gift_fragment = null;
	userData user_data;
	public ImageLoader imageLoader;
	
	GoogleCloudMessaging gcm;
	ActionBar actionBar;
	View mCustomView;
	/**
	 * GCM registration token, filled by register or by the background task and read by sendToken.
	 */
	String regId;
	/**
	 * Serves both as the log tag and as the shared preferences key under which getRegistrationId
	 * looks up the stored token.
	 */
	String TAG = "token";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// The custom title view replaces the home icon and title; INVISIBLE hides the create
		// button but keeps its space in the title layout.
		actionBar = getActionBar();
		imageLoader = new ImageLoader(getApplicationContext(), 250);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
		((TextView) mCustomView.findViewById(R.id.txtActbarTitle)).setText(R.string.txtProfileTitle);
		((TextView) mCustomView.findViewById(R.id.btnCreateItem)).setVisibility(View.INVISIBLE);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		
		// Must come before fillView, which looks up views in this layout.
		setContentView(R.layout.activity_gifts);
		userDataS = userDataSingleton.getInstance();
		user_data = new userData();
		
		// A "data" extra that is not valid JSON is only logged here, leaving aData null.
		try {
			aData = new JSONObject(getIntent().getStringExtra("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fillView();
		
		// Define interaction
		TextView tv_friends = (TextView) findViewById(R.id.txtBBFriends);
		tv_friends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFriends(v);	
			}
		});
		
		TextView tv_settings = (TextView) findViewById(R.id.txtBBSettings);
		tv_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettings(v);	
			}
		});
		
		// Stores this activity in the VersionServer singleton, whose versionServer field also
		// prefixes every request URL built here.
		VersionServer.getInstance().activity = this;
		showMessages();
		
	}
	
	
	
	/**
	 * POSTs "all=1" to get_push_user with the user's uid and secret, only when reqC reports a
	 * connection. On code G01 each entry of "user_push" opens its own dialog with that entry's
	 * "text", so three entries stack three dialogs; any other code shows "msg" as a toast. A
	 * missing uid or secret throws before the request and is only logged.
	 */
	private void showMessages (){
		try {
			JSONObject uData = userDataS.getUserData();
			if(reqC.hasConnection(this)){
				// Inside the listener "this" is the anonymous class, so the activity is captured
				// here as the dialog builder's context.
				final giftsActivity activity = this;
				reqC req = new reqC(this, false);
				req.execute("POST", "", VersionServer.getInstance().versionServer + "get_push_user", "all=1", uData.getString("uid"), uData.getString("secret"));
				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response", response);
						JSONObject obj_response;
						try {
							obj_response = new JSONObject(response);
							if(obj_response.getString("code").equals("G01")){
								 System.out.println("array = " + obj_response.getJSONArray("user_push").toString());
								 JSONArray arr = obj_response.getJSONArray("user_push");
								 for(int i = 0; i < arr.length(); i++){
									 JSONObject obj = arr.getJSONObject(i);
							 		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
									.setTitle("")
									.setMessage(obj.getString("text"))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int which) {
							            }
									});
									alertDialog.show();
								}
							}else{
								Toast.makeText(getApplicationContext(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * PATCHes "token=" plus regId to user/andpush/token when a connection exists. The token goes
	 * into the body as it is; success is only printed, and any other code shows the server's "msg"
	 * as a toast.
	 */
	private void sendToken (){
		try {
			JSONObject uData = userDataS.getUserData();
			if(reqC.hasConnection(this)){
				reqC req = new reqC(this, false);
				req.execute("PATCH", "", VersionServer.getInstance().versionServer + "user/andpush/token", "token=" + regId, uData.getString("uid"), uData.getString("secret"));
				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
					public void setMyTaskComplete(String response) {
						Log.d("wini response", response);
						JSONObject obj_response;
						try {
							obj_response = new JSONObject(response);
							if(obj_response.getString("code").equals("G01")){
								 System.out.println("--- Token send!!!");
							}else{
								Toast.makeText(getApplicationContext(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	
	
	/**
	 * Returns true only when Play Services report SUCCESS. A recoverable error shows the
	 * platform's error dialog, and any other error finishes the activity; both paths return false,
	 * so register skips registration.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE).show();
	        } else {
	            Log.e(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	
	/**
	 * Reads the token from the private preferences file named after MainActivity's simple class
	 * name, under the key held in TAG; an absent key yields "", which makes register ask GCM for a
	 * new token.
	 */
	private String getRegistrationId(Context context) throws Exception {
	    SharedPreferences sharedPref = getSharedPreferences(
	            MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	    String registrationId = sharedPref.getString(TAG, "");
	    if (registrationId.isEmpty()) {
	        return "";
	    }
	    return registrationId;
	}
	
	
	/**
	 * Runs on every onResume: a stored token is sent straight to the server, while an empty one
	 * starts a background registration that sends the token once it arrives.
	 */
	private void register() {
	    if (checkPlayServices()) {
	        gcm = GoogleCloudMessaging.getInstance(this);
	        try {
	            regId = getRegistrationId(this);
	        } catch (Exception e) {
				e.printStackTrace();
			}
	        if (regId.isEmpty()) {
	            registerInBackground();
	        } else {
	        	sendToken();
	        }
	    } else {
	        Log.e(TAG, "No valid Google Play Services APK found.");
	    }
	}
	
	  /**
	   * gcm.register blocks on the network, so it runs in doInBackground; sendToken is then posted
	   * back to the UI thread with runOnUiThread. Any failure is logged, and no token is sent.
	   */
	  private void registerInBackground() {
	        final giftsActivity activity = this;
	        new AsyncTask() {
	                @Override
					protected String doInBackground(Object ... params) {
						String msg = "";
	                        try {
	                                if (gcm == null) {
	                                        gcm = GoogleCloudMessaging.getInstance(activity);
	                                }
	                                // regId is written on the worker thread before the runnable is
	                                // posted, so sendToken reads the new token.
	                                regId = gcm.register(SENDER_ID);
	                                activity.runOnUiThread(new Runnable(){
												public void run() {
													sendToken();
												}});
	                                msg = "Device registered, registration ID: " + regId;
	                                Log.i(TAG, "Device registered");
	                        } catch (Exception ex) {
	                                ex.printStackTrace();
	                                msg = "Error :" + ex.getMessage();
	                                Log.e(TAG, msg);
	                        }
	                        return msg;
	                }
	        }.execute(null, null, null);
	    }
	
	
	
	/**
	 * Builds the fragment's arguments from aData and the "gss" extra; replace swaps it into
	 * giftsView instead of adding a second fragment over one restored with a recreated activity.
	 */
	public void fillView(){
		
		String gss = getIntent().getStringExtra("gss");
		Bundle bundle = new Bundle();
		bundle.putString("data", aData.toString());
		bundle.putString("gss", gss);
		gift_fragment = new giftsListFragment();
		gift_fragment.setArguments(bundle);

		// Insert fragment into the gifts view, in place of one restored with a recreated activity
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.giftsView, gift_fragment)
		.commit();
		
		// Adds up the "user_gifts" and "gifts" arrays of every category, e.g. categories with 1+2
		// and 0+3 give 6. A category lacking either array throws, and counting stops at the sum
		// reached so far.
		int giftsCount = 0;
		try {
			JSONArray gData = aData.getJSONArray("categories");
			for(int i = 0; i < gData.length(); i++){
				giftsCount += gData.getJSONObject(i).getJSONArray("user_gifts").length();
				giftsCount += gData.getJSONObject(i).getJSONArray("gifts").length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no gifts the frmNoGifts notice stays as laid out; one or more hides it.
		if(giftsCount > 0) showGiftsList(null);

		// Check ptofile data
		if(aData != null){
			try {
				// A JSON null surname or status reads back as the text "null", so they are
				// compared with it: the name line then shows only the first name, and the status a
				// single space.
				JSONObject userJson = aData.getJSONObject("user");
				
				// Simply data
				if(!userJson.getString("surname").equals("null"))
					((TextView) findViewById(R.id.txtGName)).setText(userJson.getString("name") + " " + userJson.getString("surname"));
				else
					((TextView) findViewById(R.id.txtGName)).setText(userJson.getString("name"));
				
				if(!userJson.getString("status").equals("null"))
					((TextView) findViewById(R.id.txtGStatus)).setText(userJson.getString("status"));
				else
					((TextView) findViewById(R.id.txtGStatus)).setText(" ");
				
				// "bd" is a decimal count of seconds; a missing one or a JSON null reads as the
				// text "null" and leaves both date lines as they are.
				String timestampBD = userJson.optString("bd", "null");
				if(!timestampBD.equals("null"))
					((TextView) findViewById(R.id.txtGBDData)).setText(getDate(timestampBD));
				if(!timestampBD.equals("null"))
					((TextView) findViewById(R.id.txtGBDDData)).setText(detTimeToBT(timestampBD));
				
				// Without an "img" value the profile picture comes from userData's stored image,
				// and a null bitmap leaves the layout's image. Otherwise imageLoader loads the URL
				// into the view. A JSONException anywhere in this block skips the fields after it.
				if(!userJson.has("img") || userJson.getString("img").equals("")){
					Bitmap bitmap = null;
					try {
						bitmap = user_data.getProfileImage(this);
					} catch (IOException e) {
						e.printStackTrace();
					}
		    		if(bitmap != null) ((ImageView) findViewById(R.id.imgProfilePict)).setImageBitmap(bitmap);
				}
				else{
					imageLoader.DisplayImage(userJson.getString("img"), (ImageView) findViewById(R.id.imgProfilePict));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * "bd" is in seconds, so it is multiplied by 1000 to get milliseconds. Four or more M letters
	 * print the full month name in the resources' locale, followed by the literal suffix in the
	 * pattern.
	 */
	private String getDate(String timeBD) {
		long time = Long.parseLong(timeBD) * 1000;
	    Configuration config = new Configuration(getBaseContext().getResources().getConfiguration());
	    SimpleDateFormat formatter = new SimpleDateFormat("d MMMMMMMMM yyyy г.", config.locale); 
	    String date = formatter.format(new Date(time));
	    return date;
	}
	
	/**
	 * Days until the next birthday, compared by day of year ("DDD") in the current year. E.g.
	 * birthday on day 10 and today day 360 of a 365-day year gives -350 + 365 = 15; equal days
	 * give the birthday greeting.
	 */
	private String detTimeToBT(String timeBD){
		long timeC = 0;
		long time = Long.parseLong(timeBD) * 1000;
		  
		// Select date formatter type
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();
		Locale locale = new Locale(lang, country);

		// Select calendar: the current year, whose length getActualMaximum below gives
		Calendar cal = Calendar.getInstance(locale);
		// Both day-of-year values come from formatter, so they use the same locale and time zone.
		cal.setTimeInMillis(System.currentTimeMillis());
				  
		// Define today date
		timeC = cal.getTimeInMillis();
		final String myFormat = "DDD";
		SimpleDateFormat formatter = new SimpleDateFormat(myFormat, locale);
		Date netDate = new Date(timeC);
		// The birthday in the current year, so both days of the year count in the same year
		Calendar bd = Calendar.getInstance(locale);
		bd.setTimeInMillis(time);
		// Keeps the birthday's month and day but moves it into the current year. Under the lenient
		// default calendar, a 29 February birthday in a non-leap year becomes 1 March.
		bd.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		Date netDateBD = bd.getTime();
		
		// Define difference between today and b-day
		String date = formatter.format(netDate);
		String dateBD = formatter.format(netDateBD);
		long diff = Integer.parseInt(dateBD) - Integer.parseInt(date);
		String diffStr = "";
		
		// Select right output
		if(diff < 0){
			// the next birthday falls next year: the rest of this year, then its day of next year
			bd.add(Calendar.YEAR, 1);
			// maxDays is the length of today's year, e.g. 366 in a leap year; bd was moved one
			// year ahead, so its day of year is counted in next year's calendar.
			int maxDays = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
		 	diff = maxDays + bd.get(Calendar.DAY_OF_YEAR) - Integer.parseInt(date);
		 	diffStr = String.valueOf(diff);
		}
		else if(diff == 0)
			 diffStr = getResources().getString(R.string.txtHappyBD);
		else{
			diffStr = String.valueOf(diff);
		}
		return diffStr;
		
	}
	
	
	/**
	 * Builds the query "level=<app_level>&lang=ru", then the tags as "tag=a&tag=b", then for
	 * app_level above 1 "&gid=" for each gid. Tags [x, y] with level 2 and gids [5] give
	 * "level=2&lang=ru&tag=x&tag=y&gid=5". Values go in unencoded. A non-numeric app_level throws
	 * NumberFormatException, which the outer catch logs. Only G01 answers reach the fragment.
	 */
	public void addGiftToCategory(JSONObject categoryData){
		reqC req = new reqC(this);
		JSONObject obj = userDataS.getUserData();
		
		
		try {
			// Define tags for API request
			JSONArray tags = categoryData.getJSONArray("tag");
			String tag = "";
			String tagDel = "";
			for(int i = 0; i < tags.length(); i++){
				tag += tagDel + "tag=" + tags.getString(i);
				tagDel = "&";
			}
			
			// Define gids for API request
			String gid = "";
			if(Integer.parseInt(categoryData.getString("app_level")) > 1){
				JSONArray gids = categoryData.getJSONArray("gids");
				String gidDel = "&";
				for(int i = 0; i < gids.length(); i++){
					gid += gidDel + "gid=" + gids.getString(i);
				}
			}
			
			// Get gifts list
			req.execute("GET", "", VersionServer.getInstance().versionServer + "gifts?", "level=" + categoryData.getString("app_level") + "&lang=ru&" + tag + gid, obj.getString("uid"), obj.getString("secret"));
			req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
				@Override
				public void setMyTaskComplete(String response) {
					Log.d("wini response", response);
					JSONObject obj_response;
					try {
						obj_response = new JSONObject(response);
						if(obj_response.getString("code").equals("G01")){
							gift_fragment.updateAdapter(obj_response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Registration runs on every resume, so the token is sent to the server each time the screen
	 * returns.
	 */
	@Override
	public void onResume(){
		super.onResume();
		register();
	}
	
	/**
	 * This and the other result methods take effect only when reqC reports a connection; otherwise
	 * the call does nothing and the activity stays open. The caller reads "dell_category" from the
	 * "gifts" extra and the category id from "params".
	 */
	public void dellCategory(String cid, JSONObject GSS){
		if(reqC.hasConnection(this)){
			Intent intent = new Intent();
			intent.putExtra("gifts", "dell_category");	
			intent.putExtra("params", "cid=" + cid);
			intent.putExtra("gss", GSS.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Hands the category creation to the caller, with the "gss" state as a JSON string.
	 */
	public void createCategory(JSONObject GSS){
		if(reqC.hasConnection(this)){
			Intent intent = new Intent();
			intent.putExtra("gifts", "create_category");
			intent.putExtra("gss", GSS.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Passes the gift and category ids for the caller to show the gift's description.
	 */
	public void showGiftDescription(String gid, String cid, JSONObject GSS){
		if(reqC.hasConnection(this)){
			Intent intent = new Intent();
			intent.putExtra("gifts", "gift_desc");
			intent.putExtra("gift_id", gid);
			intent.putExtra("c_id", cid);
			intent.putExtra("gss", GSS.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * The search string is URL-encoded into the query; the tag is placed there as given.
	 */
	public void searchGifts(String search_str, String tag){
		// A G01 answer replaces the fragment's list through updateAdapter; any other code shows
		// "msg" as a toast. A missing uid or secret throws before the request and is only logged.
		reqC req = new reqC(this);
		JSONObject obj = userDataS.getUserData();
		try {
			// Get gifts list
			req.execute("GET", "", VersionServer.getInstance().versionServer + "search_gifts?", "tag=" + tag + "&search_string=" + Uri.encode(search_str) + "&lang=ru", obj.getString("uid"), obj.getString("secret"));
			req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
				@Override
				public void setMyTaskComplete(String response) {
					Log.d("wini response", response);
					JSONObject obj_response;
					try {
						obj_response = new JSONObject(response);
						if(obj_response.getString("code").equals("G01")){
							gift_fragment.updateAdapter(obj_response);
						}else{
							Toast.makeText(getApplicationContext(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a View so it fits the onClick handler signature; it forwards to the fragment.
	 */
	public void closeSearch(View v){
		gift_fragment.closeSearch();
	}
	
	/**
	 * Like showGiftDescription, but also passes the is_users flag for gifts already added.
	 */
	public void showAddedGiftDescription(String gid, String cid, String is_users, JSONObject GSS){
		if(reqC.hasConnection(this)){
			Intent intent = new Intent();
			intent.putExtra("gifts", "gift_added_desc");
			intent.putExtra("gift_id", gid);
			intent.putExtra("c_id", cid);
			intent.putExtra("is_users", is_users);
			intent.putExtra("gss", GSS.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Sends level, category data and parent data as strings for the caller to open gift creation.
	 */
	public void createGift(String level, String categoryData, String parentData, JSONObject GSS){
		if(reqC.hasConnection(this)){
			Intent intent = new Intent();
			intent.putExtra("gifts", "gift_create");
			intent.putExtra("c_data", categoryData);
			intent.putExtra("p_data", parentData);
			intent.putExtra("level", level);
			intent.putExtra("gss", GSS.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	
	/**
	 * Sends the profile fields back: a missing "bd" becomes " ", a missing or empty "img" becomes
	 * "", and the surname goes as read, possibly the text "null". A missing "name" or "surname"
	 * throws, which is logged and leaves the activity open.
	 */
	public void showProfileData(View v){
		if(reqC.hasConnection(this)){
			try {
				JSONObject userJson = aData.getJSONObject("user");
				Intent intent = new Intent();
				intent.putExtra("gifts", "show_profile");
				intent.putExtra("name", userJson.getString("name"));
				intent.putExtra("birth", userJson.has("bd") ? userJson.getString("bd") : " ");
				intent.putExtra("sname", userJson.getString("surname"));
				if(!userJson.has("img") || userJson.getString("img").equals("")){
					intent.putExtra("img_path", "");
				}
				else{
					intent.putExtra("img_path", userJson.getString("img"));
				}
				intent.putExtra("gss", new JSONObject().toString());
				setResult(RESULT_OK, intent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike the methods above, this and the next two return their result with no connection
	 * check, each with an empty JSON object as "gss".
	 */
	public void showSettings(View v){
		Intent intent = new Intent();
		intent.putExtra("gifts", "show_settings");
		intent.putExtra("gss", new JSONObject().toString());
		setResult(RESULT_OK, intent);
		finish();	
	}
	
	public void showPresents(View v){
		Intent intent = new Intent();
		intent.putExtra("gifts", "show_presents");
		intent.putExtra("gss", new JSONObject().toString());
		setResult(RESULT_OK, intent);
		finish();		
	}
	
	public void showFriends(View v){
		Intent intent = new Intent();
		intent.putExtra("gifts", "show_friends");
		intent.putExtra("gss", new JSONObject().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	

    // Swallow the back key so it doesn't close this screen
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is consumed; auto-repeat events fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * INVISIBLE hides the no-gifts notice but keeps its space in the layout; the View parameter
     * fits the onClick handler signature.
     */
    public void showGiftsList(View v){
    	RelativeLayout layoutNotify = (RelativeLayout)findViewById(R.id.frmNoGifts);
    	layoutNotify.setVisibility(View.INVISIBLE);
    }
	
	
}
