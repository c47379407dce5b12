/*
 * Shows one gift, described by a JSON object, in detail and hands the user's choice back to the
 * activity that started it. onCreate parses the JSON string from the "data" extra into aData, then
 * fillView lays out the picture, name, description, price, priority stars and reservation state,
 * choosing between two field sets by the is_users flag. The reserve handler, the back key and the
 * action-bar handler each finish with RESULT_OK and a result intent, while buyGift opens a
 * purchase screen chosen by flag_shop. The bounce scroll view reports scrolling back here, and the
 * photo is shifted vertically to follow it.
 */
package com.belberen.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.view.BounceScrollViewDesc;
import com.belberen.app.view.ScrollViewDescListener;

import java.text.ParseException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class friend_giftDesc extends MainActivity implements ScrollViewDescListener {
	public  ImageLoader imageLoader;
	ActionBar actionBar;
	View mCustomView;
	userDataSingleton userDataS;
	userData user_data;
	/**
	 * Gift data parsed in onCreate; fillView, reserve and buyGift all read it, so it must be set
	 * before any of them runs.
	 */
	JSONObject aData = null;
	/**
	 * Request code used when buyGift launches a purchase screen.
	 */
	final int INTENT_OZON = 0;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_gift_desc);
		BounceScrollViewDesc sclFGiftDesc = (BounceScrollViewDesc) findViewById(R.id.sclFGiftDesc);
		// Registers this activity so onScrollChanged receives scroll positions and can move the
		// photo.
		sclFGiftDesc.setScrollViewListener(this);
		
			actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			imageLoader = new ImageLoader(this.getApplicationContext(), 0);
			//custom action bar with a title and a hidden create button
			LayoutInflater mInflater = LayoutInflater.from(this);
	        
	        mCustomView = mInflater.inflate(R.layout.actbar_title_c, null);
	        TextView txt1 = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
	        txt1.setText(R.string.title_activity_friend_gift_desc);
	    	
	    	TextView btnCreateItem = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
	    	// INVISIBLE rather than GONE, so the button still takes up its space and the title
	    	// keeps its place in the shared action-bar layout.
	    	btnCreateItem.setVisibility(View.INVISIBLE);
	    	
	    	actionBar.setCustomView(mCustomView);
	        actionBar.setDisplayShowCustomEnabled(true);
			
		userDataS = userDataSingleton.getInstance();
		user_data = new userData();
		try {
			// Parsing must come before fillView, which reads aData throughout; a malformed string
			// only prints the stack trace here.
			aData = new JSONObject(getIntent().getStringExtra("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fillView();
		VersionServer.getInstance().activity = this;

		
}


	
	/**
	 * Click handler that does not send any request itself: it finishes with an "res" action and a
	 * path for the caller. With fid 5, cid 2 and gid 9 the path is "5/2/gift/9". Without a
	 * connection the click does nothing.
	 */
	public void reserve(View v) {
		if(reqC.hasConnection(this)) {
		try {
			JSONObject obj = userDataS.getUserData();
			// Only the first entry of the reserv array is compared; if its uid equals the
			// signed-in user's uid, the gift is reserved by this user and the action becomes
			// "unreserve".
			if(aData.has("reserv") && aData.getJSONArray("reserv").getJSONObject(0).getString("uid").equals(obj.getString("uid"))) {
				Intent intent = new Intent();
				intent.putExtra("res", "unreserve");
				intent.putExtra("params", aData.getString("fid")+"/"+aData.getString("cid")+"/gift/"+aData.getString("gid"));
				setResult(RESULT_OK,intent);
				finish();
		} else {			
			// Covers both an unreserved gift and one reserved by someone else.
			Intent intent = new Intent();
			intent.putExtra("res", "reserve");
			intent.putExtra("params", aData.getString("fid")+"/"+aData.getString("cid")+"/gift/"+aData.getString("gid"));
			setResult(RESULT_OK,intent);
			finish();
		
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Fills every view from aData in one pass. A JSONException on any missing required key jumps
	 * to the catch, so views after that point keep their layout defaults.
	 */
	public void fillView() {
		JSONObject obj = userDataS.getUserData();
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		Log.d("wini w", width+"");
		ImageView imgUserPhoto = (ImageView)findViewById(R.id.imgGiftDescF);
		// Makes the photo, and the frame below, square with the screen width; on a 1080-pixel-wide
		// display all three heights become 1080.
		imgUserPhoto.getLayoutParams().height = width;
		ImageView imgPhoto = (ImageView)findViewById(R.id.imgGiftDescF);
		imgPhoto.getLayoutParams().height = width;
		FrameLayout frm = (FrameLayout)findViewById(R.id.frm1F);
		frm.getLayoutParams().height = width;
		
		// The reservation block starts hidden and is shown again only when a reserv array exists.
		try {
			((RelativeLayout)findViewById(R.id.frmReservedBy)).setVisibility(View.INVISIBLE);
			////STARS
			if(!aData.has("priority") || aData.isNull("priority") || aData.getString("priority").equals(""))
				setStars(-1);
			else
				setStars(aData.getInt("priority")-1);
			((ImageView)findViewById(R.id.imgGiftDescF)).setScaleType(ImageView.ScaleType.CENTER);
			// An info that is missing, empty or a single space hides the note block, and the stars
			// are re-anchored below the description so no gap is left.
			if(!aData.has("info") || aData.getString("info").equals("") || aData.getString("info").equals(" ")) {
				((RelativeLayout)findViewById(R.id.frmPrim)).setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.frmFStars)).getLayoutParams();
				 p.addRule(RelativeLayout.BELOW, R.id.txtGiftDescF);
				 ((RelativeLayout)findViewById(R.id.frmFStars)).setLayoutParams(p);
			} else		
				((TextView)findViewById(R.id.txtFriendPrim)).setText(aData.getString("info"));
			// When is_users is false the gift uses imgb, desc and price and keeps the buy frame;
			// otherwise it uses img, description and mp and hides the buy frame.
			if(!aData.getBoolean("is_users")) {
				imageLoader.DisplayImage(aData.getString("imgb"), (ImageView)findViewById(R.id.imgGiftDescF));
				imageLoader.DisplayImage(aData.getString("imgb"), (ImageView)findViewById(R.id.imgGiftPriceF));
				((TextView)findViewById(R.id.txtGiftDescNameF)).setText(aData.getString("name"));
				String desc = "";
				// A JSON null desc would otherwise be read as text, so it falls back to an empty
				// description.
				if(!aData.isNull("desc"))
					desc = aData.getString("desc");
				((TextView) findViewById(R.id.txtGiftDescF)).setText(Html.fromHtml(desc));
				// The currency suffix is added only when a currency key exists, and an empty price
				// clears the text; "1500" with currency shows 1500 followed by the suffix, while
				// "" shows nothing.
				if(aData.has("price")) {
					String price = aData.getString("price");
					if(aData.has("currency"))
						price = aData.getString("price")+" руб.";
					if(aData.getString("price").length() == 0)
						price = "";
					((TextView)findViewById(R.id.txtPriceF)).setText(price);
				}
				if(aData.has("reserv")) {
					((RelativeLayout)findViewById(R.id.frmReservedBy)).setVisibility(View.VISIBLE);
					// A reservation by the current user relabels the button to cancel the
					// reservation; a reservation by anyone else hides the button entirely.
					if(aData.getJSONArray("reserv").getJSONObject(0).getString("uid").equals(obj.getString("uid")))
						((TextView)findViewById(R.id.txtButton)).setText("Отменить резерв");
					else
						((RelativeLayout)findViewById(R.id.btnAddGiftF)).setVisibility(View.INVISIBLE);
					if(aData.getJSONArray("reserv").getJSONObject(0).has("img"))
							imageLoader.DisplayImage(aData.getJSONArray("reserv").getJSONObject(0).getString("img"),(ImageView)findViewById(R.id.imgUserIcon));
					((TextView)findViewById(R.id.txtRUserName)).setText(aData.getJSONArray("reserv").getJSONObject(0).getString("name")+" "+
								aData.getJSONArray("reserv").getJSONObject(0).getString("surname"));
				} else {
					// With no reservation block shown, the button is re-anchored directly below
					// the buy frame.
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.btnAddGiftF)).getLayoutParams();
					 p.addRule(RelativeLayout.BELOW, R.id.frmBuyF);
					 ((RelativeLayout)findViewById(R.id.btnAddGiftF)).setLayoutParams(p);
				}
			} else {
				if(aData.has("img")) {
					imageLoader.DisplayImage(aData.getString("img"), (ImageView)findViewById(R.id.imgGiftDescF));
					imageLoader.DisplayImage(aData.getString("img"), (ImageView)findViewById(R.id.imgGiftPriceF));
				}
				((TextView)findViewById(R.id.txtGiftDescNameF)).setText(aData.getString("name"));
				((TextView)findViewById(R.id.txtGiftDescF)).setText(Html.fromHtml(aData.getString("description")));
				// Same price rule as the catalog branch, applied to mp: an empty mp string always
				// gives empty text, with or without currency.
				String mp = ""+aData.getString("mp");
				if(aData.has("currency"))
					mp = aData.getString("mp")+" руб.";
				if(aData.getString("mp").length() == 0)
					mp = "";
				((TextView)findViewById(R.id.txtPriceF)).setText(mp);
				
				((FrameLayout)findViewById(R.id.frmBuyF)).setVisibility(View.INVISIBLE);
				if(aData.has("reserv")) {
					((RelativeLayout)findViewById(R.id.frmReservedBy)).setVisibility(View.VISIBLE);
					// For the user's own reservation the stars are hidden too, and the
					// where-to-buy text moves up under the description to fill their space.
					if(aData.getJSONArray("reserv").getJSONObject(0).getString("uid").equals(obj.getString("uid"))) {
						((TextView)findViewById(R.id.txtButton)).setText("Отменить резерв");
						((RelativeLayout)findViewById(R.id.frmFStars)).setVisibility(View.INVISIBLE);
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((TextView)findViewById(R.id.txtWhereToByuF)).getLayoutParams();
						 p.addRule(RelativeLayout.BELOW, R.id.txtGiftDescF);
						 ((TextView)findViewById(R.id.txtWhereToByuF)).setLayoutParams(p);
					} else
						((RelativeLayout)findViewById(R.id.btnAddGiftF)).setVisibility(View.INVISIBLE);
						
					if(aData.getJSONArray("reserv").getJSONObject(0).has("img"))
						imageLoader.DisplayImage(aData.getJSONArray("reserv").getJSONObject(0).getString("img"), (ImageView)findViewById(R.id.imgUserIcon));
					((TextView)findViewById(R.id.txtRUserName)).setText(aData.getJSONArray("reserv").getJSONObject(0).getString("name")+" "+
								aData.getJSONArray("reserv").getJSONObject(0).getString("surname"));
				} else {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ((RelativeLayout)findViewById(R.id.btnAddGiftF)).getLayoutParams();
					 p.addRule(RelativeLayout.BELOW, R.id.frmBuyF);
					 ((RelativeLayout)findViewById(R.id.btnAddGiftF)).setLayoutParams(p);
				}
		}
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Takes a zero-based star index: 0 to 4 lights that many stars plus one and sets the matching
	 * title, and -1 turns all five off. Priority 3 from fillView arrives as 2 and lights three
	 * stars; priority 0 arrives as -1. Any other value leaves the stars as they were.
	 */
	@SuppressLint("NewApi")
	public void setStars(int c) {
		switch(c) {
		case 0:
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle1);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_off);
			break;
		case 1:
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle2);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_off);
			break;
		case 2:
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle3);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_off);
			break;
		case 3:
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle4);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_off);
			break;
		case 4:
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle5);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_on);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_on);
			break;
		}
		// Handled after the switch because the switch has no case for -1.
		if(c==-1) {
			((TextView)findViewById(R.id.txtStarTitleF2)).setText(R.string.txtStarTitle0);
			((ImageButton)findViewById(R.id.btnStarF0)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF1)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF2)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF3)).setImageResource(R.drawable.star_off);
			((ImageButton)findViewById(R.id.btnStarF4)).setImageResource(R.drawable.star_off);
		}
	}
	
