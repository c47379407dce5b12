/*
 * Lets the user pick a recipient for a greeting card, shows that person's photo, birthday and days
 * left until it, plays the card's opening animation, and sends the card with its text to the
 * server. Recipients come from the static friendsArr cache, which is filled from the friends.list
 * file or else from the server friends request followed by a background read of the phone
 * contacts, then saved back to the file. getFriends filters that cache by the search field and
 * fillFriends turns it into alphabet sections for the list. Choosing a row calls itemTouch, and
 * the send button runs sendPresent, which either opens a popup, asks the server for a phone number
 * first, or posts the card. startWrite, tableOpen and startHeight are shared by the listeners that
 * collapse and restore the gTabBar layout.
 */
package com.belberen.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.Presents;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.db.SQL_Friends;
import com.belberen.app.helper.FriendComparator;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.ResizeWithAnimation;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.object.friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on its activity being Presents, and on presentData being set before the card image is
 * loaded or sent.
 */
public class CreatePresent extends Fragment {

	/**
	 * Layout height of gTabBar before it is first collapsed; 0 means it has not been captured yet.
	 */
	private int startHeight;
	userDataSingleton userDataS;
	public ImageLoader imageLoader;
	/**
	 * Card description read by key: pic_big, pic_small, pic_middle, status, cong_text and text.
	 */
	public JSONObject presentData;
	/**
	 * Row the user chose; null until itemTouch runs, and sendPresent refuses to send without it.
	 */
	public AlphabetListFAdapter.Item item;
	private AlphabetListFAdapter adapter = new AlphabetListFAdapter();
	/**
	 * Each entry is {letter, first row index, last row index} for one section, appended by
	 * fillFriends.
	 */
	private List<Object[]> alphabet = new ArrayList<Object[]>();
	/**
	 * Maps a section letter to the row index of its header.
	 */
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();
	ProgressDialog d_progress;
	Handler myHandle;
	/**
	 * Total contact count, shown as the denominator in the progress dialog.
	 */
	int recCount = 0;
	/**
	 * Static, so the list outlives this fragment and is shared by every instance and by
	 * clearFriends.
	 */
	static ArrayList<friend> friendsArr = new ArrayList<friend>();
	/**
	 * Makes animate run its body at most once per instance, whether called by the timer or a tap.
	 */
	boolean isAnimated = false;
	private ArrayList<friend> findingArray = new ArrayList<friend>();
	/**
	 * True while the search field holds text; getFriends and getContacts then show only matching
	 * names.
	 */
	private boolean isFind = false;
	// Set while the friends request is under way, so typing meanwhile sends no second one.
	private boolean isLoading = false;
	/**
	 * True while the friend list is open and the tab bar is collapsed; itemTouch sets it back to
	 * false.
	 */
	public boolean tableOpen = false;
	/**
	 * True while the card text is being edited and the tab bar is collapsed for the keyboard.
	 */
	public boolean startWrite = false;
	/**
	 * Number fetched by getPhoneNumber, used when the chosen friend has no phones of their own.
	 */
	String phone;

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                  Bundle savedInstanceState) {

		 return inflater.inflate(R.layout.fragment_create_preset, container, false);
	 }

	 /**
	  * Builds list rows from array, read from last element to first: a Section header each time
	  * the first letter changes, then an Item per friend.
	  */
	 public void fillFriends(ArrayList array) {	
		 Log.i("VOLO","fillFriends");
			
		 adapter.viewContext = getActivity();
		 adapter.init();
		 adapter.fragment = this;
		
		// идем по всем друзьям от последнего к первому
		List<AlphabetListFAdapter.Row> rows = new ArrayList<AlphabetListFAdapter.Row>();
		
		int start = 0;
	    int end = 0;
	    String previousLetter = null;
	    Object[] tmpIndexItem = null;
	    
	    // Any first character that is a digit is grouped under the one section "#".
	    Pattern numberPattern = Pattern.compile("[0-9]");
	    
		// Generate sections for the list based on the alphabet

		// Локаль с которой в данный момент работает устройство пользователя
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();

		// Делаем локаль
		new Locale(lang, country);
		
		int count = array.size();
		
		for (int i = count-1; i>=0; i--) { 
		    friend f = (friend) array.get(i);
		    
		    
		    
		    // Friends with a null or empty name get " " and are then left out of the rows
		    // entirely.
		    if(f.name == null || f.name.length() == 0)
		    {
		        f.name = " ";
		    }
		     Log.d("wini friend name",f.name);
		    if(!f.name.equals(" "))
		    {
			    String firstLetter = f.name.substring(0, 1);

			    // Get the first letter of the current
			    // element as an uppercase character
			    firstLetter = firstLetter.toUpperCase();

			    // Digits are grouped under "#"
			    Matcher m = numberPattern.matcher(firstLetter);
	            if (m.matches()) {
	                firstLetter = "#";
	            }
			    
			    // Closes the previous section at the last row added. Example: "Bob" gives header 0
			    // and item 1; then "Anna" records {B,0,1}, start becomes 2, and its header goes at
			    // 2.
			    if (previousLetter != null && !firstLetter.equals(previousLetter)) {
			        // Change the end of the section
			        end = (rows.size() - 1);              

			        // Make this section
			        tmpIndexItem = new Object[3];
			        tmpIndexItem[0] = previousLetter.toUpperCase();
			        tmpIndexItem[1] = start;
			        tmpIndexItem[2] = end;
			        // Add the section to the bottom the list of sections
			        alphabet.add(tmpIndexItem);

			        // Change the start position for the next section
			        start = ++end;
			    }
			    
			    // If the current is not part of the previous section
			    if (!firstLetter.equals(previousLetter)) {
			        // A letter that comes back after a different one opens a new section, and its
			        // sections entry then points at the newer header.
			        rows.add(new AlphabetListFAdapter.Section(firstLetter));
			        sections.put(firstLetter, start);
			    }

			    rows.add(new AlphabetListFAdapter.Item(f));

			    previousLetter = firstLetter;
		    }
		    
		}
		
		// The final section ends at the last row; if every name was blank nothing is recorded.
		if (previousLetter != null) {
		    // Save the last section
		    tmpIndexItem = new Object[3];
		    tmpIndexItem[0] = previousLetter.toUpperCase();
		    tmpIndexItem[1] = start;
		    tmpIndexItem[2] = rows.size() - 1;
		    alphabet.add(tmpIndexItem);
		}

		adapter.setRows(rows);

		updateList();

	}

	/**
	 * Attaches the adapter anew each time, so the list shows the rows set by the latest
	 * fillFriends.
	 */
	public void updateList() {
		ListView list = (ListView) getActivity().findViewById(R.id.list3);
		list.setVisibility(View.VISIBLE);
		list.setAdapter(adapter);

	}


	/**
	 * Called when a row is tapped: restores the tab bar to its saved height, hides the list, shows
	 * the chosen friend, and dismisses the search keyboard.
	 */
	public void itemTouch(AlphabetListFAdapter.Item item) {

		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(
				R.id.gTabBar);
		rl.getLayoutParams().height = startHeight;
		rl.setVisibility(View.VISIBLE);
		rl.requestLayout();
		tableOpen = false;
		ListView list = (ListView) getActivity().findViewById(R.id.list3);
		list.setVisibility(View.INVISIBLE);
		this.item = item;

		this.loadItem();
		
		EditText editText = (EditText) getActivity().findViewById(
				R.id.friends_search1);
		hideKeyboard(editText);
		editText.clearFocus();
	}

	public void hideKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Fills the recipient card from item.friend: name, photo and, when a birthday is known, its
	 * date and the days left until it.
	 */
	public void loadItem() {
		TextView textView = (TextView) getActivity().findViewById(R.id.txtCName);
		TextView textPhone = (TextView) getActivity().findViewById(R.id.txtCBdate);
		
		TextView daysBirthday = (TextView) getActivity().findViewById(R.id.textViewDaysBirthday);
		RelativeLayout orange = (RelativeLayout) getActivity().findViewById(R.id.orange);
		
		textView.setText(item.friend.name);
		textPhone.setText("");

		imageLoader = new ImageLoader(getActivity(), 2000);

		// Photo source in order: the remote img_path via ImageLoader, else a bitmap kept on the
		// friend, else the default drawable.
		if (!item.friend.img_path.equals("") )
			imageLoader.DisplayImage(item.friend.img_path,
					(ImageView) getActivity().findViewById(R.id.imgPhoto));
		else {
			if (item.friend.img_bmp != null) {
				((ImageView) getActivity().findViewById(R.id.imgPhoto)).setImageBitmap(item.friend.img_bmp);
			} else {
				((ImageView) getActivity().findViewById(R.id.imgPhoto)).setImageResource(R.drawable.user_photo_def_green);
			}

		}

		// db holds the birthday as seconds since the epoch; an empty value hides the birthday
		// views.
		if (!item.friend.db.equals("")) {
			Configuration config = new Configuration(getActivity().getResources().getConfiguration());
			SimpleDateFormat formatter = new SimpleDateFormat(
					 "d MMMMMMMMM yyyy г.", config.locale);
			 // Seconds are multiplied by 1000 because Date takes milliseconds.
			 String date = formatter.format(new java.util.Date(Long.parseLong(item.friend.db) * 1000L));
			 
			 textPhone.setText(date);
			 daysBirthday.setText(birthdayDates(item.friend.db));
			 daysBirthday.setVisibility(View.VISIBLE);
			 orange.setVisibility(View.VISIBLE);
		}else{
			orange.setVisibility(View.INVISIBLE);
			daysBirthday.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the card text from cong_text, resizes the background layer and text field to the
	 * picture's width at the current view height, then starts the resize animation.
	 */
	public void animate() {

		if (!isAnimated) {
			isAnimated = true;

			ImageView imageView = (ImageView) getActivity().findViewById(R.id.imagePresent);

			BackAwareEditText et = (BackAwareEditText) getActivity().findViewById(R.id.text);

			try {
				// With no presentData the exception is caught here and the rest of the animation
				// still runs.
				if (presentData.has("cong_text")) 
					et.setText(presentData.getString("cong_text"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Drawable drawable = imageView.getDrawable();

			float width = drawable.getIntrinsicWidth();
			float height = drawable.getIntrinsicHeight();

			float imgHeight = imageView.getHeight();

			// Scale that fits the drawable's height to the view. Example: an 800x600 drawable in a
			// view 300 high gives xDelta 2 and a width of 400.
			float xDelta = height / imgHeight;

			float imgWidth = width / xDelta;

			int scaledWidth = (int) imgWidth;
			RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.background_layer);
			
			rl.getLayoutParams().width = scaledWidth;
			
			rl.invalidate();
			rl.requestLayout();

			et.setMinimumWidth(scaledWidth);
			et.setMaxWidth(scaledWidth);
			et.setWidth(scaledWidth);
			
			et.setVisibility(View.VISIBLE);

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Starts after the widths are set, with FIT_XY so the picture stretches to whatever
			// size the animation gives the view.
			ResizeWithAnimation anim = new ResizeWithAnimation(imageView,
					(int) (imageView.getWidth() * 0.1f));
			anim.setDuration(500);
			imageView.startAnimation(anim);

			Presents parrent = (Presents) getActivity();
			
			// The send button appears only in Show mode, 500 ms later, when the animation's set
			// duration has elapsed.
			if (parrent.type == Presents.Type.Show) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (getActivity() == null) return;
						((FrameLayout) getActivity().findViewById(R.id.buttonSend)).setVisibility(View.VISIBLE);
					}
				}, 500);
			}

		}

	}

	/**
	 * Waits for the first layout of background_layer before loading the card image, and hooks the
	 * search field to refresh the list on every edit.
	 */
	public void onResume() {

		super.onResume();

		final RelativeLayout relativeLayout1 = (RelativeLayout) getActivity().findViewById(R.id.background_layer);
		
		ViewTreeObserver vto = relativeLayout1.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				// Removed on its first call, so the work below runs once per listener added.
				relativeLayout1.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// image load

				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

				imageLoader = new ImageLoader(getActivity(), 2000);

				final ImageView imageView = (ImageView) getActivity().findViewById(R.id.imagePresent);

				// animate is also run after 1200 ms even with no tap; the getActivity check skips
				// it if the fragment was detached meanwhile.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (getActivity() == null) return;
						animate();

					}
				}, 1200);

				// The tap handler and the picture load need presentData; without it only the
				// delayed animate runs.
				if (presentData != null) {

					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							animate();

						}
					});

					try {
						imageLoader.DisplayImage(
								presentData.getString("pic_big"), imageView);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				relativeLayout1.requestLayout();

			}
		});

		EditText editText = (EditText) getActivity().findViewById(
				R.id.friends_search1);

		// Each edit, including clearing the field, calls startFind, which reloads the list.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				System.out.println("change");
				startFind();

			}
		});

	}
	
	/**
	 * Sets isFind from whether the search field is empty, then reloads the list through
	 * getFriends.
	 */
	private void startFind(){
		
		EditText editText = (EditText) getActivity().findViewById(
				R.id.friends_search1);
		
		if(editText.getText().length() > 0)
		{
			isFind = true;
		}else
		{
			isFind = false;
		}
		
		getFriends();
		
	}

	/**
	 * Wires the card text field, the search field, the background and the send button, and
	 * restores the chosen friend after the view comes back.
	 */
	public void onStart() {
		super.onStart();

		BackAwareEditText editText2 = (BackAwareEditText) getActivity().findViewById(R.id.text);
		
		// The keyboard's back key ends editing without a focus change, so the tab bar height is
		// restored here.
		editText2.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
			@Override
			public void onImeBack(BackAwareEditText editText) {
				startWrite = false;
				
				RelativeLayout rl = (RelativeLayout) getActivity().findViewById(
						R.id.gTabBar);
				rl.getLayoutParams().height = startHeight;
				rl.setVisibility(View.VISIBLE);
				rl.requestLayout();
				
			}
		});
		
		userDataS = userDataSingleton.getInstance();

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"cirpnova.ttf");
		
		editText2.setTypeface(font);
		final ListView list = (ListView) getActivity().findViewById(R.id.list3);
		final EditText editText = (EditText) getActivity().findViewById(R.id.friends_search1);

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				 if(hasFocus)
			        {
					// Opening the search ends card editing, so a later focus on the text field
					// calls showWrite again.
					if(startWrite)
					{
						startWrite = false;
					}
					
					// Only the first focus while the list is closed collapses the tab bar and
					// loads friends; later focus changes do nothing until itemTouch closes it.
					if(!tableOpen)
					{
			        	RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.gTabBar);
						if(startHeight == 0)
						{
							startHeight = rl.getLayoutParams().height;
						}
						rl.getLayoutParams().height = 0;
						rl.setVisibility(View.VISIBLE);
						rl.requestLayout();
						tableOpen = true;
						
						getActivity().findViewById(R.id.gTabBar).setVisibility(View.INVISIBLE);
						
						list.setVisibility(View.VISIBLE);
						
						getFriends();
					}
			        }
			        
			}
		});

		// ----- ----- Handler ----- -----
		myHandle = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // Receives the position messages that fetchContacts sends and shows them as
	            // "position/recCount" in the progress dialog; any failure, such as no dialog, is
	            // only logged.
	            try {
					d_progress.setMessage(getActivity().getResources()
							.getText(R.string.friends_progress)
							+ "\n"
							+ String.valueOf(msg.arg1)
							+ "/"
							+ String.valueOf(recCount));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		};
		// ----- ----- Handler_end ----- -----
		
		if(item != null)
		{
			// After the view is recreated, the chosen friend is shown again.
			loadItem();
		}
		
		
		
		
		final BackAwareEditText et = (BackAwareEditText) getActivity()
				.findViewById(R.id.text);

		// Focus and click both enter writing mode; the startWrite check makes showWrite run once
		// until writing ends.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean gainFocus) {

				if (gainFocus && !startWrite) {
					startWrite = true;
					showWrite();
				}
			}
		});

		et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!startWrite) {
					startWrite = true;
					showWrite();
				}
			}
		});
		
		
		RelativeLayout relativeLayout = (RelativeLayout) getActivity().findViewById(R.id.background_layer);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	   // Tapping the background while writing ends it: focus is cleared, the keyboard
            	   // is hidden and the tab bar height is restored.
            	   if (startWrite) {
                       startWrite = false;
                       
                        // Clear focus here from edittext
                       getActivity().getWindow().getDecorView().clearFocus();
                       hideKeyboard(v);
                       
                       RelativeLayout rl = (RelativeLayout) getActivity().findViewById(R.id.gTabBar);
               			rl.getLayoutParams().height = startHeight;
               			rl.setVisibility(View.VISIBLE);
               			rl.requestLayout();
                   }
            }
        });
        
        final FrameLayout fl = (FrameLayout) getActivity().findViewById(R.id.buttonSend);
        
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	sendPresent();
            	
            }
        });
        
        Presents parrent = (Presents) getActivity();
        
        // Outside Show mode the card is read-only: the text field is disabled, the search field
        // gets zero height, and the saved text is shown.
        if(parrent.type != Presents.Type.Show)
        {
        	et.setEnabled(false);
        	editText.getLayoutParams().height = 0;
        	try {
				// The text is copied only when it is present and does not read "null".
				if(presentData.getString("text") != null && !presentData.getString("text").equals("null"))
				{
					et.setText(presentData.getString("text"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Returns the last path segment, without any query. Example: "img/42.png?v=2" gives "42.png";
	 * a string with no slash comes back unchanged.
	 */
	public static String getLastBitFromUrl(final String url){
	    return url.replaceFirst(".*/([^/?]+).*", "$1");
	}
	
	private boolean isNotNullOrEmpty(String str)
	{
		return str!= null && !str.isEmpty();
	}
	
	/**
	 * Chooses the send path: no friend gives an alert, a friend with no uid opens the popup,
	 * otherwise the card is posted once a phone number is known.
	 */
	private void sendPresent()
	{
		if(this.item == null)
		{
			new AlertDialog.Builder(getActivity())
	        .setTitle("")
	        .setMessage("Выберете друга!")
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        }).show();
		}
		else if(item.friend.uid == null || item.friend.uid.length() == 0)
		{
			// Friends without a uid are handled by PopUpPresentFragment, given this fragment plus
			// the friend's phones and name; the overload of sendPresentToServer taking that
			// fragment reports success to it.
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			FragmentTransaction fTrans = fragmentManager.beginTransaction();
			fTrans.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
			PopUpPresentFragment popUp = new PopUpPresentFragment();
			fTrans.add(R.id.container, popUp, "");
			popUp.parent = this;
			popUp.setLabel("Поздравить");
			popUp.phoneNumber = item.friend.phones;
			popUp.name = item.friend.name;
			fTrans.commit();
		}else
		{
			// When neither the friend's phones nor a fetched phone is set, the number is requested
			// first and its callback calls sendPresent again.
			if(isNotNullOrEmpty(item.friend.phones) || isNotNullOrEmpty(phone))
			{
				sendPresentToServer();
			}else
			{
				getPhoneNumber();
			}
		}
	}
	
	/**
	 * Posts the friend's uid to get_tel_friend, signed with the user's uid and secret; without a
	 * connection nothing is sent and nothing is shown.
	 */
	private void getPhoneNumber() {

		if (reqC.hasConnection(getActivity())) {

			reqC req = new reqC(getActivity());
			
			// user data
			JSONObject obj = ((Presents)getActivity()).userDataS.getUserData();

			try {
				// url
				String p = VersionServer.versionServer + "get_tel_friend";
				String body = "id=" + this.item.friend.uid;
				// Order of the request arguments: method, an empty slot, URL, form body, user uid,
				// secret.
				String params[] = { "POST", "", p, body, obj.getString("uid"), obj.getString("secret") };

				req.execute(params); // create req and send

				req.setMyTaskCompleteListener(new getPhone(this));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}
		
	}

	/**
	 * Callback for getPhoneNumber; on code G01 it stores "tel" in phone and retries sendPresent,
	 * otherwise it shows the server's "msg".
	 */
	private class getPhone implements reqC.OnTaskComplete {
		private CreatePresent context;

		public getPhone(CreatePresent c) {
			context = c;
		}

		@Override
		public void setMyTaskComplete(String response) {
			// The response is dropped if the fragment has left its activity, since the toast and
			// retry need it.
			if (getActivity() == null) return;
			Log.d("wini response", response);
			JSONObject obj_response;

			try {
				obj_response = new JSONObject(response);

				if (obj_response.getString("code").equals("G01")) {
					context.phone = obj_response.getString("tel");
					context.sendPresent();
				} else {
					Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	
	
	/**
	 * Posts the card to send_congratulate and shows a success alert itself, since it passes no
	 * popup to the callback.
	 */
	public void sendPresentToServer() {

		if (reqC.hasConnection(getActivity())) {
			reqC req = new reqC(getActivity());
			// user data
			JSONObject obj = ((Presents)getActivity()).userDataS.getUserData();
			 
			try {
				// url
				// Only this path adds lang=ru to the URL; the popup path sends none.
				String p = VersionServer.versionServer + "send_congratulate?lang="+"ru";
				// Pictures are sent as their file names cut from the URLs; text and phone are
				// percent-encoded with Uri.encode, status is sent as it stands.
				String body = "id_pic_big="+getLastBitFromUrl(presentData.getString("pic_big"))
										+ "&id_pic_small="+getLastBitFromUrl(presentData.getString("pic_small"))
										+"&id_pic_middle="+getLastBitFromUrl(presentData.getString("pic_middle"))
										+ "&text="+Uri.encode(((EditText)getActivity().findViewById(R.id.text)).getText().toString())
										+ "&status="+ presentData.getString("status")
										+ "&f_tel="+Uri.encode(isNotNullOrEmpty(item.friend.phones)?item.friend.phones:phone);
				String params[] = { "POST", "", p, body, obj.getString("uid"),
						obj.getString("secret") };

				req.execute(params); // create req and send

				// without a fragment the success dialog is shown here
				req.setMyTaskCompleteListener(new sendPresentToServer(this, null));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

	}
	
	/**
	 * Same request as the other overload, but success is reported to the given popup instead of an
	 * alert.
	 */
	public void sendPresentToServer(final PopUpPresentFragment fragment) {

		if (reqC.hasConnection(getActivity())) {
			reqC req = new reqC(getActivity());
			// user data
			JSONObject obj = ((Presents)getActivity()).userDataS.getUserData();
			 
			try {
				// url
				String p = VersionServer.versionServer + "send_congratulate";
				String body = "id_pic_big="+getLastBitFromUrl(presentData.getString("pic_big"))
										+ "&id_pic_small="+getLastBitFromUrl(presentData.getString("pic_small"))
										+"&id_pic_middle="+getLastBitFromUrl(presentData.getString("pic_middle"))
										+ "&text="+Uri.encode(((EditText)getActivity().findViewById(R.id.text)).getText().toString())
										+ "&status="+ presentData.getString("status")
										+ "&f_tel="+Uri.encode(isNotNullOrEmpty(item.friend.phones)?item.friend.phones:phone);
				String params[] = { "POST", "", p, body, obj.getString("uid"),
						obj.getString("secret") };

				req.execute(params); // create req and send

				req.setMyTaskCompleteListener(new sendPresentToServer(this,fragment));

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

	}
	
	/**
	 * Handles the send response: on code G01 it tells the popup or shows the success alert,
	 * otherwise it shows the server's "msg".
	 */
	private class sendPresentToServer implements reqC.OnTaskComplete {
		private CreatePresent context;
		private PopUpPresentFragment fragment;

		public sendPresentToServer(CreatePresent c,PopUpPresentFragment fra) {
			context = c;
			fragment = fra;
		}

		@Override
		public void setMyTaskComplete(String response) {
			if (getActivity() == null) return;
			Log.d("wini response", response);
			JSONObject obj_response;

			try {
				obj_response = new JSONObject(response);

				if (obj_response.getString("code").equals("G01")) {
					// A null fragment means the request came from the overload that takes no
					// popup.
					if(fragment != null)
					{
						fragment.paidSucces();	
					}else{
						new AlertDialog.Builder(getActivity())
				        .setTitle("")
				        .setMessage("Открытка успешно отправлена!")
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {

				            }
				        }).show();
					}
				} else {
					Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	

	/**
	 * Collapses the tab bar to zero height for writing, first saving its height if none has been
	 * saved.
	 */
	private void showWrite() {
		startWrite = true;

		RelativeLayout rl = (RelativeLayout) getActivity().findViewById(
				R.id.gTabBar);
		if(startHeight == 0)
		{
			startHeight = rl.getLayoutParams().height;
		}
		rl.getLayoutParams().height = 0;
		rl.setVisibility(View.VISIBLE);
		rl.requestLayout();
	}
	
	/**
	 * Returns the days until the next birthday as text, or the "today" string, from day-of-year
	 * numbers of today and of the birthday placed in this year.
	 */
	private String birthdayDates(String timeBD)
	{
		long timeC = 0;
		long time = 1000*Long.parseLong(timeBD);
		
		// Локаль с которой в данный момент работает устройство пользователя
		String country = Locale.getDefault().getCountry();
		String lang = Locale.getDefault().getLanguage();

		// Делаем локаль
		Locale locale = new Locale(lang, country);

		// Календарь для сравнения времени
		Calendar cal = Calendar.getInstance(locale);
		// cal holds the current time, so getActualMaximum below gives the current year's length.
		cal.setTimeInMillis(System.currentTimeMillis());
		
		 String diffStr = "0";
		
		timeC = cal.getTimeInMillis();
		 String myFormat = "DDD";
	        // "DDD" formats the day of the year, so both dates become numbers such as 5 or 120.
	        SimpleDateFormat formatter = new SimpleDateFormat(myFormat,locale);
	       
	        // date text
		 Date netDate = (new Date(timeC));
		 // The birthday is taken in the current year, so a leap birth year does not shift its day.
		 Calendar bd = Calendar.getInstance(locale);
		 bd.setTimeInMillis(time);
		 bd.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		 Date netDateBD = bd.getTime();
		 String date = formatter.format(netDate);
	     String date2 = formatter.format(netDateBD);
		
		 // Example: today is day 100 and the birthday is day 120, giving 20 days.
		 long diff = Integer.parseInt(date2) - Integer.parseInt(date);
		
		if(diff < 0)
		{
			// When the birthday has passed this year, it wraps to next year: the rest of this year,
			// then its day of next year. For example, today is day 360 of 365 and the birthday is
			// day 5: 365 + 5 - 360 = 10.
			bd.add(Calendar.YEAR, 1);
			int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			diff = daysInYear + bd.get(Calendar.DAY_OF_YEAR) - Integer.parseInt(date);
			// The plural string is used as a resource name and resolved again through
			// getStringResourceByName.
			diffStr = String.valueOf(diff) + " " + getStringResourceByName(getActivity().getResources().getQuantityString(R.plurals.days, (int) diff));
		}else
		if(diff == 0)
		{
			// Same day of the year means the birthday is today.
			diffStr = getActivity().getResources().getString(R.string.today);
		}else
		{
			diffStr = String.valueOf(diff) + " " + getStringResourceByName(getActivity().getResources().getQuantityString(R.plurals.days, (int) diff));
		}
	       
	      return diffStr;
		
	}
	
	/**
	 * Looks up a string resource by its name; when no such name exists, getIdentifier gives 0 and
	 * getString throws.
	 */
	private String getStringResourceByName(String aString) {
		String packageName = getActivity().getPackageName();
		int resId = getActivity().getResources().getIdentifier(aString, "string", packageName);
		return getActivity().getString(resId);
	}
	
	/**
	 * Reads the serialized friends list from friends.list into the static cache; if the file is
	 * absent or unreadable, the cache is left as it was.
	 */
	protected void loadFriends() {
		
		try {
			
			String filePath = getActivity().getFilesDir().getPath().toString() + "/friends.list";
			File file = new File(filePath);
			
		    if (file.exists()) {
		    	
		        try (FileInputStream fis = new FileInputStream(file);
		             ObjectInputStream ois = new ObjectInputStream(fis)) {
		        
		            // The file must hold the ArrayList that saveFriends wrote; anything else fails
		            // the cast and is only logged.
		            CreatePresent.friendsArr = (ArrayList<friend>) ois.readObject();
		        }
		        
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}
	
	/**
	 * Fills the list from the cache, loading the file first if the cache is empty, and requests
	 * friends from the server only when both are empty.
	 */
	public void getFriends() {

		/** getting friends **/
		Log.i("VOLO", "getFriends");

					if (friendsArr.size() == 0) {					
						loadFriends();						
					}
					
					// if friends are already loaded
					if(friendsArr.size() > 0)
					{
						// Search keeps friends whose name contains the typed text, matching case
						// exactly.
						if(isFind)
						{
							
							EditText editText = (EditText) getActivity().findViewById(
									R.id.friends_search1);
							
							findingArray = null;
							
							findingArray = new ArrayList<friend>();
							
							for (int i = 0; i < friendsArr.size(); i++) {
													
								 friend f = friendsArr.get(i);
								
								 if(f.name.contains(editText.getText())) findingArray.add(f);
							}
							
							fillFriends(findingArray);
							
						}else
						{
							fillFriends(friendsArr);
							
						}
					}
					else{

					// With no connection, or a request already running, an empty cache leaves the
					// list as it is.
					if (!isLoading && reqC.hasConnection(getActivity())) {


						reqC req = new reqC(getActivity());
						// user data
						JSONObject obj = userDataS.getUserData();

						try {

							// url
							String p = VersionServer.versionServer + "friends?lang="+"ru";
							String body = "";
							String params[] = { "GET", "", p, body,obj.getString("uid"),obj.getString("secret")};

							req.execute(params); // create req and send
							// Set after execute is called; friendsT clears it when the response
							// arrives.
							isLoading = true;

							req.setMyTaskCompleteListener(new friendsT(this));

						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}

			}

	}

	/**
	 * Callback for the friends request; on code G01 it passes the response to searchFriends.
	 */
	private class friendsT implements reqC.OnTaskComplete {
		private CreatePresent context;

		public friendsT(CreatePresent c) {
			context = c;
		}

		@Override
		public void setMyTaskComplete(String response) {
			// Cleared before the activity check, so a detached fragment still allows a later
			// request.
			context.isLoading = false;
			if (getActivity() == null) return;
			Log.d("wini response", response);
			JSONObject obj_response;

			try {
				obj_response = new JSONObject(response);

				if (obj_response.getString("code").equals("G01")) {
					context.searchFriends(obj_response);					
				} else {
					Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Forces a reload from the server: clears the cache, file and alphabet sections, and the empty
	 * cache then makes getFriends send a request.
	 */
	protected void updateFriends() {
		
		if (reqC.hasConnection(getActivity())) {
			CreatePresent.clearFriends(getActivity());
			alphabet.clear();
			getFriends();
		}
		
	}
	
	/**
	 * Empties the shared cache and deletes friends.list, so the next getFriends reaches the
	 * server.
	 */
	public static void clearFriends(Context context) {
		
		CreatePresent.friendsArr.clear();
		
		try {
			
		String filePath = context.getFilesDir().getPath().toString() + "/friends.list";
		File file = new File(filePath);
		
		    if (file.exists()) {
		    	
		    	file.delete();
		        	        
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
	}

	/**
	 * Replaces the friends stored in SQL_Friends with the server's list and appends each friend to
	 * friendsArr, then starts reading phone contacts.
	 */
	public void searchFriends(JSONObject friends) {

		Log.i("VOLO", "searchFriends - " + friends.toString());

		try {
			
			SQL_Friends db_f = new SQL_Friends(getActivity());

			// The database is emptied first; friendsArr is not, since a request is only sent when
			// it is already empty.
			db_f.deleteFriends();
			
			int count = friends.getJSONArray("friends").length();
			int processedCount = 0;

			// Заполняем массив друзей
			for (int index = 0; index < count; index++) {

				processedCount++;
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				JSONObject f = friends.getJSONArray("friends").getJSONObject(index);

				// Create friend
				friend new_friend = new friend();
				// type 1 marks server friends; contacts get type 0 in fetchContacts.
				new_friend.type = 1;

				new_friend.name = f.getString("name");

				if (!f.isNull("surname"))
					new_friend.name = new_friend.name + " " + f.getString("surname");

				if (!f.isNull("bd")) {
					new_friend.db = f.getString("bd");
				}

				if (!f.isNull("img")) {
					new_friend.img_path = f.getString("img");
				}

				// uid and status are required: if either is missing, getString throws and the
				// remaining friends and the contact read are skipped.
				new_friend.uid = f.getString("uid");
				new_friend.status = f.getString("status");

				db_f.addFriend(new_friend);

				// Add friend to list
				CreatePresent.friendsArr.add(new_friend);
			}

			// getContacts finishes the load: it adds contacts, sorts, shows the list and saves the
			// file.
			db_f.close();

			// -------- -------- -----------
			new getContacts().execute("");
			// -------- -------- -----------	 

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites friends.list with the whole cache, server friends and contacts alike, for
	 * loadFriends to read later.
	 */
	protected void saveFriends() {
		
		try {
			
			String filePath = getActivity().getFilesDir().getPath().toString() + "/friends.list";
			File file = new File(filePath);
			
			if (!file.exists()){
				file.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(file,false);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			oos.writeObject(CreatePresent.friendsArr);
			oos.close();
			
			} catch (Exception e) {
			    e.printStackTrace();
			}
		
	}

	/**
	 * Runs on the getContacts worker thread: adds one entry per phone contact to friendsArr and
	 * reports progress to myHandle.
	 */
	public void fetchContacts() {
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String _ID = ContactsContract.Contacts._ID;
		String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
		String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

		Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
		String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

		Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

		ContentResolver contentResolver = getActivity().getContentResolver();
		Cursor cursor = contentResolver.query(CONTENT_URI, null, null, null,
				null);

		Log.i("VOLO", "URI - " + CONTENT_URI);

		// Loop for every contact in the phone
		if (cursor.getCount() > 0) {
			
			// The total shown in the progress text; an empty contact list sends no messages.
			recCount = cursor.getCount();

			while (cursor.moveToNext()) {
				
				// Each message carries the cursor's zero-based position, so 50 contacts report 0
				// through 49.
				Message msg = new Message();
	            msg.arg1 = cursor.getPosition();
	            myHandle.sendMessage(msg);
				
				String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
				String name = cursor.getString(cursor
						.getColumnIndex(DISPLAY_NAME));
				

				friend newf = new friend();

				int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex(HAS_PHONE_NUMBER)));

				// Contacts without a phone keep the empty default name, and fillFriends later skips
				// them.
				if (hasPhoneNumber > 0) {

					newf.name = name;

					// Query and loop for every phone number of the contact

					Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null,Phone_CONTACT_ID + " = ?", new String[] { contact_id },null);

					String sep = "";
					while (phoneCursor.moveToNext()) {

						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));

						// A contact's numbers are joined with ", " in one string.
						newf.phones =  newf.phones + sep + phoneNumber;
						sep = ", ";
					}
					phoneCursor.close();
				}

				// No uid is set here, only the name and phones.
				newf.type = 0;

				CreatePresent.friendsArr.add(newf);

			}

		}

		cursor.close();

	}
	
	/**
	 * Shows a progress dialog on the main thread, reads contacts in the background, then sorts,
	 * filters, shows and saves the result.
	 */
	public class getContacts extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {

			createProgressDialog();

		}

		@Override
		protected Void doInBackground(String... txt) {

			fetchContacts();

			return null;

		}

		@Override
		protected void onPostExecute(Void v) {

			// Sorted with FriendComparator before fillFriends, which reads the list from last to
			// first.
			Collections.sort(CreatePresent.friendsArr,new FriendComparator());
			
			if(isFind)
			{
				
				EditText editText = (EditText) getActivity().findViewById(
						R.id.friends_search1);
				
				findingArray = null;
				
				findingArray = new ArrayList<friend>();
				
				for (int i = 0; i < CreatePresent.friendsArr.size(); i++) {
										
					 friend f = CreatePresent.friendsArr.get(i);
					
					 if(f.name.contains(editText.getText())) findingArray.add(f);
				}
				
				fillFriends(findingArray);
				
			}else
			{
				fillFriends(CreatePresent.friendsArr);
				
			}
			
			// The dialog is closed before the list is written to friends.list.
			dismissDialog();
			saveFriends();

		}
	}
	
	/**
	 * Not cancelable, so the user waits until the contact read ends.
	 */
	void createProgressDialog() {
        d_progress = new ProgressDialog(getActivity());
        d_progress.setMessage(getActivity().getResources().getText(R.string.friends_progress));
        d_progress.setCancelable(false);
        d_progress.show();
    }

    /**
     * Sets d_progress to null, so a progress message handled afterwards fails inside the handler's
     * try block.
     */
    void dismissDialog() {
    	d_progress.dismiss();
    	d_progress = null;
    }

}
