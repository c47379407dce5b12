/*
 * Shows gift categories as an expandable list, where each category row holds a horizontal strip of
 * its gifts and a trailing row creates a new category. The fragment builds the adapter from the
 * "data" argument and reads the "gss" argument to restore where the user was: a category to
 * reopen, a saved search to repeat, or the gifts chosen on the first two levels. The adapter keeps
 * its add-gift mode in fields of the outer fragment. A header tap asks the hosting giftsActivity
 * for a level, and the reply comes back through updateAdapter, which stores it and rebinds the
 * rows. Child views are inflated anew on every bind, and their click handlers call back into
 * giftsActivity to search, create, describe or delete.
 */
package com.belberen.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.giftsActivity;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.reqC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class giftsListFragment extends Fragment {
ExpandableListView elv;
BaseExpandableListAdapter myAdapter;
JSONObject aData = null;
public ImageLoader imageLoader;
Context con;
/**
 * True once the adapter has received a level or search reply for group_for_new_gift;
 * getChildrenCount and getChildView then show the search row and the loaded levels for that group
 * only.
 */
boolean is_add_gift = false;
/**
 * Set when a search request is sent, so that update treats the next reply as search results
 * instead of a new level.
 */
boolean is_search_gift = false;
/**
 * Text shown in the search row; it is replaced by back_search_string when a saved search is
 * replayed.
 */
String search_string = "";
/**
 * Search text handed in through the "search" key of the gss argument; getChildView consumes it
 * once, clearing it before the request is sent.
 */
String back_search_string = "";
private int lastFocussedPosition = -1;

private Handler handler = new Handler();

/**
 * Group currently in add-gift mode, or -1 for none; a second tap on the same header resets it to
 * -1.
 */
int group_for_new_gift = -1;
/**
 * Index of the gift selected on each of the three levels within that level's row, -1 when none;
 * getChildView dims the other gifts of a level that has a selection.
 */
int gift_item_for_add[] = {-1,-1,-1};
/**
 * First gid of the gift selected on each level, "-1" when none; the first two are sent back in the
 * GSS object so they can be restored.
 */
String gift_item_id_for_add[] = {"-1","-1","-1"};
/**
 * A value below zero marks a level whose stored gift must be reopened automatically the next time
 * its row is bound; 1 means nothing is pending.
 */
int gift_item_id_for_add_opened[] = {1,1,1};
/**
 * State object from the gss argument; its "cid" makes getGroupView open add mode for that
 * category, after which it is replaced by an empty object so this happens only once.
 */
JSONObject global_gss = null;
/**
 * Deepest level loaded for the group in add mode; getChildrenCount uses it as the number of level
 * rows.
 */
int gift_level = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   	 // A malformed string throws JSONException, which is only logged; aData or global_gss then
   	 // stays null.
   	 String strData = getArguments().getString("data");
   	 String gss = getArguments().getString("gss");
	 try {
		aData = new JSONObject(strData);
		global_gss = new JSONObject(gss);
		// A saved search takes precedence over saved level ids, and the ids are restored only when
		// both the level-0 and the level-1 keys are present.
		if(global_gss.has("search")){
			back_search_string = global_gss.getString("search");
		}else if(global_gss.has("item_id_level_0") && global_gss.has("item_id_level_1")){
			gift_item_id_for_add[0] = global_gss.getString("item_id_level_0");
			gift_item_id_for_add[1] = global_gss.getString("item_id_level_1");
			// Marking all three levels as not yet opened lets getChildView reopen the stored
			// level-1 and level-2 gifts as their rows appear.
			gift_item_id_for_add_opened[2] = gift_item_id_for_add_opened[1] = gift_item_id_for_add_opened[0] = -1;
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}

    imageLoader = new ImageLoader(getActivity().getApplicationContext(), 250);
    // Add mode starts off even when restoring; only update switches it on, once the first level
    // arrives.
    is_add_gift = false;

        View v = inflater.inflate(R.layout.fragment_gifts_list, null);
        elv = (ExpandableListView) v.findViewById(R.id.giftsList);
        
        // Lets child views such as the search EditText take focus; the list itself takes focus
        // only when none of them wants it.
        elv.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
        // Set before the adapter is built, because px and the search toasts use con.
        con = getActivity();
        
        myAdapter = new SavedTabsListAdapter(con,aData);
        elv.setAdapter(myAdapter);
        
        return v;
   }
    
    /**
     * Entry point for a level or search reply: the adapter stores it, the rows are rebound, and
     * the group in add mode is expanded and scrolled to.
     */
    public void updateAdapter(JSONObject data){
    	((SavedTabsListAdapter)myAdapter).update(data);
    	myAdapter.notifyDataSetChanged();
    	elv.expandGroup(group_for_new_gift);
    	elv.setSelectedGroup(group_for_new_gift);
    }
    
    /**
     * Clears the search and returns the add-mode group to level browsing.
     */
    public void closeSearch(){
    	((SavedTabsListAdapter)myAdapter).closeSearch();
    }
    /**
     * Holds the category list in groups and, at the same index in children, that category's gifts;
     * the last group is a synthetic entry for creating a category, with an empty child list.
     */
    public class SavedTabsListAdapter extends BaseExpandableListAdapter {

	private Context _context;
 
	/**
	 * Each category's child list holds its system gifts, then its user gifts, each tagged with
	 * app_gift_type, then three add_level placeholders. For 2 system gifts and 1 user gift the
	 * list has 6 entries, which is why getChildrenCount subtracts 3.
	 */
	SavedTabsListAdapter(Context con, JSONObject data) {
		this._context = con;
		int giftsCount = 0;
		try {
			JSONArray categories = data.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				groups.add(i, categories.getJSONObject(i));
				JSONArray gifts = categories.getJSONObject(i).getJSONArray(
						"gifts");
				JSONArray user_gifts = categories.getJSONObject(i)
						.getJSONArray("user_gifts");
				ArrayList<JSONObject> aGifts = new ArrayList<JSONObject>();

				for (int j = 0; j < gifts.length(); j++) {
					 gifts.getJSONObject(j).put("app_gift_type", "system");
					aGifts.add(gifts.getJSONObject(j));
					
				}
				for (int j = 0; j < user_gifts.length(); j++) {
					 user_gifts.getJSONObject(j).put("app_gift_type", "user");
					aGifts.add(user_gifts.getJSONObject(j));
				}
				aGifts.add(new JSONObject().put("name", "add_level_1"));
				aGifts.add(new JSONObject().put("name", "add_level_2"));
				aGifts.add(new JSONObject().put("name", "add_level_3"));
				children.add(aGifts);
				
				// Only system gifts count toward the rating threshold.
				giftsCount += gifts.length();
			}
			// The creator group has "system" set, so getGroupView hides its delete button; its
			// label comes from resources.
			JSONObject categoryCreator = new JSONObject();
			categoryCreator.put("label", getResources().getString(R.string.txtAddCategory));
			categoryCreator.put("system", "true");
			groups.add(categories.length(), categoryCreator);
			ArrayList<JSONObject> aGifts = new ArrayList<JSONObject>();
			children.add(aGifts);
		String key = "key02";
		String keyProv = userDefaultsReturnStringForKey(key);
			// The key02 preference is written before the dialog is shown, so the rating prompt
			// appears once, on the first load with at least 3 system gifts across all categories.
			if (keyProv.length() == 0 && giftsCount >= 3) {
				 userDefaults(key, "true");
				showRateAppDialog();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores a reply from giftsActivity; which kind of reply it is depends on is_search_gift,
	 * which is set when the search request goes out.
	 */
	public void update(JSONObject data) {
		try {
			if (is_search_gift) {
				// Пришла информация полученная в результате поиска
				searchGiftItem = data.getJSONArray("gifts");
				is_search_gift = true;
				is_add_gift = true;
			} else {

				// Level replies carry their level on each gift; an empty reply has none, so the
				// level is advanced from the current value instead.
				JSONArray gifts = data.getJSONArray("gifts");
				if (gifts.length() > 0) {
				
					gift_level = gifts.getJSONObject(0).getInt("level");

				} else {

					gift_level++;
				
				}
				// Levels at or above the new one are dropped from addGiftItem together with their
				// selections. For example, with 2 stored levels and a new level 1 both entries are
				// removed and the new array is inserted at index 0; with 1 stored level and a new
				// level 2 nothing is removed.
				int newGiftListLevel = gift_level;
				// Пришла информация полученная в результате перехода по уровню
				// добавления подарка
				while (newGiftListLevel <= addGiftItem.size()) { // убираем
																	// уровни
																	// если
																	// помеяли
																	// ветку
					gift_item_for_add[addGiftItem.size() - 1] = -1;
					addGiftItem.remove(addGiftItem.size() - 1);
					
				}
				// Every level row ends with a user_add entry, which getChildView shows as a button
				// for creating a gift on that level.
				JSONObject addUserGift = new JSONObject();
				addUserGift.put("name", "user_add");
				addUserGift.put("level", newGiftListLevel);

				gifts.put(addUserGift);
				addGiftItem.add(newGiftListLevel - 1, gifts);
				// Add mode starts only here, once the first reply for the group arrives.
				is_add_gift = true;
				is_search_gift = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Category JSON objects in list order; getGroupId is simply the index.
	 */
	private ArrayList<JSONObject> groups = new ArrayList<JSONObject>();
	/**
	 * Per-category gift lists built by the constructor; getChildView sorts them in place by
	 * priority.
	 */
	private ArrayList<ArrayList<JSONObject>> children = new ArrayList<ArrayList<JSONObject>>();
	/**
	 * One array per loaded level, index 0 holding level 1; the index matches dataProv in
	 * getChildView.
	 */
	private ArrayList<JSONArray> addGiftItem = new ArrayList<JSONArray>();
	/**
	 * Latest search results, shown together in a single row.
	 */
	private JSONArray searchGiftItem = new JSONArray();

	/**
	 * The positive button opens the app's store page through a market: URI and shows an error
	 * toast if no activity can handle it; the negative button only closes the dialog.
	 */
	private void showRateAppDialog() {

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.txtRatingTitle)
				.setMessage(R.string.txtRatingMessage)
				.setPositiveButton(R.string.rate,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								Uri uri = Uri
										.parse("market://details?id="
												+ getActivity()
														.getPackageName());

								Intent goToMarket = new Intent(
										Intent.ACTION_VIEW, uri);
								try {
									getActivity().startActivity(goToMarket);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											getActivity(),
											getActivity().getResources()
													.getText(R.string.errorRate),
											Toast.LENGTH_LONG).show();
								}

							}
						})
				.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	/**
	 * Both preference helpers use the private "MyPreferences" file; commit writes synchronously.
	 */
	public void userDefaults(String key, String value) {

		SharedPreferences sharedpreferences = getActivity()
				.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(key, value);
		editor.commit();

	}

	/**
	 * Returns an empty string when the key has never been written.
	 */
	public String userDefaultsReturnStringForKey(String key) {

		SharedPreferences sharedpreferences = getActivity()
				.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		return sharedpreferences.getString(key, "");

	}

	@Override
	public int getGroupCount() {

		return groups.size();

	}

	/**
	 * Outside add mode, a group has one row when it holds any real gift and none otherwise. In add
	 * mode it has the search row, one row per loaded level and the gifts row when present, so
	 * gift_level 2 with gifts gives 2 + 1 + 1 = 4. In search mode it has the search row, the
	 * result row and the gifts row when present.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int chCount = 1;
		if (children.get(groupPosition).size() - 3 <= 0) {
			chCount = 0;
		}
		if (is_add_gift && groupPosition == group_for_new_gift) {
			chCount = gift_level;
			if (children.get(groupPosition).size()-3 > 0) {
				chCount = chCount + 1;
			}
			chCount++;
		}
		if (is_add_gift && groupPosition == group_for_new_gift
				&& is_search_gift) {
			chCount = 2;
			if (children.get(groupPosition).size() - 3 > 0) {
				chCount = chCount + 1;
			}

		}
		// An empty child list, as in the trailing creator group, gives no rows in any mode.
		if (children.get(groupPosition).size() == 0) {
			chCount = 0;
		}
		return chCount;

	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Inflates a fresh header on every call, picking the layout by whether the group has rows.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View viewToUse;
		if(getChildrenCount(groupPosition) == 0)
		{
			viewToUse = infalInflater.inflate(
					R.layout.gift_category_item_2, null);}
		else
		{
			viewToUse = infalInflater.inflate(
					R.layout.gift_category_item, null);
		}
		
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		// Keeps every category expanded; the trailing creator group is left collapsed, because
		// expanding it calls createCategory in onGroupExpanded.
		if(groupPosition != getGroupCount() - 1)
		{
			mExpandableListView.expandGroup(groupPosition);
		}
		// Hides the default expand arrow; the header's own button shows the group's state instead.
		mExpandableListView.setGroupIndicator(null);

		JSONObject columnData;
		String categoryName = "";
		try {
			columnData = (JSONObject) getGroup(groupPosition);
			categoryName = columnData.getString("label");
			// Two specific labels get a header frame of zero height, and a third label is shown
			// under different text.
			if(categoryName.equals("Простые (до 3000 р.)") || categoryName.equals("Средние (до 15000 р.)"))
			{
			
				RelativeLayout headerFrame  = (RelativeLayout)viewToUse.findViewById(R.id.inFrm);

				headerFrame.getLayoutParams().height = 0;
			}
			
			if(categoryName.equals("Дорогие (от 15000 р.)"))
			{
				categoryName = "Дарить";	
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		((TextView) viewToUse.findViewById(R.id.txtGiftCategoryName))
				.setText(categoryName);
	
		// The button shows btn_arr while this group is in add mode and btn_add otherwise; the
		// creator group always shows btn_next_green.
		if(!is_add_gift || group_for_new_gift != groupPosition)
		{

			((ImageView) viewToUse.findViewById(R.id.btnAddGiftToCategory))
					.setImageResource(R.drawable.btn_add);
		}
		else
		{
			
			((ImageView) viewToUse.findViewById(R.id.btnAddGiftToCategory))
					.setImageResource(R.drawable.btn_arr);
		}
		if(groupPosition >= getGroupCount() - 1)
		{
			((ImageView) viewToUse.findViewById(R.id.btnAddGiftToCategory))
			.setImageResource(R.drawable.btn_next_green);
		}
		
		// getBoolean also accepts the string "true" stored by the constructor; groups without a
		// system key throw, which is logged and leaves is_system false.
		JSONObject data = (JSONObject) getGroup(groupPosition);
		Boolean is_system = false;
		try {
			is_system = data.getBoolean("system");
		} catch (JSONException e1) {
			e1.printStackTrace();
			}
		if(is_system){
			((ImageView) viewToUse.findViewById(R.id.btnDellCategory)).setVisibility(View.INVISIBLE);
		}
		
		if(groupPosition == getGroupCount() - 1){
			((ImageView) viewToUse.findViewById(R.id.btnDellCategory)).setVisibility(View.INVISIBLE);
		}
		try {
			// Restores a category passed in through gss: the matching group enters add mode and
			// requests level 1, and global_gss is emptied first so later binds do not repeat the
			// request. The creator group has no cid, so its lookup throws and is logged.
			if(global_gss.has("cid") && ((JSONObject) getGroup(groupPosition)).getString("cid").equals(global_gss.getString("cid"))){
				
				global_gss = new JSONObject();
				is_search_gift = false;
				search_string = "";
				
				group_for_new_gift = groupPosition;
				elv.setSelectedGroup(group_for_new_gift);
				// The category itself is level 0, so an empty first level still becomes level 1.
				gift_level = 0;
				
				try {
					data.put("app_level", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((giftsActivity) getActivity()).addGiftToCategory(data);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Shared by the add button and the header frame; without a connection a tap does nothing.
		View.OnClickListener click =  new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (!reqC.hasConnection(getActivity().getBaseContext())) {
				} else {
					// Any tap ends a pending restore from global_gss.
					global_gss = new JSONObject();
				if(groupPosition < getGroupCount() - 1)
				{ 
					
					
					// A second tap on the group in add mode leaves that mode and resets the level,
					// the search and all three selections.
					if ( group_for_new_gift == groupPosition ) {
						is_add_gift = false;
						is_search_gift = false;
						gift_level = 1;
						search_string = "";
						group_for_new_gift = -1;
						gift_item_for_add[2] = gift_item_for_add[1] = gift_item_for_add[0] = -1;
						gift_item_id_for_add[2] = gift_item_id_for_add[1] = gift_item_id_for_add[0] = "-1";

						notifyDataSetChanged();

					}
					else
					{
						// Switching groups leaves the old level rows in addGiftItem; update drops
						// them and their selections when the level-1 reply arrives.
						is_search_gift = false;
						search_string = "";
				
						group_for_new_gift = groupPosition;
						
						elv.setSelectedGroup(groupPosition);
						// The category itself is level 0, so an empty first level still becomes level 1.
						gift_level = 0;
						
						try {
							data.put("app_level", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						((giftsActivity) getActivity()).addGiftToCategory(data);
					}
					
				}
				else
				{
					
					( (giftsActivity)getActivity() ).createCategory(new JSONObject());
				}
				}
			}};
		
		
		(viewToUse.findViewById(R.id.btnAddGiftToCategory)).setOnClickListener(click);
		(viewToUse.findViewById(R.id.inFrm)).setOnClickListener(click);
		
		
		(viewToUse.findViewById(R.id.btnDellCategory)).setOnClickListener(
				new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if (!reqC.hasConnection(getActivity().getBaseContext())) {
						} else {

							if(groupPosition < getGroupCount() - 1)
							{ 

								// Deletion asks for confirmation first; the creator group has no
								// delete action.
								AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
										getActivity());
								myAlertDialog.setTitle("VOLO");
								myAlertDialog.setMessage(R.string.dell_category);

								myAlertDialog.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												// The group is read again when OK is pressed, using
												// the position captured when the header was bound.
												JSONObject data = (JSONObject) getGroup(groupPosition);
												try {
													( (giftsActivity)getActivity() ).dellCategory(data.getString("cid"),new JSONObject());
												} catch (JSONException e) {
													e.printStackTrace();
												}				
												
											}
											});

								myAlertDialog.setNegativeButton(
										R.string.dellCancelBtn,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
											}
											});
								myAlertDialog.show();	
							}
						}
					}
				});
		return viewToUse;

	}

	/**
	 * Builds one strip row. While the group is in add mode, row 0 is the search field, the next
	 * rows show the loaded levels or the search results, and the last row shows the category's own
	 * gifts; every other group gets only that gifts row.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		LayoutInflater infalInflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewToUse = infalInflater.inflate(
				R.layout.gift_list_item, null);
		LinearLayout container = (LinearLayout) viewToUse
				.findViewById(R.id.frmListData);

		// While a gift is being added to this group, the first row is the search row
		int dataProv = childPosition;
		if (is_add_gift && group_for_new_gift == groupPosition) {
			dataProv = childPosition - 1;
		}

		// The search row replaces viewToUse with its own layout, so container, taken from the
		// first layout, is not used in this branch.
		if (is_add_gift && group_for_new_gift == groupPosition && dataProv < 0) {

			// A saved search overrides whatever was typed before.
			if(!back_search_string.equals("") )
			{
				search_string = back_search_string;
			}

			viewToUse = infalInflater.inflate(
					R.layout.gift_category_search, null);
			final EditText tv = (EditText) viewToUse
					.findViewById(R.id.txtSearchGifts);
			tv.setText(search_string);
			
			// The close button is shown only when there is text to clear.
			if(search_string.length() == 0){
				((ImageButton)viewToUse.findViewById(R.id.btnCloseSearch)).setVisibility(View.INVISIBLE);
			}
			else
			{
				((ImageButton)viewToUse.findViewById(R.id.btnCloseSearch)).setVisibility(View.VISIBLE);
			}
			
			// Repeat the saved search after returning from a gift description
			if(!back_search_string.equals(""))
			{
				// Cleared before the request, so rebinding this row does not send the search
				// again.
				back_search_string = "";
				
				JSONObject data = (JSONObject) getGroup(groupPosition);
						try {
							
							 // The category's "tag" array is sent as a comma-joined string, so
							 // ["a","b"] becomes "a,b"; a category without "tag" throws and no
							 // search is sent.
							 String tagArr = "";
							 for(int i = 0; i < data.getJSONArray("tag").length(); i ++)
							 {
							 	if(i == 0)
							 	{
							 		tagArr = data.getJSONArray("tag").getString(i);
							 	}
							 	else
							 	{
							 		tagArr += "," + data.getJSONArray("tag").getString(i);
							 	}
							 }
						
							 		search_string = tv.getText().toString();
			
									// A search needs at least 3 characters; shorter text only
									// shows a toast.
									if((search_string.length()) >= 3)
									{
										is_search_gift = true;
										((giftsActivity)getActivity()).searchGifts(search_string,tagArr);
									}
									else
									{
										Toast.makeText(con, "Длина текста меньше 3 букв", Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {

									e.printStackTrace();
								}
			}
			
			
			// Same request path as the replay, run when the keyboard's search action is pressed;
			// the listener returns true for that action and false for any other.
			tv.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId,
			            KeyEvent event) {

			        boolean handled = false;
			        
			        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			        	  
			        	JSONObject data = (JSONObject) getGroup(groupPosition);
			       		try {
							
							 String tagArr = "";
							 for(int i = 0; i < data.getJSONArray("tag").length(); i ++)
							 {
							 	if(i == 0)
							 	{
							 		tagArr = data.getJSONArray("tag").getString(i);
							 	}
							 	else
							 	{
							 		tagArr += "," + data.getJSONArray("tag").getString(i);
							 	}
							 }
						
							 	search_string = tv.getText().toString();
									if((search_string.length()) >= 3)
									{
										is_search_gift = true;
										((giftsActivity)getActivity()).searchGifts(search_string,tagArr);
									}
									else
									{
										Toast.makeText(con, "Длина текста меньше 3 букв", Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {

									e.printStackTrace();
								}
			       		    // The keyboard is hidden even when the search was refused for short
			       		    // text.
			       		    hideSoftKeyboard((giftsActivity) getActivity());
			           handled = true;
			            
			        }
			        
			        return handled;
			    }
			});

		} else if (is_search_gift && is_add_gift && group_for_new_gift == groupPosition && dataProv == 0) {

	
				// Shows every search result in one strip, none of them dimmed.
				try {
					int count = searchGiftItem.length();
					for(int iSearch = 0; iSearch < count; iSearch++)
					{
						final JSONObject giftData = searchGiftItem.getJSONObject(iSearch);
						View giftItemView = infalInflater.inflate(
									R.layout.gift_item, null);
					    	container.addView(giftItemView);
					    	// Set after addView, because a view inflated with a null parent has no
					    	// layout params until it is added.
					    	giftItemView.getLayoutParams().width = px(90);
				    	   ((FrameLayout)giftItemView.findViewById(R.id.frmLock)).setAlpha(0f);

									// The first icon that still has its layout id is the one just added
									ImageView image = (ImageView) viewToUse
											.findViewById(R.id.imgGiftIcon);
									image.setId(iSearch + dataProv + groupPosition);
									imageLoader.DisplayImage(
											giftData.getString("img"), image);

								((TextView) giftItemView.findViewById(R.id.txtGiftLabel)).setText(giftData.getString("name"));
								
								giftItemView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!reqC
												.hasConnection(getActivity()
														.getBaseContext())) {
										} else {
											JSONObject data = (JSONObject) getGroup(groupPosition);
											try {
												{
													// GSS carries the category and, while searching, the
													// search text under the "search" key that
													// onCreateView reads back into back_search_string.
													JSONObject GSS = new JSONObject();
													
													GSS.put("cid", data.getString("cid"));
												
												if(is_search_gift )
												{
													GSS.put("search", search_string);
												}
													((giftsActivity) getActivity()).showGiftDescription(giftData.getJSONArray("gids").getString(0),data.getString("cid"),GSS);
												}
											} catch (JSONException e) {
													e.printStackTrace();
											}
										}
									}
				   });
			    	  
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		} else if (is_add_gift && group_for_new_gift == groupPosition && addGiftItem.size() > dataProv && !is_search_gift) {

				// Row for level dataProv + 1, taken from addGiftItem; its last item is the
				// user_add entry added by update.
				try {
					JSONArray giftArrData = addGiftItem.get(dataProv);
					for (int i = 0; i < giftArrData.length(); i++) {

						final JSONObject giftData = giftArrData.getJSONObject(i);
					
					    View giftItemView = infalInflater.inflate(
								R.layout.gift_item, null);
						
						container.addView(giftItemView);
						giftItemView.getLayoutParams().width = px(90);
					// With a selection on this level, the chosen gift is shown clear and the
					// others are dimmed to half opacity; with no selection, all are clear.
					if(gift_item_for_add[dataProv] >= 0)	
					{
						if(gift_item_for_add[dataProv] == i)
						{
							((FrameLayout)giftItemView.findViewById(R.id.frmLock)).setAlpha(0f);
							// Scroll the row to the selected gift
						 int scrollX = px(90)* i;
						 // The scroll is posted 250 ms later, after this method has returned the
						 // row. At a density of 2, px(90) is 180, so the fourth gift (i = 3)
						 // scrolls to x = 540.
						 final View finalViewToUse = viewToUse;
						 final int finalScrollX = scrollX;

						 Handler handler =
						 new Handler();
						 handler.postDelayed(new Runnable() {
							 public void run() {

								 final HorizontalScrollView scrollView = (HorizontalScrollView) finalViewToUse.findViewById(R.id.frmGiftItemScroll);
							        scrollView.smoothScrollTo(finalScrollX, 0);
							    }
							 }, 250); 
					    
						}
						else
						{
							
							((FrameLayout)giftItemView.findViewById(R.id.frmLock)).setAlpha(0.5f);
						}
						
					}
					else
					{
						((FrameLayout)giftItemView.findViewById(R.id.frmLock)).setAlpha(0f);
					}
						if (giftData.getString("name")
								.equals("user_add")) {
							
							((TextView) giftItemView
									.findViewById(R.id.txtGiftLabel))
									.setText(R.string.menu_create_category);
						}else{
							ImageView image = (ImageView) viewToUse
									.findViewById(R.id.imgGiftIcon);
							image.setId(i + dataProv + groupPosition);
							imageLoader.DisplayImage(
									giftData.getString("img"), image);
	
							((TextView) giftItemView
									.findViewById(R.id.txtGiftLabel))
									.setText(giftData.getString("name"));
						}
						JSONObject data = (JSONObject) getGroup(groupPosition);

						    // Reopen the levels that were selected before leaving the list
						    if(!gift_item_id_for_add[0].equals("-1") && (giftData.getInt("level") == 1) && (gift_item_id_for_add_opened[0] < 0) && giftData.getJSONArray("gids").getString(0).equals(gift_item_id_for_add[0])){
							  
							  
							  // When this level-1 gift's first gid matches the stored id and its
							  // reopen flag is pending, the gift is selected again and level 2 is
							  // requested, just as a tap would do; the flag is set to 1 so this
							  // runs once. The level-2 branch below does the same for level 3.
							  elv.setSelectedGroup(group_for_new_gift);
							  gift_item_id_for_add_opened[0] = 1;
							  
							  gift_level = giftData.getInt("level");
							  int dataLvl =  giftData.getInt("level");
							  
								giftData.put("app_level", (dataLvl+1));
								giftData.put("tag", data.getJSONArray("tag"));
								
								gift_item_for_add[dataProv] = i;
								gift_item_id_for_add[dataProv] = giftData.getJSONArray("gids").getString(0);
								((giftsActivity) getActivity()).addGiftToCategory(giftData);
							  
						  }else if(!gift_item_id_for_add[1].equals("-1") && (giftData.getInt("level") == 2) && (gift_item_id_for_add_opened[1] < 0) && giftData.getJSONArray("gids").getString(0).equals(gift_item_id_for_add[1])){
							  
							  
							  elv.setSelectedGroup(group_for_new_gift);
							  gift_item_id_for_add_opened[1] = 1;
							  
							  gift_level = giftData.getInt("level");
							  int dataLvl =  giftData.getInt("level");
							  
								giftData.put("app_level", (dataLvl+1));
								giftData.put("tag", data.getJSONArray("tag"));
								gift_item_for_add[dataProv] = i;
								gift_item_id_for_add[dataProv] = giftData.getJSONArray("gids").getString(0);
								((giftsActivity) getActivity()).addGiftToCategory(giftData);
							  
						  }
						  
						  // Final copies for the anonymous listener, which runs long after the
						  // loop has moved on.
						  final int childPositionProv = dataProv;
							final int finalI = i;
							
							giftItemView.setOnClickListener(new View.OnClickListener() {
		
								@Override
								public void onClick(View v) {
									if (!reqC
											.hasConnection(getActivity()
													.getBaseContext())) {
									} else {
										JSONObject data = (JSONObject) getGroup(groupPosition);
										try {
											// user_add creates a gift on this level; the parent
											// sent is the gift selected on the level above, or an
											// empty object on level 1 or when nothing is selected
											// there.
											if (giftData.getString("name").equals("user_add")) {
															int dataProv = childPositionProv-1;
																JSONObject giftDataProv = new JSONObject();

																	if(dataProv >= 0)
																	{
																		if(gift_item_for_add[dataProv] >= 0){
																			giftDataProv = addGiftItem.get(dataProv).getJSONObject(gift_item_for_add[dataProv]);
																		}
																 }
																
																// GSS carries the category and the ids picked on
																// levels 1 and 2, so that onCreateView can restore
																// them.
																JSONObject GSS = new JSONObject();
												
																GSS.put("cid", data.getString("cid"));
														
																GSS.put("item_id_level_0", gift_item_id_for_add[0]);
																GSS.put("item_id_level_1", gift_item_id_for_add[1]);
																((giftsActivity) getActivity()).createGift(giftData.getString("level"),data.toString(),giftDataProv.toString(),GSS);														
				
											}else{
												// Level 3 is the last level, so a tap there opens
												// the gift's description instead of loading another
												// level.
												if(giftData.getInt("level") == 3)
												{
													
														JSONObject GSS = new JSONObject();
														
														GSS.put("cid", data.getString("cid"));
														
														GSS.put("item_id_level_0", gift_item_id_for_add[0]);
														GSS.put("item_id_level_1", gift_item_id_for_add[1]);
													 ((giftsActivity)getActivity()).showGiftDescription(giftData.getJSONArray("gids").getString(0),GSS.getString("cid"),GSS);
												}
												else
												{
													// A tap on a level-1 or level-2 gift records it as
													// this level's selection and requests the next
													// level, tagged with app_level and the category's
													// tags; update then drops any deeper levels.
													elv.setSelectedGroup(group_for_new_gift);
												gift_level = giftData.getInt("level");
												
												int dataLvl =  giftData.getInt("level");
												
												giftData.put("app_level", (dataLvl+1));
												giftData.put("tag", data.getJSONArray("tag"));
												gift_item_for_add[childPositionProv] = finalI;
												gift_item_id_for_add[childPositionProv] = giftData.getJSONArray("gids").getString(0);
												((giftsActivity) getActivity()).addGiftToCategory(giftData);
												
												
												}
												
											}
										} catch (JSONException e) {
		
											e.printStackTrace();
										}
									}
								}
							 });
						

					}
					
					
				} catch (JSONException e) {
		
					e.printStackTrace();
				}
		} else {

			
			// Gifts row for the category, drawn on a light grey background.
			try {
				
				((HorizontalScrollView) viewToUse.findViewById(R.id.frmGiftItemScroll)).setBackgroundColor(Color.rgb(247, 247, 247));
				container.setBackgroundColor(Color.rgb(247, 247, 247));	
				ArrayList<JSONObject> giftArrData = children.get(groupPosition);
				
				// Sorts the category's list in place. Entries with a numeric priority come first,
				// highest first, then "null" priorities, then entries with no priority, such as
				// the add_level placeholders. For priorities 2, 5 and none the order becomes 5, 2,
				// none, and a priority that fails to parse compares as equal.
				Collections.sort(giftArrData, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						int valA = 0;
						int valB = 0;
						// Two entries without a priority are equal.
						int valRez = b.has("priority") ? 1 : 0;
						try {
							
							if(a.has("priority"))
							{
								if(!b.has("priority"))
								{
									valRez = -1;
								}
								else
								{
									if(a.getString("priority").equals("null"))
									{
										if(b.getString("priority").equals("null")) valRez = 0;
									}
									else
									{ if(b.getString("priority").equals("null"))
									{
										valRez = -1;
									}else
									{
									  valA = Integer.parseInt( a.getString("priority"));;
									  valB = Integer.parseInt(b.getString("priority"));
									  if(valA > valB) valRez = -1; else
										  if(valA >= valB) valRez = 0; else  valRez = 1;
									  
									}}
								}
									
							}

						} catch (Exception e) {
							e.printStackTrace();
							valRez = 0;
						}
						return valRez;
					}
				});
				
				
				
				for (int i = 0; i < giftArrData.size(); i++) {
					
					JSONObject giftData = giftArrData.get(i);
					// The add_level placeholders only make up the count and are not drawn.
					if(!giftData.getString("name").toLowerCase().contains("add_level"))
					{
					
					    View giftItemView = infalInflater.inflate(
								R.layout.gift_item, null);
						container.addView(giftItemView);
						giftItemView.getLayoutParams().width = px(90);
						((TextView) giftItemView.findViewById(R.id.txtGiftLabel)).setText(giftData.getString("name"));
						((TextView) giftItemView.findViewById(R.id.txtGiftLabel)).setTextColor(Color.parseColor("#000000"));
					
						((ImageView) giftItemView.findViewById(R.id.imgGiftIconMask)).setImageResource(R.drawable.gift_mask_gray);
						
						if(giftData.has("img")){
						ImageView image = (ImageView) viewToUse
								.findViewById(R.id.imgGiftIcon);
				
						
						image.setId(i + dataProv + groupPosition);
						imageLoader.DisplayImage(giftData.getString("img"),
								image);}
						else
						{
							
							// The id is changed even without an image, so the next lookup does not
							// return this icon again.
							ImageView image = (ImageView) viewToUse
									.findViewById(R.id.imgGiftIcon);
							
							image.setId(i + dataProv + groupPosition);
							
						}
						// Priority 0 hides the star and 1 to 5 pick the matching star image; any
						// other value keeps the layout's default image. The number is also shown
						// as text.
						if(giftData.has("priority"))
					      {  
					       if(!giftData.getString("priority").equals("null")){
					      int rating = Integer.parseInt(giftData.getString("priority"));
					      ImageView img = (ImageView)giftItemView.findViewById(R.id.starGold);
					      
					       RelativeLayout rl = (RelativeLayout) giftItemView.findViewById(R.id.star);
					       rl.setVisibility(View.VISIBLE);
					      switch (rating) {
					      case 0:
					       rl.setVisibility(View.INVISIBLE);
					       break;
					       case 1:
					       img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.star1));
					       break;
					      case 2:
					       img.setImageDrawable(getResources().getDrawable(R.drawable.star2));
					       break;
					      case 3:
					       img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.star3));
					       break;
					      case 4:
					       img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.star4));
					       break;
					      case 5:
					       img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.star5));
					       break;
					       
					       }
					      
					      TextView tv = (TextView)giftItemView.findViewById(R.id.starText);
					      tv.setText(giftData.getString("priority"));
					      
					       }
					      }
						
						
						giftItemView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!reqC
										.hasConnection(getActivity()
												.getBaseContext())) {
								} else {
									JSONObject data = (JSONObject) getGroup(groupPosition);
									try {
										// User gifts are opened by ugid with "true", system gifts
										// by gid with "false".
										if (giftData.getString("app_gift_type").equals("user")) {
											((giftsActivity) getActivity()).showAddedGiftDescription(giftData.getString("ugid"),data.getString("cid"),"true",new JSONObject());
										}else{
											((giftsActivity) getActivity()).showAddedGiftDescription(giftData.getString("gid"),data.getString("cid"),"false",new JSONObject());
										}
									} catch (JSONException e) {

										e.printStackTrace();
									}
								}
							}
		   });
					
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
		return viewToUse;

	}
	
	/**
	 * Expanding the trailing group starts category creation; getGroupView expands the other
	 * groups, and expanding them triggers nothing extra.
	 */
	@Override
    public void onGroupExpanded(final int groupPosition) {
        
    	if(groupPosition == getGroupCount() - 1)
    	{
    		( (giftsActivity)getActivity() ).createCategory(new JSONObject());
    	}
    }

	

	/**
	 * Always returns true; the log line records each query.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		Log.d("isChildSelectable",groupPosition+"-"+childPosition);
		return true;
	}

	 /**
	  * Does nothing when no view has focus, since there is then no window token to pass.
	  */
	 public void hideSoftKeyboard(Activity activity) {
if(((giftsActivity) getActivity()).getCurrentFocus()!=null)
{
	        InputMethodManager inputMethodManager = 
	            (InputMethodManager)activity.getSystemService(
	                Activity.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(
	            activity.getCurrentFocus().getWindowToken(), 0);
}
	    }
	 
	 /**
	  * Leaves add mode on for the group and clears only the search state, so the level rows show
	  * again.
	  */
	 public void closeSearch() {
		 search_string = "";
		 back_search_string = "";
		 is_search_gift = false;
		 notifyDataSetChanged();
		 elv.setSelectedGroup(group_for_new_gift);
	 }
	 
	
	 /**
	  * Converts dp to whole pixels, rounding to the nearest: 90 dp at density 1.5 gives (int)(135
	  * + 0.5) = 135.
	  */
	 public int px(float dps) {
	        int px = (int) (con.getResources().getDisplayMetrics().density * dps + 0.5f);
	        return px;
	    }
}

}
