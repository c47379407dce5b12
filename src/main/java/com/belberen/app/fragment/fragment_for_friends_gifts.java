/*
 * Shows a friend's gift list as an always-expanded ExpandableListView built from a JSON string
 * passed in the fragment arguments. onCreateView parses the arguments and hands the JSON to the
 * inner adapter. The adapter's constructor turns the categories into parallel group and child
 * lists and stores the friend's uid in the fragment's fid field. Each non-empty group draws its
 * items as one child row holding a horizontal strip of gift tiles, and tapping a tile opens a gift
 * description in the hosting friend_giftsActivity. When the "use" flag is set, a leading picture
 * group and a trailing button group are added, and the button sends a reminder request through
 * sendRemember.
 */
package com.belberen.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.friend_giftsActivity;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fragment_for_friends_gifts extends Fragment {

	/**
	 * Parsed argument JSON; it stays null if the "data" string fails to parse, since the exception
	 * is only printed.
	 */
	JSONObject aData = null;
	BaseExpandableListAdapter myAdapter;
	Context con;
	ExpandableListView elv;
	/**
	 * Friend's uid, filled in by the adapter constructor from data.user.uid. Both the reminder
	 * request and the tile click handlers read it, so it holds a value only after the adapter is
	 * built.
	 */
	String fid = "";
	public ImageLoader imageLoader;
	int opened_group_number = -1;
    int gift_level = 1;
    /**
     * Must be assigned by the caller before the remind button or the first group's header is
     * clicked, as both handlers dereference it; onCreateView never sets it.
     */
    public friend_giftsActivity parent;
    /**
     * Read from the "use" argument before the adapter is created. The adapter constructor and both
     * view methods branch on it to add the leading picture group, the trailing remind button and
     * the star ratings.
     */
    public boolean needButtonAndListPic = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// getArguments() must hold a "data" string; a missing "use" boolean reads as false.
		String strData = this.getArguments().getString("data");
		needButtonAndListPic = this.getArguments().getBoolean("use");
		try {
			aData = new JSONObject(strData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One loader is shared by every tile of every child row; the 250 is passed to ImageLoader
		// unchanged.
		imageLoader = new ImageLoader(getActivity().getApplicationContext(), 250);
		View v = inflater.inflate(R.layout.fragment_gifts_list, null);
		elv = ((ExpandableListView) v.findViewById(R.id.giftsList));
		con = getActivity();
		// Created after needButtonAndListPic is read, because the constructor decides the group
		// layout from it.
		myAdapter = new SavedTabsListAdapter(con, aData);
		elv.setAdapter(myAdapter);

		return v;
	}


	/**
	 * Sends a reminder to the friend whose list is shown (fid), signed with the current user's
	 * uid and secret. It does nothing when there is no connection.
	 */
	private void sendRemember() {
		// hasConnection gates the whole request, so a tap while offline gives no feedback.
		if (reqC.hasConnection(getActivity())) {

			final reqC req = new reqC(getActivity());
			// The user record supplies uid and secret as the last two execute arguments. A missing
			// key throws before execute runs, so no request is sent and the exception is only
			// printed.
			JSONObject obj = parent.userDataS.getUserData();
			try {
				// Posts "fr_id=<fid>" to the server base URL with "apns" appended.
				req.execute("POST", "", VersionServer.getInstance().versionServer + "apns",
						"fr_id=" + fid,
						obj.getString("uid"), obj.getString("secret"));
                req.setMyTaskCompleteListener(new
                                                                  reqC.OnTaskComplete() {
                                                                      @Override
                                                                      public void setMyTaskComplete(String
                                                                                                            data) {
                                                                          // The fragment may have been detached while the
                                                                          // request ran; without this check the dialog and
                                                                          // toast below would get a null context.
                                                                          if (getActivity() == null) return;
                                                                          Log.d("wini response", data);

                                                                          try {
                                                                              JSONObject obj_response = new JSONObject(data);
                                                                              // Code "G01" counts as success and shows a
                                                                              // confirmation dialog whose OK button only dismisses
                                                                              // it. Any other code shows the server's "msg" text
                                                                              // in a long toast. A response that is not JSON, or
                                                                              // that lacks "code", is only printed.
                                                                              if (obj_response.getString("code").equals("G01")) {
                                                                                  new AlertDialog.Builder(getActivity())
                                                                                          .setTitle("")
                                                                                          .setMessage("Уведомление успешно отправлено!")
                                                                                          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                                                      @Override
                                                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                                                      }
                                                                                                  }
                                                                                          )
                                                                                          .show();
                                                                              }
                                                                              else {
                                                                                  Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                                                                              }
                                                                          } catch (JSONException e) {
                                                                              e.printStackTrace();
                                                                          }
                                                                      }
                                                                  }
                );
			} catch (JSONException ex) {
                ex.printStackTrace();
            }
		}
	}
	// /////////////////////////////////////// Adapter
	// //////////////////////////////////////////////
	public class SavedTabsListAdapter extends BaseExpandableListAdapter {
		private Context _context;
		/**
		 * groups and children are parallel: children.get(k) holds the tiles for groups.get(k).
		 * getGroupCount counts groups, so when the flag is off children holds one extra trailing
		 * list.
		 */
		private ArrayList<JSONObject> groups = new ArrayList<JSONObject>();
		private ArrayList<ArrayList<JSONObject>> children = new ArrayList<ArrayList<JSONObject>>();

		SavedTabsListAdapter(Context con, JSONObject data) {
			_context = con;
			JSONObject ob;
		
			try {
				// Sets the outer fragment's fid as a side effect. A JSONException here or later
				// leaves groups and children holding only what was added before the failure.
				fid = data.getJSONObject("user").getString("uid");
                // "list_pic" is needed only when the flag is set, so its absence is allowed here.
                System.out.println(data.optString("list_pic"));
				JSONArray categories = data.getJSONArray("categories");
                // With the flag, group 0 is a label-only object whose child entries are the
                // list_pic items tagged "pic". This group has no "cid", and the click handler
                // never reads one for pictures.
                if (needButtonAndListPic) {
                    groups.add(new JSONObject().put("label", "Поздравить"));
                    ArrayList<JSONObject> allPic = new ArrayList<JSONObject>();
                    // list_pic is looked up again on each pass; if it is missing, the lookup
                    // throws and the rest of the construction is skipped.
                    for (int j = 0; j < data.getJSONArray("list_pic").length(); j++){
                        ob = data.getJSONArray("list_pic").getJSONObject(j);
                        // The tags added here change the JSON objects inside aData itself, so the
                        // click handler can tell pictures, user gifts and system gifts apart.
                        ob.put("app_gift_type", "pic");
                        allPic.add(ob);
					}
                    children.add(allPic);
                }
                for (int i = 0; i < categories.length(); i++) {

                    Log.i("MyApp", "gifts count - " + categories.getJSONObject(i).getJSONArray("gifts").length());
					JSONArray gifts = categories.getJSONObject(i).getJSONArray(
							"gifts");
					JSONArray user_gifts = categories.getJSONObject(i)
							.getJSONArray("user_gifts");
					ArrayList<JSONObject> allGifts = new ArrayList<JSONObject>();

					// System gifts are added before the category's user gifts; the later sort is
					// stable, so this order survives only among tiles of equal priority.
					for (int j = 0; j < gifts.length(); j++) {
						gifts.getJSONObject(j).put("app_gift_type", "system");
						allGifts.add(gifts.getJSONObject(j));
					}

					for (int j = 0; j < user_gifts.length(); j++) {
						user_gifts.getJSONObject(j).put("app_gift_type", "user");
						allGifts.add(user_gifts.getJSONObject(j));
					}
					// Categories with neither gifts nor user_gifts are dropped, which keeps groups
					// and children aligned; e.g. categories with 3, 0 and 2 gifts give two groups.
					if (allGifts.size() > 0 ) {
						groups.add(categories.getJSONObject(i));
						children.add(allGifts);
					}
				}

                // This empty-label group is always last and is drawn as the remind button by
                // getGroupView.
                if (needButtonAndListPic) {
                    groups.add(new JSONObject().put("label", ""));
                }
                // Empty list paired with the trailing button group when the flag is set; without
                // the flag it has no group and getGroupCount never reaches it.
                ArrayList<JSONObject> allGifts = new ArrayList<JSONObject>();
                children.add(allGifts);
			} catch (JSONException e) {
                e.printStackTrace();
            }
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 1 for any non-empty group, because getChildView draws all of a group's tiles
			// in one horizontal row; e.g. 7 gifts give one child, so only child position 0 is ever
			// requested.
			return children.get(groupPosition).size() == 0 ? 0 : 1;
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
			// Ids are positions, which stay stable only while the lists are not changed after
			// construction.
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parentView) {

            View viewToUse = null;

			final LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The last group is the button only when the flag is set; without the flag, the last
            // group is an ordinary category.
            if (!(needButtonAndListPic && groupPosition == groups.size() - 1)) {
                // если это не кнопка "Напомнить"

                if (getChildrenCount(groupPosition) == 0)
                    viewToUse = infalInflater.inflate(
                            R.layout.gift_category_item_2, null);
                else
                    viewToUse = infalInflater.inflate(R.layout.gift_category_item,
                            null);

                // With the flag, the first header's inner frame gets the bar background and calls
                // parent.showPresentsWithItem when tapped.
                if (needButtonAndListPic && groupPosition == 0) {
                    RelativeLayout rl = (RelativeLayout) viewToUse.findViewById(R.id.inFrm);
                    rl.setBackground(getResources().getDrawable(R.drawable.layout_shape_bottom_bar));
                    rl.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        parent.showPresentsWithItem();
                        }
                    });
                }

                // Expanding on every header bind keeps all groups open, and removing the indicator
                // hides the expand arrow. convertView is ignored, so a fresh layout is inflated
                // for each header.
                ExpandableListView mExpandableListView = (ExpandableListView) parentView;
                mExpandableListView.expandGroup(groupPosition);
                mExpandableListView.setGroupIndicator(null);

                String categoryName = "";

                // A group without "label" leaves the header text empty; the exception is only
                // printed.
                try {
                    categoryName = ((JSONObject) getGroup(groupPosition))
                            .getString("label");
                    Log.i("MyApp", "Elements - "+((JSONObject) getGroup(groupPosition)).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TextView tv = ((TextView) viewToUse
                        .findViewById(R.id.txtGiftCategoryName));
                tv.setText(categoryName);

                ImageView plusImage = ((ImageView) viewToUse
                        .findViewById(R.id.btnAddGiftToCategory));

                ImageView deleteBtn = ((ImageView) viewToUse
                        .findViewById(R.id.btnDellCategory));

                // Add and delete icons are always hidden in this view of a friend's list.
                plusImage.setVisibility(View.INVISIBLE);
                deleteBtn.setVisibility(View.INVISIBLE);
                JSONObject groupData = (JSONObject) getGroup(groupPosition);
                Boolean isSystemCategory = false;
                try {
                    if (groupData.has("system")) {
                        isSystemCategory = groupData.getBoolean("system");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {

                // The button header has no category text; its click calls sendRemember.
                viewToUse = infalInflater.inflate(R.layout.button_remember,
                        null);
                final FrameLayout rememberButton = (FrameLayout) viewToUse.findViewById(R.id.buttonSend);
                rememberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendRemember();
                    }
                });

            }

			return viewToUse;
		}

		/**
		 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation; e.g. 90 dp
		 * at density 1.5 gives 135.5, cast to 135.
		 */
		public int px(float dips) {
			return (int) (dips
					* con.getResources().getDisplayMetrics().density + 0.5f);
		}

		@SuppressLint("ResourceAsColor")
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parentView) {

			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call; convertView is not reused.
			final View viewToUse = infalInflater.inflate(R.layout.gift_list_item,
					null);

			final LinearLayout container = (LinearLayout) viewToUse
					.findViewById(R.id.frmListData);

			container.setBackgroundColor(Color.rgb(247, 247, 247));

			try {

				HorizontalScrollView scrollview = ((HorizontalScrollView) viewToUse
						.findViewById(R.id.frmGiftItemScroll));

				scrollview.setBackgroundColor(Color.parseColor("#f7f7f7"));

				// The sort below runs in place on the adapter's own list, so the stored order
				// changes the first time the row is drawn.
				final ArrayList<JSONObject> giftArrData = children
						.get(groupPosition);

				// Higher priority first; entries without a priority go last
				Collections.sort(giftArrData, new Comparator<JSONObject>() {

                    @Override
                    public int compare(JSONObject arg0, JSONObject arg1) {

                        // Two entries without a priority are equal.
                        int result = arg1.has("priority") ? 1 : 0;

                        // Order: numeric priorities descending, then the literal string "null",
                        // then entries without the key. E.g. priorities 2, "null", 5 and a missing
                        // one sort as 5, 2, "null", missing.
                        try {
                            if (arg0.has("priority")) {
                                if (!arg1.has("priority"))
                                    return -1;
                                if (arg0.getString("priority").equals("null"))
                                    return arg1.getString("priority").equals("null") ? 0 : 1;
                                if (arg1.getString("priority").equals("null"))
                                    return -1;
                                // A non-numeric priority throws NumberFormatException, which the
                                // catch below turns into "equal".
                                int p1 = Integer.parseInt(arg0.getString("priority"));
                                int p2 = Integer.parseInt(arg1.getString("priority"));
                                if (p1 > p2)
                                    return -1;
                                if (p1 < p2)
                                    return 1;
                                else
                                    return 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure makes the two entries compare as equal, so the sort
                            // carries on instead of stopping.
                            result = 0;
                        }
                        return result;

                    }
                });

                int len = giftArrData.size();


                for (int i = 0; i < len; i++) {

                    final JSONObject giftData = giftArrData.get(i);

                    // Entries without "name" produce no tile.
                    if (giftData.has("name")) {

                        // Names containing "add_level", in any letter case, are skipped.
                        if (giftData.getString("name").toLowerCase()
                                .contains("add_level"))
                            continue;

                        final View myLayout = infalInflater.inflate(
                                R.layout.gift_item, null);

                        container.addView(myLayout);
                        // The width is set after addView because a view inflated with a null root
                        // has no layout params until it gets a parent; each tile is 90 dp wide.
                        myLayout.getLayoutParams().width = px(90.0f);

                        TextView tw = (TextView) myLayout
                                .findViewById(R.id.txtGiftLabel);

                        tw.setText(giftData.getString("name"));
                        tw
                                .setTextColor(Color
                                        .parseColor("#000000"));
                        ImageView mask = (ImageView) myLayout
                                .findViewById(R.id.imgGiftIconMask);
                        mask.setImageResource(R.drawable.gift_mask_gray);

                        // Image source is chosen in order: "img", else "pic_small", else no image
                        // at all.
                        if (giftData.has("img")) {

                            ImageView image = (ImageView) viewToUse
                                    .findViewById(R.id.imgGiftIcon);
                            image.setId(i + childPosition + groupPosition);
                            imageLoader.DisplayImage(
                                    giftData.getString("img"), image);

                        } else if (giftData.has("pic_small")) {

                            ImageView image = (ImageView) viewToUse
                                    .findViewById(R.id.imgGiftIcon);
                            image.setId(i + childPosition + groupPosition);
                            imageLoader.DisplayImage(
                                    giftData.getString("pic_small"), image);

                            // For entries drawn from pic_small, the tile label shows u_name
                            // instead of name.
                            TextView signature = (TextView) myLayout
                                    .findViewById(R.id.txtGiftLabel);

                            signature.setText(giftData.getString("u_name"));

                        } else {

                            ImageView image = (ImageView) viewToUse
                                    .findViewById(R.id.imgGiftIcon);
                            image.setId(i + childPosition + groupPosition);

                        }

                        // Stars appear only with the flag, and only when priority is an optional
                        // minus sign followed by digits; a "null" or missing priority leaves the
                        // layout's default star state.
                        if (needButtonAndListPic) {

                            if (giftData.has("priority") && giftData.getString("priority").matches("-?\\d+")) {
                                final int rating = Integer.parseInt(giftData.getString("priority"));
                                ImageView img = (ImageView) myLayout.findViewById(R.id.starGold);
                                RelativeLayout rl = (RelativeLayout) myLayout.findViewById(R.id.star);
                                rl.setVisibility(View.VISIBLE);
                                // 0 hides the star block and 1 to 5 pick the matching drawable.
                                // Any other integer keeps the block visible with the layout's
                                // default image, and the text shows the raw priority in every
                                // case.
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
                                TextView tv = (TextView) myLayout.findViewById(R.id.starText);
                                tv.setText(giftData.getString("priority"));
                            }
                        }



                        // The listener uses the giftData and groupPosition captured for this tile.
                        myLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Taps while offline are ignored.
                                if (reqC.hasConnection(getActivity().getBaseContext())) {
                                    JSONObject data = (JSONObject) getGroup(groupPosition);

                                    try {
                                        // "pic" tiles do nothing. "user" tiles pass ugid with
                                        // "true", and all other tiles pass gid with "false", each
                                        // with the group's cid and fid. The cast requires the host
                                        // activity to be a friend_giftsActivity.
                                        if (giftData.getString("app_gift_type").equals("pic")) {
                                        } else if (giftData.getString("app_gift_type").equals("user")) {

                                            ((friend_giftsActivity) getActivity()).showAddedGiftDescription(
                                                    giftData.getString("ugid"),
                                                    data.getString("cid"), "true",
                                                    fid);

                                        } else {

                                            ((friend_giftsActivity) getActivity()).showAddedGiftDescription(
                                                    giftData.getString("gid"),
                                                    data.getString("cid"), "false",
                                                    fid);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }
                            }
                        });
                    }

                }


			} catch (JSONException ex) {
                ex.printStackTrace();
            }

			return viewToUse;
		}

		/**
		 * Needs no handling, since getGroupView expands every group itself.
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		/**
		 * Every child row reports itself selectable; the tile listeners handle the actual clicks.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			Log.d("isChildSelectable", groupPosition + "-" + childPosition);
			return true;
		}

	}

}
