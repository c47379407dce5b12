/*
 * Entry screen that forces the Russian locale, shows a continue button leading to registration,
 * and starts MobileAppTracker measurement. On the first resume it opens appViewActivity when
 * stored user data exists and its phone is set. After that, each RESULT_OK from one child opens
 * the other: registration leads to the app view, and the app view back to registration. The back
 * button is ignored here.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mobileapptracker.MobileAppTracker;
import com.belberen.app.R;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class main extends MainActivity {
	
	ActionBar actionBar;
	View mCustomView;
	userData user_data;
	/**
	 * Makes openActivity run only on the first onResume, not again when a child activity returns.
	 */
	boolean started;
	
	final int INTENT_REG = 0;
	final int INTENT_APP = 1;


	protected void customizeInterface(){
		user_data = new userData();
		setContentView(R.layout.activity_main);
		
		// Define reaction to button user registry
		ImageButton ib_regUser = (ImageButton) findViewById(R.id.btnContinue);
		ib_regUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(main.this, regViewActivity.class);
				startActivityForResult(intent, INTENT_REG);
			}
		});
	}	
	
	/**
	 * Runs before customizeInterface in onCreate, so the layout is inflated with the "ru" locale's
	 * resources.
	 */
	protected void defineVariables(){
		Configuration conf = new Configuration(getResources().getConfiguration());
		conf.locale = new Locale("ru");
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
		user_data = new userData();
	}
	
	public MobileAppTracker mobileAppTracker = null;
	/**
	 * getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on a worker
	 * thread; on any failure the ANDROID_ID is reported instead.
	 */
	protected void defineAnalytics(){
		MobileAppTracker.init(getApplicationContext(), "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");			
		mobileAppTracker = MobileAppTracker.getInstance();		
		
		Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                	mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                }
            }
        });thread.start();
	}
	
	protected void openActivity(){
		try {
			JSONObject params = user_data.readUserData(this);
			// Opens the app view only when user data could be read and its user_phone differs from
			// the literal "phone"; otherwise the continue button stays the way forward.
			if (params != null && !params.getString("user_phone").equals("phone")){
				userDataSingleton userDataS = userDataSingleton.getInstance();
				userDataS.setUserData(params);
				Intent intent = new Intent(main.this, appViewActivity.class);
				startActivityForResult(intent, INTENT_APP);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defineVariables();
		customizeInterface();
		defineAnalytics();
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(!started){
		     openActivity();
		     started = true;
		}	
		// Runs on every resume, relying on mobileAppTracker having been set in onCreate by
		// defineAnalytics.
		mobileAppTracker.setReferralSources(this);
        mobileAppTracker.measureSession();
	}	
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK){
			switch(requestCode){
				case INTENT_REG:
					Intent intent = new Intent(main.this, appViewActivity.class);
					startActivityForResult(intent, INTENT_APP);
					break;
				case INTENT_APP:
					intent = new Intent(main.this, regViewActivity.class);
					startActivityForResult(intent, INTENT_REG);
					break;
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        ImageView imgIco = (ImageView) findViewById(R.id.imgIco);
    	// k scales the icon to a third of the screen width, e.g. a 720 px icon on a 1080 px screen
    	// gives 360 / 720 = 0.5; once it is that wide, k is 1.
    	float k = (width / 3f) / imgIco.getWidth();
    	// Scales height and width by the same k, keeping the icon's aspect ratio; it runs on every
    	// focus change, and the new sizes apply at the next layout.
    	imgIco.getLayoutParams().height = (int) (imgIco.getHeight() * k);
    	imgIco.getLayoutParams().width = (int) (imgIco.getWidth() * k);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
	   // don't call *super*, or else you close the App
	}
}