/**
 * flag_shop is read as a string and parsed to an int: 3 shows an alert with no purchase, 0 opens
 * ozonActivity and any other number opens FreeDeliviry. Without a connection the click does
 * nothing.
 */
public void buyGift(View v) {
	if(reqC.hasConnection(this)) {

		try {
			int sv = Integer.parseInt(aData.getString("flag_shop"));
			if(sv == 3)
			new AlertDialog.Builder(this)
		 .setTitle("")
		 .setMessage("Сожалеем, но данный подарок не предложен не одним из наших партнеров. Попробуйте поискать его в магазинах своего города.")
		 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     // The OK button has no action beyond closing the dialog.
		     @Override
		     public void onClick(DialogInterface dialog, int which) { 
		        }
		     })
		     .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
			else {
			//shop 0 goes to Ozon, any other to free delivery
			Intent intent;
			if(sv == 0) 
				intent = new Intent(this, ozonActivity.class);
			else
				intent = new Intent(this, FreeDeliviry.class);
			// The gift is sent on its own by gid, with cartList set to the string "false".
			intent.putExtra("cartList", "false");
			intent.putExtra("gid", aData.getString("gid"));
			startActivityForResult(intent, INTENT_OZON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

	@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
}

/**
 * Every view id falls through to the default case, so any action-bar click finishes with RESULT_OK
 * and an intent that carries no "res" extra.
 */
public void actBarMenuItemClicked(View v) throws ExecutionException, InterruptedException, ParseException {
	Intent intent = new Intent();		
	switch(v.getId()) {

	default:
		setResult(RESULT_OK, intent);
		finish();
		break;
	}
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean res;
// A repeat count of 0 limits this to the initial back press, so a held key does not finish twice.
// The caller gets "close_gift" instead of the plain cancel that back would give.
if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
	Intent intent = new Intent();
	intent.putExtra("res", "close_gift");
	setResult(RESULT_OK, intent);
	finish();
res = true; 
} else { 
res = super.onKeyDown(keyCode, event); 
} 
return res;
}

/**
 * Offsets the photo by -(250 - h) / 2 in integer arithmetic, clamped at 0. At rest h is 0, giving
 * -125; h of 50 gives -100; h of 300 gives 25, which is clamped to 0, so the photo stops moving
 * once h reaches 250.
 */
private void changePhotoSize(int h) {
	ImageView imgUserPhoto = (ImageView)findViewById(R.id.imgGiftDescF);
	float new_top = -(250-h)/2;
	if(new_top > 0)
		new_top = 0;
	imgUserPhoto.setY(new_top);
}


@Override
public void onScrollChanged(BounceScrollViewDesc scrollView, int x, int y, int oldx, int oldy) {
	// y is negated, so scrolling content up (positive y) moves the photo further up, and a
	// downward bounce (negative y) moves it down toward 0.
	changePhotoSize(-y);
	
}
}
