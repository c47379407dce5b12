/*
 * Shows one gift from a JSON string passed in the "data" extra and hands the user's choice back to
 * the caller through setResult and finish. onCreate parses the extra into aData and then calls
 * fillView, which picks a layout by the "is_users" and "is_added" flags. Star taps go through
 * setStars(View), which keeps the chosen index in lastStarCount; addGift later sends that index
 * back as a 1-based priority, while fillView repaints a stored priority through setStars(int).
 * buyGift opens a purchase screen chosen by "flag_shop", the back key returns a "cancel" result,
 * and scrolling moves the photo through onScrollChanged and changePhotoSize.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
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

/**
 * Implements ScrollViewDescListener so that the BounceScrollViewDesc in the layout reports its
 * scroll offsets to onScrollChanged.
 */
public class giftDesc extends MainActivity implements ScrollViewDescListener {

	ActionBar actionBar;
	View mCustomView;
	userData user_data;
	userDataSingleton userDataS;
	/**
	 * Index of the selected star, 0 to 4, or -1 when none is chosen. addGift sends it as priority
	 * lastStarCount + 1, so -1 becomes 0 and the fourth star becomes 4.
	 */
	int lastStarCount = -1;
	public ImageLoader imageLoader;
	/**
	 * Gift fields parsed in onCreate. It stays null if the "data" extra is not valid JSON.
	 */
	JSONObject aData = null;
	/**
	 * Request code for the screen started by buyGift. onActivityResult is empty, so whatever that
	 * screen returns is dropped.
	 */
	final int INTENT_OZON = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift_desc);
		BounceScrollViewDesc sclGiftDesc = (BounceScrollViewDesc) findViewById(R.id.sclGiftDesc);
		// Registers this activity so that the scroll view's offsets reach onScrollChanged.
		sclGiftDesc.setScrollViewListener(this);
		// Stores this activity in the shared VersionServer instance.
		VersionServer.getInstance().activity = this;
		actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		imageLoader = new ImageLoader(getApplicationContext(), 0);
		mCustomView = LayoutInflater.from(this).inflate(R.layout.actbar_title_c,
                null);
		// Settings Title
		TextView txt = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
		txt.setText(R.string.title_activity_gift_desc);
		
		// Hide Button
		txt = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
		// INVISIBLE rather than GONE, so the button still keeps its space in the action bar
		// layout.
		txt.setVisibility(View.INVISIBLE);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		userDataS = userDataSingleton.getInstance();
		user_data = new userData();
		try {
			// The caller must put the gift as a JSON string under "data". A parse error is only
			// logged.
			this.aData = new JSONObject(getIntent().getStringExtra("data"));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Must run after aData is set, because every view it fills reads from it.
		fillView();
		

	}

	/**
	 * Copies aData into the views. The whole body shares one try block, so a missing or mistyped
	 * key logs the JSONException and leaves every later view as the layout defined it.
	 */
	public void fillView() {
		try {
			RelativeLayout txtDescTxtFrm = (RelativeLayout) findViewById(R.id.txtDescTxtFrm);
			// The box for a saved note starts hidden. It is shown only for an added gift whose
			// "info" holds text other than spaces.
			txtDescTxtFrm.setVisibility(View.INVISIBLE);
			// down point
			if (this.aData.has("priority") && !this.aData.isNull("priority") && !this.aData.getString("priority").equals("")) {
				// The stored priority is 1-based: priority 3 paints three stars through
				// setStars(2), and priority 0 gives -1, which clears them. This only paints the
				// stars; lastStarCount stays at -1.
				setStars(aData.getInt("priority") - 1);
			}
			ImageView imgTmp = (ImageView) findViewById(R.id.imgGiftDesc);
			imgTmp.setScaleType(ImageView.ScaleType.CENTER);

			// The photo and its frame get a height equal to the screen width, which makes a square
			// area. For example, a display 1080 pixels wide gives views 1080 pixels high.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			ImageView imgPhoto = (ImageView) findViewById(R.id.imgGiftDesc);
			LayoutParams layoutParams = imgPhoto.getLayoutParams();
			layoutParams.height = width;
			imgPhoto = (ImageView) findViewById(R.id.imgGiftDesc);
			layoutParams = imgPhoto.getLayoutParams();
			layoutParams.height = width;
			FrameLayout frm1 = (FrameLayout) findViewById(R.id.frm1);
			LayoutParams lp1 = frm1.getLayoutParams();
			lp1.height = width;

			// Branch for gifts whose "is_users" is false. It reads the image from "imgb", the text
			// from "desc" and the price from "price"; the other branch reads "img", "description"
			// and "mp" instead.
			if (this.aData.getBoolean("is_users") == false) {
				imageLoader.DisplayImage(this.aData.getString("imgb"), (ImageView) findViewById(R.id.imgGiftDesc));
				imageLoader.DisplayImage(this.aData.getString("imgb"), (ImageView) findViewById(R.id.imgGiftPrice));
				TextView txt = (TextView) findViewById(R.id.txtGiftDescName);
				txt.setText(this.aData.getString("name"));
				// Gift description
				String txtPrice = "";
				// A null "desc" is skipped, so the description shows empty. The text is rendered
				// as HTML.
				if(!this.aData.isNull("desc"))
					txtPrice += this.aData.getString("desc");
				txt = (TextView) findViewById(R.id.txtGiftDesc);
				txt.setText(Html.fromHtml(txtPrice));
				// Price
				txt = (TextView) findViewById(R.id.txtPrice);
				// A "currency" key, whatever its value, adds " руб.", so price "1500" becomes
				// "1500 руб.". An empty price clears the text even when a currency is present,
				// because that check comes last.
				txtPrice = this.aData.getString("price");
				if (this.aData.has("currency"))
					txtPrice = this.aData.getString("price") + " руб.";
				if (this.aData.getString("price").length() == 0)
					txtPrice = "";
				txt.setText(txtPrice);
				// all Added...
				if (aData.getBoolean("is_added")) {
					EditText txtInfo = (EditText) findViewById(R.id.txtAddedDesc);
					// An "info" that is empty or only spaces counts as no note. The note form is
					// removed and the stars row is re-anchored below the description so that no
					// gap remains.
					if ((aData.getString("info").replace(" ", "").equals(""))
							|| (aData.getString("info").equals(" ") == true)) {
						RelativeLayout frmFull = (RelativeLayout) findViewById(R.id.frmAddDesc);
						frmFull.setVisibility(View.GONE);
						RelativeLayout frmInfoTxt = (RelativeLayout) findViewById(R.id.frmStars);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frmInfoTxt.getLayoutParams();
						params.addRule(RelativeLayout.BELOW,R.id.txtGiftDesc);
						frmInfoTxt.setLayoutParams(params);
					} else {
						// With a real note, the edit field is hidden and the note is shown
						// read-only in txtDescTxt.
						txtInfo.setVisibility(View.INVISIBLE);
						txtDescTxtFrm.setVisibility(View.VISIBLE);
						txt = (TextView) findViewById(R.id.txtDescTxt);
						txt.setText(this.aData.getString("info"));
					}
				} else {
					// For this not-added state, addGift takes its add path when the button is
					// pressed.
					txt = (TextView) findViewById(R.id.btn_text);
					txt.setText("Добавить");
				}
			} else {
				// Photo
				if (this.aData.has("img")) {
					// The image is optional here. Without "img", both image views keep what the
					// layout gave them.
					imageLoader.DisplayImage(this.aData.getString("img"),(ImageView) findViewById(R.id.imgGiftDesc));
					imageLoader.DisplayImage(this.aData.getString("img"), (ImageView) findViewById(R.id.imgGiftPrice));

				}
				// Name
				TextView txt = (TextView) findViewById(R.id.txtGiftDescName);
				txt.setText(this.aData.getString("name"));
				// Gift description
				txt = (TextView) findViewById(R.id.txtGiftDesc);
				// Unlike the other branch, "description" is required here. If it is missing, the
				// JSONException ends fillView at this point.
				txt.setText(Html.fromHtml(this.aData.getString("description")));
				// Price
				txt = (TextView) findViewById(R.id.txtPrice);
				String txtPrice = "" + this.aData.getString("mp");
				if (this.aData.has("currency"))
					txtPrice = this.aData.getString("mp") + " руб.";

				if (this.aData.getString("mp").length() == 0)
					txtPrice = "";
				txt.setText(txtPrice);
				
				// Hide buy button
				FrameLayout frmBuy = (FrameLayout) findViewById(R.id.frmBuy);
				// Buying is not offered for these gifts. INVISIBLE keeps the frame's space.
				frmBuy.setVisibility(View.INVISIBLE);
				// all Added...
				if (aData.getBoolean("is_added")) {
					// For an added gift of this kind, both the note form and the stars are
					// removed, and txtWhereToByu moves up to sit below the description.
					RelativeLayout frmFull = (RelativeLayout) findViewById(R.id.frmAddDesc);
					frmFull.setVisibility(View.GONE);
					RelativeLayout frmInfoTxt = (RelativeLayout) findViewById(R.id.frmStars);
					frmInfoTxt.setVisibility(View.INVISIBLE);
					TextView inTxt = (TextView) findViewById(R.id.txtWhereToByu);
					RelativeLayout.LayoutParams newParams  = (RelativeLayout.LayoutParams) inTxt.getLayoutParams();
					newParams.addRule(RelativeLayout.BELOW,R.id.txtGiftDesc);
					inTxt.setLayoutParams(newParams);
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs only when reqC.hasConnection reports a connection; otherwise the tap does nothing. The
	 * string "flag_shop" is parsed: 3 shows a notice, 0 opens one purchase activity, and any other
	 * value opens FreeDeliviry, both with the gift's "gid".
	 */
	public void buyGift(View v) {
		if(reqC.hasConnection(this) == true) {
		try {
			
			int sv = Integer.parseInt(this.aData.getString("flag_shop"));
			if (sv == 3) {
					new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Сожалеем, но данный подарок не предложен"
							+ " не одним из наших партнеров. "
							+ "Попробуйте поискать его в магазинах "
							+ "своего города.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								// OK only closes the notice; the screen stays open.
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
			}
			else {
			Intent intent;
			// sv=0-все заказать
			if (sv == 0)
				intent = new Intent(this, ozonActivity.class);
			else
				intent = new Intent(this, FreeDeliviry.class);
			// Passed as the string "false", not as a boolean extra, so the receiver must read it
			// with getStringExtra.
			intent.putExtra("cartList", "false");
			intent.putExtra("gid", this.aData.getString("gid"));
			startActivityForResult(intent, INTENT_OZON);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Left empty and without a super call, so results from the purchase screen have no effect
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// Добавить подарок
	public void addGift(View v) {
		// Toggles the gift. If "is_added" is true, it asks to confirm removal; otherwise it
		// returns an "add" result. Nothing happens without a connection.
		if(reqC.hasConnection(this) == true) {
		String descText;
		EditText txtInfo = (EditText) findViewById(R.id.txtAddedDesc);
		// A space is always appended, so an empty field still sends "info" as one encoded space.
		// fillView later strips the spaces and treats that as no note.
		descText = txtInfo.getText() + " ";
		try {
			if (aData.getBoolean("is_added")) {
				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
						this);
				myAlertDialog.setTitle("VOLO");
				myAlertDialog.setMessage(R.string.dell_gift);
				myAlertDialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								try {
									// There are two removal results: "del" when "is_users" is
									// false, and "del_users_gift" with the gift's "gid" also under
									// "ugid". Both carry cid and gid in "params".
									if (aData.getBoolean("is_users") == false) {
										intent.putExtra("res", "del");
									} else {
										intent.putExtra("res", "del_users_gift");
										intent.putExtra("ugid", aData.getString("gid"));
									}
									intent.putExtra("params", "cid="
											+ aData.getString("cid") + "&gid="
											+ aData.getString("gid"));
								} catch (JSONException e) {
									// A missing key is only logged. The result is still sent below
									// with whatever extras were already set.
									e.printStackTrace();
								}
								setResult(RESULT_OK, intent);
								finish();
							}
						});
				// Cancel only closes the dialog and keeps the gift and the screen as they are.
				myAlertDialog.setNegativeButton(R.string.dellCancelBtn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				myAlertDialog.show();

			} else {
				Intent intent = new Intent();
				intent.putExtra("res", "add");
				// "params" is a query string in which only info is URL-encoded; cid and gid are
				// sent as stored. Example: the third star chosen and the field holding "ok" give
				// info=ok%20&priority=3.
				intent.putExtra("params", "cid=" + aData.getString("cid")
						+ "&gid=" + aData.getString("gid") + "&info="+ Uri.encode(descText) +"&priority=" + (lastStarCount + 1));
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * The switch has only a default case, so every click returns RESULT_OK with an intent that has
	 * no "res" and then closes the screen.
	 */
	public void actBarMenuItemClicked(View v) throws ExecutionException,
			InterruptedException, ParseException {
		Intent intent = new Intent();
		switch (v.getId()) {
		default:
			break;
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// Only the first back event counts; repeats from a held key go to the superclass. The
		// caller gets RESULT_OK with "res" set to "cancel", not RESULT_CANCELED.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			Intent intent = new Intent();
			intent.putExtra("res", "cancel");
			setResult(RESULT_OK, intent);
			finish();
			res = true;

		}
		else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	/**
	 * Handles taps on the five star buttons, and only while the gift is not yet added. Stars up to
	 * the tapped one light up and the title changes. Tapping the selected star again clears them
	 * all: with lastStarCount 2, another tap on btnStar2 gives c 2, which matches, so c resets to
	 * -1.
	 */
	public void setStars(View v) {
		int c = -1;
		try {
			if (this.aData.getBoolean("is_added") == false) {
				switch (v.getId()) {
				case R.id.btnStar0:
					c = 0;
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle1);
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_off);
					break;
				case R.id.btnStar1:
					c = 1;
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle2);
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_off);
					break;
				case R.id.btnStar2:
					c = 2;
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle3);
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_off);
					break;
				case R.id.btnStar3:
					c = 3;
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle4);
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_off);
					break;
				case R.id.btnStar4:
					c = 4;
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle5);
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_on);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_on);
					break;
				// A view that is not a star leaves c at -1. If nothing was selected, that still
				// matches lastStarCount and repaints the cleared state.
				default:
					break;

				}
				// same star
				if (c == lastStarCount) {
					((TextView) findViewById(R.id.txtStarTitle2))
							.setText(R.string.txtStarTitle0);
					c = -1;
					((ImageButton) findViewById(R.id.btnStar0))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar1))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar2))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar3))
							.setImageResource(R.drawable.star_off);
					((ImageButton) findViewById(R.id.btnStar4))
							.setImageResource(R.drawable.star_off);
				}
				// Kept for addGift, which sends it as priority c + 1, and for the next tap's
				// same-star check.
				lastStarCount = c;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints c + 1 stars for c from 0 to 4 and the cleared state for -1; other values change
	 * nothing. It never updates lastStarCount.
	 */
	public void setStars(int c) {
		switch (c) {
		case 0:
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle1);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_off);
			break;
		case 1:
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle2);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_off);
			break;
		case 2:
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle3);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_off);
			break;
		case 3:
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle4);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_off);
			break;
		case 4:
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle5);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_on);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_on);
			break;
		default:
			break;

		}
		if (c == -1) {
			((TextView) findViewById(R.id.txtStarTitle2))
					.setText(R.string.txtStarTitle0);
			((ImageButton) findViewById(R.id.btnStar0))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar1))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar2))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar3))
					.setImageResource(R.drawable.star_off);
			((ImageButton) findViewById(R.id.btnStar4))
					.setImageResource(R.drawable.star_off);
		}
	}

	/**
	 * Shifts the photo up by (250 - h) / 2, computed in int before the float assignment, and
	 * clamps the offset so the photo never moves below 0. With h = -y: y 0 gives -125, y 100 gives
	 * -175, and an overscroll of y -300 gives 25, which clamps to 0.
	 */
	private void changePhotoSize(int h) {

		ImageView imgUserPhoto = (ImageView) findViewById(R.id.imgGiftDesc);
		float new_top = (-(250 - h)) / 2;
		if (new_top > 0) {
			new_top = 0;
		}
		imgUserPhoto.setY(new_top);
	}

	@Override
	public void onScrollChanged(BounceScrollViewDesc scrollView, int x, int y,
			int oldx, int oldy) {
		// Passes the negated vertical offset, so scrolling down gives a negative h and lifts the
		// photo further.
		changePhotoSize(-y);

	}
}
