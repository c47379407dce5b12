/*
 * Shows the settings screen with a collapsible about text and a bonus-point count, both fetched
 * from the server through reqC, and sends the user onward by finishing with a result Intent whose
 * "res" extra names the next screen. onCreate builds the custom action bar and requests the about
 * text once, while onResume resets isClose, retitles the bar and refreshes the bonus count every
 * time the screen comes back. isClose is set when the bonus fragment opens and makes the handlers
 * that check it return early until onResume clears it. Requests are only made when
 * reqC.hasConnection reports a connection, and they send the uid and secret from
 * userDataSingleton.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.fragment.BonusFragment;
import com.belberen.app.helper.MyTagHandler;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends MainActivity {
   ActionBar actionBar;
   View mCustomView;
   public userDataSingleton userDataS;
   public userData user_data;
   /**
    * True while the about text is expanded; it starts false to match onCreate hiding the text.
    */
   boolean is_showAbout = false;
   /**
    * Request code given with the cart Intent in showOzonCart and matched in onActivityResult.
    */
   final int INTENT_OZON = 0;
   /**
    * While true, the click handlers that check it ignore taps; bonusInfo sets it and onResume
    * clears it.
    */
   public boolean isClose = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    // Stores this activity in the shared VersionServer instance; the other activities do the same
    // in onCreate, so it holds the most recently created one.
    VersionServer.getInstance().activity=this;
	// The layout must be set before findViewById at the lines below, or the lookups return null.
	setContentView(R.layout.activity_settings);
	actionBar = getActionBar();
	userDataS=userDataSingleton.getInstance();
	user_data=new userData();
	actionBar.setDisplayShowHomeEnabled(false);
	actionBar.setDisplayShowTitleEnabled(false);
	mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c, null);
	TextView tvt = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
	// The shared action bar layout has a create button that this screen doesn't use, so it is
	// hidden.
	tvt.setVisibility(View.INVISIBLE);
	TextView tva= (TextView)findViewById(R.id.txtAboutData);
	// The about text starts collapsed, in step with is_showAbout being false.
	tva.setVisibility(View.GONE);
	actionBar.setCustomView(mCustomView);
	actionBar.setDisplayShowCustomEnabled(true);
	// The about text is fetched once per creation, whereas the bonus count is refreshed on every
	// resume.
	getAbout();
    }
    public void showAbout(View view){
    	if (isClose)
    		return;
    	// Toggles the about text; the arrow image turns to 90 degrees when open and back to 0 when
    	// closed.
    	if(!is_showAbout){
	    	TextView tva= (TextView)findViewById(R.id.txtAboutData);
	    	tva.setVisibility(View.VISIBLE);
	    	ImageView img = (ImageView)findViewById(R.id.imageView);
	        img.setRotation(90);
	    	is_showAbout=true;
    	} else {
	    	TextView tva= (TextView)findViewById(R.id.txtAboutData);
	    	tva.setVisibility(View.GONE);
	    	ImageView img = (ImageView)findViewById(R.id.imageView);
	        img.setRotation(0);
	    	is_showAbout=false;    		
    	}
    }
	@Override 
	protected void onStart() {
		super.onStart();
		// The back button's listener is attached on every start, but onResume hides it again, so
		// it only matters once something makes it visible.
		TextView tvt = (TextView) findViewById(R.id.btnBack);
		tvt.setOnClickListener(new View.OnClickListener() {
		   @Override
		 public void onClick(View v) {
		    backFragfment();
		   }
		  });	
	}	
	public void sendMail(View view){
		if (isClose)
			return;
		 // ACTION_SENDTO with a mailto URI limits the choice to mail apps, and the subject is
		 // filled in beforehand.
		 Uri uri = Uri.parse("mailto:feedback@company.example");
		 Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
		 mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Customer comments/questions");
		 startActivity(mailIntent);		
	}
	public void setRating(View view){
		if (isClose)
			return;
		// Opens the store page for this app's own package; if no app handles the market scheme, a
		// toast with errorRate is shown instead.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try{
			startActivity(goToMarket);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this,
					getResources().getText(R.string.errorRate), Toast.LENGTH_LONG)
					.show();
		}
		
	}
	public void signOut(View view){
		if (isClose)
			return;
		try {
			// Stores NO_USER as the current user and returns "signout"; if the write throws
			// IOException, only the stack trace is printed and the activity stays open with no
			// result set.
			userData.writeUserData(this,userData.NO_USER);
			Intent intent = new Intent();
			intent.putExtra("res", "signout");
			this.setResult(RESULT_OK, intent);
			finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode){
    		  case INTENT_OZON: {
    		   break;
    		  }
    	}
    }
    
	public void bonusInfo(View view){
		if (isClose)
			return;
		BonusFragment bf = new BonusFragment();
	    // Set before the fragment is shown in container3, so the other handlers that check isClose
	    // do nothing until onResume.
	    isClose=true;
	    changeScene(bf, R.id.container3);
	}
	public void showOzonCart(View view){
		if (isClose)
			return;
		Intent intent = new Intent(this, ozonActivity.class);
		// Asks ozonActivity for its cart list, with an empty gid.
		intent.putExtra("cartList", "true");
		intent.putExtra("gid", "");
		startActivityForResult(intent, INTENT_OZON);
	}
    @Override
    protected void onResume() {
	super.onResume();
	// Coming back from the bonus fragment or another screen re-enables the click handlers.
	isClose=false;
	TextView txtActbarTitle = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
	txtActbarTitle.setText(R.string.title_activity_settings);
	TextView tvt = (TextView) findViewById(R.id.btnBack);
	tvt.setVisibility(View.INVISIBLE);
	// Refreshes the points on every resume, so a change made elsewhere shows up on return.
	getBonusCount();
    }
	public void getBonusCount(){
		if (reqC.hasConnection(this) ) {
			reqC req = new reqC(this);
			req.dialog=null;
			// The uid and secret are read while the call's arguments are built, so if either is
			// missing the JSONException at the catch below stops the request before execute runs.
			JSONObject obj = userDataS.getUserData();
			try {
				req.execute("GET","", VersionServer.getInstance().versionServer +"get_count_points","", obj.getString("uid"),obj.getString("secret"));
				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
				    public void setMyTaskComplete(String response) {
						Log.d("wini response", response);
						  try {
							JSONObject obj_response = new JSONObject(response);
							// Only a G01 code writes count_balls into bonusText1; any other code
							// shows the server's msg text, and a malformed response is just
							// logged.
							if(obj_response.getString("code").equals("G01")){
									TextView tv = (TextView) findViewById(R.id.bonusText1);
									tv.setText(obj_response.getString("count_balls"));
							}else{
								Toast.makeText(getApplicationContext(),obj_response.getString("msg"), Toast.LENGTH_LONG).show();
							}										
						} catch (JSONException e) {
							e.printStackTrace();
						}							
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}		
	}
	public void getAbout(){
		if (reqC.hasConnection(this) ) {
			reqC req = new reqC(this);
			JSONObject obj = userDataS.getUserData();
			try {
				// Asks for the about text with lang=ru, sending the same uid and secret as the
				// bonus request.
				req.execute("GET","", VersionServer.getInstance().versionServer+"about?lang=ru","", obj.getString("uid"),obj.getString("secret"));
				req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
					@Override
				    public void setMyTaskComplete(String response) {
						Log.d("wini response", response);
						  try {
							JSONObject obj_response = new JSONObject(response);
							if(obj_response.getString("code").equals("G01")){
									// The text is parsed as HTML, and MyTagHandler is called for
									// tags that Html.fromHtml does not handle itself.
									Spanned spannedText = Html.fromHtml(obj_response.getString("text"), null, new MyTagHandler());
									TextView tva= (TextView)findViewById(R.id.txtAboutData);
									tva.setText(spannedText);
							}else{
								Toast.makeText(getApplicationContext(),obj_response.getString("msg"), Toast.LENGTH_LONG).show();
							}										
						} catch (JSONException e) {
							e.printStackTrace();
						}							
					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}		
	}
	public void actBarMenuItemClicked(View view) throws ExecutionException, InterruptedException, ParseException {
		Intent intent = new Intent();
		// No view id has a case, so every click finishes with RESULT_OK and an Intent with no
		// extras.
		switch(view.getId()){
		default:break;
		}
		   this.setResult(RESULT_OK, intent);
		   finish();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts (repeat count 0); it returns "show_profile", the same
        // result as showProfile.
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && (event.getRepeatCount() == 0)) {
    		Intent intent = new Intent();
    	    intent.putExtra("res", "show_profile");
    		this.setResult(RESULT_OK, intent);
    	    finish();
            return true;
        }
        // for rest, give super class a try
        return super.onKeyDown(keyCode, event);
    }	
	public void showPresents(View view){
		Intent intent = new Intent();
	    intent.putExtra("res", "show_presents");
		this.setResult(RESULT_OK, intent);
	    finish();
	}	
	public void showProfile(View view){
		Intent intent = new Intent();
	    intent.putExtra("res", "show_profile");
		this.setResult(RESULT_OK, intent);
	    finish();
	}
	public void showFriends(View view){
		// With no connection the tap does nothing and the screen stays open.
		if (reqC.hasConnection(this)) {
			Intent intent = new Intent();
		    intent.putExtra("res", "show_friends");
			this.setResult(RESULT_OK, intent);
		    finish();			
		}
	}
    public void returnView(){
    	// Calls onResume directly, which clears isClose, hides the back button and reloads the
    	// bonus count.
    	this.onResume();
    }  	
}
