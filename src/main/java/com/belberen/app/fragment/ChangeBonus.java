/*
 * A fragment for sending a chosen number of bonus points to a friend picked from an alphabetically
 * sectioned list. Focusing or tapping the search field calls showTable. showTable collapses the
 * tab bar and header to zero height and loads friends from the static list, else from a serialized
 * file, else from the server. A server load is followed by a background scan of device contacts,
 * which are sorted, shown and saved. Picking a row calls itemTouch, which restores the saved
 * heights, hides the list and shows that friend. sendBonus then posts the count and the friend's
 * uid.
 */
package com.belberen.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.SettingsActivity;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.db.SQL_Friends;
import com.belberen.app.helper.FriendComparator;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.object.friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeBonus extends ThirdLevelSettingsMain {
	/**
	 * The same adapter instance is reused; fillFriends re-initialises it and gives it this
	 * fragment.
	 */
	private AlphabetListFAdapter adapter = new AlphabetListFAdapter();
	/**
	 * Each entry is {letter, first row index, last row index} into the adapter rows, built by
	 * fillFriends.
	 */
	private List<Object[]> alphabet = new ArrayList<Object[]>();
    /**
     * Maps each section letter to the row index of its section header.
     */
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();
    /**
     * Original heights of the tab bar and header, recorded on the first showTable; zero means not
     * yet recorded.
     */
    private int startHeight, topHeight;
    public boolean tableOpen = false;
    public ImageLoader imageLoader;
	public AlphabetListFAdapter.Item 	item;
	ProgressDialog       		d_progress;
	Handler myHandle;
	/**
	 * Total contact count, used as the denominator of the progress text.
	 */
	int							recCount = 0;
	/**
	 * Static, so it is shared by all instances of this fragment; it holds server friends followed
	 * by device contacts.
	 */
	static ArrayList<friend> friendsArr = new ArrayList<friend>();
	/**
	 * Kept at zero or above by the minus button; the plus button has no upper limit.
	 */
	int							bonusCount = 0;	
	
	/**
	 * Reverses showTable: restores the recorded heights and hides the list, then stores and
	 * displays the chosen row.
	 */
	public void itemTouch(AlphabetListFAdapter.Item selectedItem) {
		
        LinearLayout    rl;
        RelativeLayout 	rl_top;

        rl = (LinearLayout) getActivity().findViewById(R.id.gTabBarS2);
        rl.getLayoutParams().height = startHeight;
        rl.requestLayout();
        
        rl_top = (RelativeLayout) getActivity().findViewById(R.id.top);
        rl_top.getLayoutParams().height = topHeight;
        rl_top.requestLayout();
        
        ListView list = (ListView) getActivity().findViewById(R.id.list4);
		list.setVisibility(View.INVISIBLE);
    
		// Must be set before loadItem reads it; sendBonus and checkData also use it later.
		item = selectedItem;
		
		EditText           gridBoxEt = (EditText) getActivity().findViewById(R.id.friends_search4);
		hideKeyboard(gridBoxEt);
		gridBoxEt.clearFocus();
		getActivity().getWindow().getDecorView().clearFocus();


		// Reset so that the next focus or tap on the search field reopens the list.
		tableOpen = false;

		loadItem();
	}


	/**
	 * The photo comes from img_path through the image loader if that is non-empty, else from
	 * img_bmp, else from the default drawable.
	 */
	public void loadItem(){		
		TextView txtTitle  = (TextView) getActivity().findViewById(R.id.txtCName);
		TextView txtPhone  = (TextView) getActivity().findViewById(R.id.txtCBdate);
		txtTitle.setText(item.friend.name);
		txtPhone.setText("");
		
		if (!item.friend.img_path.equals("")) {
			imageLoader.DisplayImage(item.friend.img_path, (ImageView) getActivity().findViewById(R.id.imgPhoto));
		} else {
			
    		if (item.friend.img_bmp != null){
    			Bitmap photo = item.friend.img_bmp;
    			((ImageView) getActivity().findViewById(R.id.imgPhoto)).setImageBitmap( photo );
    		}else
    			((ImageView) getActivity().findViewById(R.id.imgPhoto)).setImageResource(R.drawable.user_photo_def_green);
    	}
		
		// db holds seconds since the epoch as a string, so it is multiplied by 1000 for Date. For
		// example, "86400" becomes 86400000 ms, which is 2 January 1970 UTC. A non-numeric value
		// makes Long.parseLong throw.
		if (!item.friend.db.equals("")) {			
			Configuration           config  = new Configuration(this.getActivity().getResources().getConfiguration());
			java.text.SimpleDateFormat   formatter = new java.text.SimpleDateFormat("d MMMMMMMMM yyyy г.", config.locale);
			String date = formatter.format(new java.util.Date(Long.parseLong(item.friend.db)*1000));
			txtPhone.setText(date);
		}		
		
	}

	/**
	 * The token comes from whichever view currently has focus in the activity, not from the
	 * argument.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_bonus, container, false);
    }
    
    private void updateBonus() {
    	TextView tv = (TextView) getActivity().findViewById(R.id.bonusTextSend);
    	tv.setText(Integer.toString(bonusCount));
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// A new loader is created on every onStart.
    	imageLoader = new ImageLoader(getActivity(), 250);
    	
    	ImageView im=(ImageView) getActivity().findViewById(R.id.plus);
    	ImageView im2=(ImageView) getActivity().findViewById(R.id.minus);

    	im.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	bonusCount++;
	        	updateBonus();
	        }
    	});

    	// Clamps at zero, so repeated presses at 0 keep the count at 0.
    	im2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	bonusCount--;
	        	if (bonusCount < 0)	bonusCount = 0;
	        	updateBonus();
	        }
    	});

    	EditText gridBoxEt = (EditText) getActivity().findViewById(R.id.friends_search4);
    	// Both focus and click open the list, because a tap on a field that already has focus
    	// fires no focus change. showTable's tableOpen guard keeps the two from loading twice.
    	gridBoxEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					if( hasFocus )
						showTable();
				
			}
    	});

    	gridBoxEt.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	showTable();
	        }
    	});
	    
		// Built on the main thread. fetchContacts posts to it from the background thread, with
		// arg1 set to the cursor position, so the text reads e.g. "...\n5/120". Errors are
		// swallowed, for instance when d_progress is already null.
		myHandle = new Handler() {
           public void handleMessage(Message msg) {
           	   try{           		   
                   d_progress.setMessage(getActivity().getResources().getText(R.string.friends_progress)+"\n"+String.valueOf(msg.arg1)+"/"+String.valueOf(recCount)); 
           	   }catch(Exception e){ e.printStackTrace(); }
           }
		};
	    
	    FrameLayout bnext= (FrameLayout) getActivity().findViewById(R.id.buttonSend);   
		bnext.setOnClickListener(new FrameLayout.OnClickListener() {
 	        public void onClick(View v) {
 	        	sendBonus();
 	        }
 	    });	    
	       	     
    }
   
    /**
     * Does nothing unless checkData passes and a connection exists. It posts points and fid with
     * the user's uid and secret from SettingsActivity. Code G01 in the reply reloads the balance
     * and shows a success alert; any other code toasts the server's msg.
     */
    public void sendBonus(){
    	if (checkData()){
    		if (reqC.hasConnection(getActivity())){        
    			reqC req	   = new reqC(getActivity());
    			JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();   
    		
    			try {			
	    			req.execute("POST", "", VersionServer.getInstance().versionServer+"share_bonuses", "points="+bonusCount+"&fid="+item.friend.uid, obj.getString("uid"), obj.getString("secret"));
	    			req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
	    				
	    				public void setMyTaskComplete(String str) {
						// The reply can arrive after the fragment has detached; returning avoids
						// using a null activity.
						if (getActivity() == null) return;
						Log.d("wini response", str);
						JSONObject obj;
						try {
						
						obj      = new JSONObject(str);
						if (obj.getString("code").equals("G01")){							
							getBonusCount();
							new AlertDialog.Builder(getActivity())
							.setTitle("")
							.setMessage("Бонусы успешно переведены!")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
							}).show();
						}else Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					  	  
    				}
	    			});
	
    			} catch (JSONException e) {
 				   e.printStackTrace();
 				} 
    		}
    	}
    	
    }

    /**
     * Checks run in order: a count above zero, a selected friend, then a non-empty uid. The first
     * failure shows its alert and the method returns false; only when all three pass does it
     * return true.
     */
    public boolean checkData() {

    	boolean 	valid = false;

    	if (bonusCount <= 0){
    		new AlertDialog.Builder(getActivity())
			.setTitle("")
			.setMessage("Неверное количество бонусов!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
			}).show();
    	}else if (item == null){
    		new AlertDialog.Builder(getActivity())
			.setTitle("")
			.setMessage("Выберете друга!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
			}).show();
    	}else if (item.friend.uid.length() == 0){
    		new AlertDialog.Builder(getActivity())
			.setTitle("")
			.setMessage("Ваш друг должен быть зарегестрирован в VOLO!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
			}).show();
    	}
    	else valid = true;
		return (valid);    
    	
    }
    
    /**
     * Guarded by tableOpen so that repeated focus and click events do not reload the friends.
     */
    public void showTable() {

        LinearLayout    rl;
        RelativeLayout 	rl_top;

        if (tableOpen == false){
			tableOpen = true;
			rl = (LinearLayout) getActivity().findViewById(R.id.gTabBarS2);
			// Recorded only once; a later call would otherwise record the height of 0 set here.
			if (startHeight == 0) startHeight = rl.getLayoutParams().height;
			rl.getLayoutParams().height = 0;
        	            
            ListView list = (ListView) getActivity().findViewById(R.id.list4);
    		list.setVisibility(View.VISIBLE);        		
			
            rl_top = (RelativeLayout) getActivity().findViewById(R.id.top);
            if (topHeight == 0) topHeight = rl_top.getLayoutParams().height;
            rl_top.getLayoutParams().height = 0;

    		getFriends();
        }        



    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The balance is refreshed every time the fragment resumes.
    	getBonusCount();
    	
    	TextView head = (TextView) getActivity().findViewById(R.id.txtActbarTitle);
    	head.setText("Поделиться бонусами");
    	
    }
    
    
    /**
     * Reads the ArrayList written by saveFriends. Any failure, such as a missing class or a
     * corrupt stream, is printed and leaves friendsArr unchanged. try-with-resources closes both
     * streams.
     */
    protected void loadFriends() {
		try {
			String path   = getActivity().getFilesDir().getPath().toString()+"/friends.list";			     
			File f 		  = new File(path);
			if(f.exists()) {
				try (FileInputStream   fis = new FileInputStream(f);
				     ObjectInputStream ois = new ObjectInputStream(fis)) {
					friendsArr			  = (ArrayList) ois.readObject();
				}
	        }		     
		} catch (Exception e) {    	
	        e.printStackTrace();
	    }
	
	}   

	/**
	 * Sources are tried in order: memory, then file, then network. With no connection and nothing
	 * cached, the list stays empty.
	 */
	public void getFriends(){
		Log.i("VOLO", "getFriends");
		if (friendsArr.size() == 0) loadFriends();

		if (friendsArr.size() >0){        		
			fillFriends(friendsArr);
		}else
		if (reqC.hasConnection(getActivity())){

   			reqC req	   = new reqC(getActivity());
   			JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();   
   			
   			try {
   			
    			req.execute("GET", "", VersionServer.getInstance().versionServer+"friends?lang=ru", "", obj.getString("uid"), obj.getString("secret"));
    			req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
    				
    				public void setMyTaskComplete(String str) {
					   if (getActivity() == null) return;
					   Log.d("wini response", str);
					   JSONObject obj;
					try {
					
					obj      = new JSONObject(str);
					if (obj.getString("code").equals("G01")){
						searchFriends(obj);
					}else Toast.makeText(getActivity(), obj.getString("msg"), Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
    				}
	    			});


   			} catch (JSONException e) {
				   e.printStackTrace();
				} 
		}
	}
	
	/**
	 * Walks the list from last to first, adding a Section row whenever the first letter changes,
	 * then an Item row. Suppose the iteration order is Anna, Alex, Boris. That gives Section A(0),
	 * Anna(1), Alex(2). At Boris the entry {A,0,2} is added and start becomes 3, then Section B(3)
	 * and Boris(4) follow. The last entry is {B,3,4}, and sections is A→0, B→3.
	 */
	public void fillFriends(ArrayList contacts) {
		Log.i("VOLO", "fillFriends");	
    	
		adapter.viewContext = getActivity(); 
		adapter.init();
		adapter.fragment2 = this; 
        List<AlphabetListFAdapter.Row> rows = new ArrayList<AlphabetListFAdapter.Row>();
        int start = 0;
        int end = 0;
        String        previousLetter = null;
        Pattern 	  numberPattern  = Pattern.compile("[0-9]");
        String 		  country 	     = Locale.getDefault().getCountry();
	    String		  lang			 = Locale.getDefault().getLanguage();
	    @SuppressWarnings("unused")
		Locale        locale   		 = new Locale(lang, country);
	    Object[] 	  tmpIndexItem   = null;
	    
	    int 		  count = contacts.size();
	    	
        for (int i = count-1; i >= 0; i--) {
        	friend 	  f = (friend) contacts.get(i);
        	// Null or empty names become " " so substring cannot fail; those entries are then left
        	// out of the rows.
        	if ((f.name == null) || (f.name.length() == 0)) f.name = " ";
        	
        	Log.d("wini friend name", f.name);
        	if ( !f.name.equals(" ") ){
    	        String firstLetter = f.name.substring(0, 1);
    	        // Group numbers together in the scroller
    	        firstLetter = firstLetter.toUpperCase();
    	        // Any name that starts with a digit is grouped under "#".
    	        if (numberPattern.matcher(firstLetter).matches()) {
    	            firstLetter = "#";
    	        }
    	        
    	        // If we've changed to a new letter, add the previous letter to the alphabet scroller
    	        if (previousLetter != null && !firstLetter.equals(previousLetter)) {
    	        	// The rows list does not yet hold the new letter's header, so its last index
    	        	// is where the previous section ends.
    	        	end = rows.size() - 1;
    	        	tmpIndexItem = new Object[3];
    	        	tmpIndexItem[0] = previousLetter.toUpperCase();
    	        	tmpIndexItem[1] = start;
    	        	tmpIndexItem[2] = end;
    	        	alphabet.add(tmpIndexItem);
    	        	start = end + 1;
    	        }
    	        
    	        // Add the section to the list items and create an index for it
    	        if (!firstLetter.equals(previousLetter)) {
    	            rows.add(new AlphabetListFAdapter.Section(firstLetter));
    	            sections.put(firstLetter, start);
    	        }
    	        
    	        // Add the friend to the list items
            	rows.add(new AlphabetListFAdapter.Item(f));
    	        previousLetter = firstLetter;
        	}
        }
        
        // The loop only closes a section when the letter changes, so the final section is closed
        // here.
        if (previousLetter != null) {
	    	// Save the last letter
	    	tmpIndexItem = new Object[3];	
	    	tmpIndexItem[0] = previousLetter.toUpperCase();
	    	tmpIndexItem[1] = start;
	    	tmpIndexItem[2] = rows.size()-1;
	    	alphabet.add(tmpIndexItem);		                
        }
    	
        adapter.setRows(rows);
    	updateList();
        
	}
	
    public void updateList() {
        ListView lv = (ListView) getActivity().findViewById(R.id.list4);
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(adapter);
    }
    
	/**
	 * Runs only when online, so the cleared list and file can be refilled from the server by
	 * getFriends.
	 */
	protected void updateFriends() {
		if (reqC.hasConnection(getActivity())){
			clearFriends(getActivity());
			alphabet.clear();
			getFriends();
		}
	}

	/**
	 * Static, so it can be called without a fragment. It empties the shared list and deletes the
	 * cached file.
	 */
	public static void clearFriends(Context context) {
		friendsArr.clear();
		
		try {
		
			String     path =  context.getFilesDir().getPath().toString()+"/friends.list";
		     
			File f = new File(path);
			if(f.exists()) {
			     f.delete();
			}		     
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

	
	/**
	 * Clears the SQL friends table, then builds a type-1 friend from each JSON entry and adds it
	 * to both the table and friendsArr. The name is joined with the surname if one is present; bd
	 * and img are optional. A missing uid or status throws JSONException, which ends the loop
	 * early and skips the contact scan.
	 */
	public void searchFriends(JSONObject friends) {
    	Log.i("VOLO", "searchFriends - "+friends.toString());
	    try {

            SQL_Friends db_f = new SQL_Friends(getActivity());
            db_f.deleteFriends();

            int  	i     	 = 0;
            int  	count 	 = friends.getJSONArray("friends").length();
            int  	handled  = 0;
            
		    for(i=0; i < count; i++) {
		    	
		    	handled += 1;
		    			    	
		        try {
		        	Thread.sleep(1);
		        }catch (Exception e) { e.printStackTrace(); }
		        
	        	JSONObject f = friends.getJSONArray("friends").getJSONObject(i);

	        	friend new_friend = new friend();
	        	new_friend.type 	= 1;
	        	new_friend.name 	= f.getString("name");
				
				if (!f.isNull("surname"))
					new_friend.name 	= new_friend.name+" "+f.getString("surname");
	        	
				if (!f.isNull("bd"))
					new_friend.db 		= f.getString("bd");
				
				if (!f.isNull("img"))
					new_friend.img_path = f.getString("img");

				new_friend.uid 		= f.getString("uid");			
				new_friend.status 	= f.getString("status");			

	        	db_f.addFriend(new_friend);
	        	friendsArr.add(new_friend);
				
		    }

            db_f.close();
            

            // Device contacts are appended in the background. Sorting, display and saving happen
            // in getContacts.onPostExecute.
            new getContacts().execute("");                
        } catch (JSONException e) {
        	  e.printStackTrace();
        }        
	}  

	/**
	 * Overwrites friends.list with the whole shared list. ObjectOutputStream requires every
	 * element to be Serializable.
	 */
	protected void saveFriends() {
		   try {
			     String path =  getActivity().getFilesDir().getPath().toString()+"/friends.list";
			     
			     File f = new File(path);
			     if (!f.exists()) f.createNewFile();
			
			     FileOutputStream fos = new FileOutputStream(f, false);
			     ObjectOutputStream o = new ObjectOutputStream(fos);
			     
			     o.writeObject(friendsArr);
			     o.close();

		   } catch (Exception e) {
			     e.printStackTrace();
		   }

	}	
	

	/**
	 * Called from doInBackground, so it must not touch views directly; progress goes through
	 * myHandle. Each contact is added as type 0, but name and phones are set only when it has a
	 * phone number. Numbers are joined with ", ": for example "111" and "222" add "111, 222" to
	 * phones.
	 */
	public void fetchContacts() {
		
	    String 			phoneNumber   = " ";

	    Uri 			CONTENT_URI   = ContactsContract.Contacts.CONTENT_URI;
	    String 			_ID           = ContactsContract.Contacts._ID;
	    String 			DISPLAY_NAME  = ContactsContract.Contacts.DISPLAY_NAME;
	    String 			HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

	    Uri 			PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	    String 			Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	    String 			NUMBER        = ContactsContract.CommonDataKinds.Phone.NUMBER;

	    Uri 			EmailCONTENT_URI =  ContactsContract.CommonDataKinds.Email.CONTENT_URI;

	    ContentResolver contentResolver = getActivity().getContentResolver();
	    Cursor 			cursor = contentResolver.query(CONTENT_URI, null,null, null, null);
	 
	    Log.i("VOLO", "URI - "+CONTENT_URI);
	    
		// Check empty Contacts cursor
		if (cursor.getCount() > 0) {
			
			recCount = cursor.getCount();		      
		      
			 //Loop for every contact in the phone
			while (cursor.moveToNext()) {
			    	
				Message msg = new Message();
		    	msg.arg1 = cursor.getPosition();
				myHandle.sendMessage(msg);
								
			    String contact_id = cursor.getString(cursor.getColumnIndex(_ID));
			    String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));	
			    friend newf = new friend();
			    
			    // HAS_PHONE_NUMBER is read as a string and parsed, so any value above zero counts
			    // as having a number.
			    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
			    	    
			    if (hasPhoneNumber > 0) {
			    	newf.name = name;
			    	
			    	// Query and loop for every phone number of the contact
			    	Cursor phoneCursor = contentResolver.query(PhoneCONTENT_URI, null, Phone_CONTACT_ID + " = ?", new String[] { contact_id }, null);
			     
			    	String s = "";
			      
			    	while (phoneCursor.moveToNext()) {
			    		phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(NUMBER));
			    		
			    		newf.phones += s+phoneNumber;
			    		s = ", ";			    		
			    	}	          	          
			      	phoneCursor.close();
		
			    }
			    
			    newf.type 		= 0;
			    friendsArr.add(newf);
			}
		}
		
		cursor.close();
	}
	
	/**
	 * The dialog appears before the scan and is dismissed after it. Sorting happens before
	 * fillFriends so its grouping by letter sees names in order. Saving comes last so the file
	 * includes the contacts.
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
			   Collections.sort(friendsArr, new FriendComparator());
			   fillFriends(friendsArr); 
			   dismissDialog();	
			   saveFriends();
        }
                
	}
	
	void createProgressDialog(){
		d_progress    = new ProgressDialog(getActivity());
		d_progress.setMessage(getActivity().getResources().getText(R.string.friends_progress));
		// Blocks dismissal while contacts are being read, so the list cannot be used half-filled.
		d_progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
		d_progress.show();           
	}

	void dismissDialog(){
		d_progress.dismiss();
		// Set to null, so progress messages that arrive afterwards fail inside the Handler's
		// catch.
		d_progress = null;
    }	

	

	
}
