package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.adapter.PresentAdapter;
import com.belberen.app.fragment.CreatePresent;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.object.PresentObjectItem;
import com.belberen.app.object.friend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presents extends MainActivity {
    ActionBar actionBar;
    View mCustomView;

    /**
     * Rebuilt on each successful response; the click listener looks up the clicked row in
     * adapter.data by position.
     */
    public PresentAdapter adapter;
    public ListView list;

    public AlphabetListFAdapter.Item item;

    public String p_id;
    /**
     * Set once CreatePresent has been added; while it is true, row clicks and the presentsView,
     * presentMe and presentI buttons do nothing.
     */
    public boolean disableTouch = false;
    /**
     * Set by the three mode buttons before their request; it decides the response array, the click
     * behaviour and the type stored on each row item.
     */
    public Type type = Type.Show;

    public userDataSingleton userDataS;

    /**
     * 1 is the top picture list. A Show click at level 1 loads that entry's children, and their
     * list raises it to 2 when it arrives. A click at level 2 opens CreatePresent.
     */
    public int level = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VersionServer.getInstance().activity = this;
        actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        mCustomView = mInflater.inflate(R.layout.actbar_title_c, null);

        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText("Поздравления");

        mCustomView.findViewById(R.id.btnCreateItem).setVisibility(View.INVISIBLE);

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.activity_presents);

        userDataS = userDataSingleton.getInstance();
        list = (ListView) findViewById(R.id.list);

        // remember where the row was touched to tell the left item from the right one
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touchPositionX = (int) event.getX();
                // Returning false leaves the event to the ListView, so item clicks still fire
                // after the position is stored.
                return false;
            }
        });

        final Presents presents = this;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (disableTouch) {

                } else {
                    // This local variable shadows the item field, which is why the field is
                    // reached as presents.item below.
                    PresentObjectItem item = adapter.data.get(position);

                    if (type == Type.Show) {
                        if (level == 1) {
                            try {
                                // Picks the left or right half of the row. With a 720 pixel wide
                                // row the split is 360.0, so x = 200 picks data1 and x = 500 picks
                                // data2, which is null on the last row of an odd-length list.
                                if ((view.getWidth()) / 2.0 > touchPositionX) {
                                    // Requests level 2 with the clicked entry's id; a missing "id"
                                    // throws and is only logged by the catch below.
                                    sendRequest(VersionServer.getInstance().versionServer + "list_pic?level=" + (level + 1) + "&p_id=" + item.data1.getString("id"), null);
                                } else {
                                    if (item.data2 != null) {
                                        sendRequest(VersionServer.getInstance().versionServer + "list_pic?level=" + (level + 1) + "&p_id=" + item.data2.getString("id"), null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                JSONObject object;
                                if ((view.getWidth()) / 2.0 > touchPositionX) {
                                    object = item.data1;
                                } else {
                                    if (item.data2 == null) {
                                        return;
                                    } else {
                                        object = item.data2;
                                    }
                                }
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                                CreatePresent createPresent = new CreatePresent();
                                createPresent.presentData = object;

                                if (presents.item != null) {
                                    createPresent.item = presents.item;
                                }
                                // Using add rather than replace keeps the list in place beneath
                                // the fragment, and disableTouch then stops the list from reacting
                                // to clicks.
                                fragmentTransaction.add(R.id.container, createPresent, "");
                                fragmentTransaction.commit();
                                disableTouch = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            JSONObject object;
                            if ((view.getWidth()) / 2.0 > touchPositionX) {
                                object = item.data1;
                            } else {
                                if (item.data2 == null) {
                                    return;
                                } else {
                                    object = item.data2;
                                }
                            }
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                            fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                            CreatePresent createPresent = new CreatePresent();
                            createPresent.presentData = object;

                            friend fr = new friend();
                            AlphabetListFAdapter.Item friendItem = new AlphabetListFAdapter.Item(fr);
                            String name = "";
                            String surname = "";
                            if (type == Type.Me) {
                                if (object.getString("u_name") != null && !object.getString("u_name").equals("null")) {
                                    name = object.getString("u_name");
                                }
                                if (object.getString("u_surname") != null && !object.getString("u_surname").equals("null")) {
                                    surname = object.getString("u_surname");
                                }
                            } else {
                                if (object.getString("name") != null && !object.getString("name").equals("null")) {
                                    name = object.getString("name");
                                }
                                if (object.getString("surname") != null && !object.getString("surname").equals("null")) {
                                    surname = object.getString("surname");
                                }
                            }

                            // For example, "Ann" and "Lee" give "Ann Lee", "Ann" with an empty
                            // surname gives "Ann", and two empty parts leave fr.name untouched.
                            if (!name.equals("") && !surname.equals("")) {
                                fr.name = name + " " + surname;
                            } else {
                                if (surname.equals("") && !name.equals("")) {
                                    fr.name = name;
                                } else {
                                    if (!surname.equals("") && name.equals("")) {
                                        fr.name = surname;
                                    }
                                }
                            }

                            // Both modes read the picture from u_pic.
                            if (object.getString("u_pic") != null && !object.getString("u_pic").equals("null")) {
                                fr.img_path = object.getString("u_pic");
                            }

                            createPresent.item = friendItem;
                            fragmentTransaction.add(R.id.container, createPresent, "");
                            fragmentTransaction.commit();
                            disableTouch = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Initial load of level 1 in Show mode; the null view leaves both tab labels black.
        presentsView(null);

        // Only a non-null extra overwrites the field, so a plain launch leaves item null.
        if (getIntent().getSerializableExtra("item") != null) {
            item = (AlphabetListFAdapter.Item) getIntent().getSerializableExtra("item");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first press is handled, and repeats from holding the key are passed on; back
        // returns the same show_profile result as showProfile.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.putExtra("res", "show_profile");
            setResult(RESULT_OK, intent);
            finish();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);

        return result;
    }

    /**
     * Paints tf1 and tf3 black and then the clicked view green, so v must be a TextView.
     */
    private void resetAllTF(View v) {
        TextView tf1 = (TextView) findViewById(R.id.tf1);
        tf1.setTextColor(Color.BLACK);
        TextView tf3 = (TextView) findViewById(R.id.tf3);
        tf3.setTextColor(Color.BLACK);
        if (v != null) {
            ((TextView) v).setTextColor(Color.GREEN);
        }
    }

    public void presentsView(View v) {
        if (disableTouch) {

        } else {
            // Resets the browse state so the next click is treated as a top-level one.
            p_id = "";
            level = 1;

            type = Type.Show;

            sendRequest(VersionServer.getInstance().versionServer + "list_pic?level=" + level, null);
        }
    }

    public void presentMe(View v) {
        if (disableTouch) {

        } else {
            type = Type.Me;
            // Passing the clicked view highlights it as the active tab.
            sendRequest(VersionServer.getInstance().versionServer + "fr_con_me", v);
        }
    }

    public void presentI(View v) {
        if (disableTouch) {

        } else {
            type = Type.I;
            sendRequest(VersionServer.getInstance().versionServer + "i_con_friends", v);
        }
    }

    /**
     * type is read when the response arrives, while url is the value captured at send time. A Show
     * response from a URL containing &p_id= sets level to 2, and any other Show response sets it
     * to 1.
     */
    private void sendRequest(final String url, View v) {
        resetAllTF(v);

        final reqC req = new reqC(this);
        JSONObject obj = userDataS.getUserData();
        try {
            // A GET with an empty body; the endpoint and any query string come in url.
            String params[] = {"GET", "", url, "", obj.getString("uid"), obj.getString("secret")};
            req.execute(params);
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                public void setMyTaskComplete(String response) {
                    Log.d("wini response 2", response);
                    try {
                        JSONObject obj_response = new JSONObject(response);
                        String code = obj_response.getString("code");
                        if (code.equals("G01")) {
                            if (adapter != null) {
                                adapter = null;
                            }
                            List<PresentObjectItem> maps = new ArrayList<PresentObjectItem>();
                            String array;
                            // Show responses hold their entries under list_pic and the other modes
                            // under list_friends; a missing array throws and is only logged.
                            if (type == Type.Show) {
                                array = "list_pic";
                            } else {
                                array = "list_friends";
                            }
                            JSONArray arr = obj_response.getJSONArray(array);
                            // a list of an entry's children is level 2, the top list level 1
                            if (type == Type.Show) level = url.contains("&p_id=") ? 2 : 1;
                            // two entries per list row
                            for (int i = 0; i < arr.length(); i += 2) {
                                PresentObjectItem item = new PresentObjectItem();
                                item.data1 = arr.getJSONObject(i);
                                if (i + 1 < arr.length()) {
                                    item.data2 = arr.getJSONObject(i + 1);
                                }
                                item.type = type;
                                maps.add(item);
                            }

                            adapter = new PresentAdapter(getApplicationContext(), maps);

                            list.setAdapter(adapter);
                        } else {
                            // Any code other than G01 shows the server's msg and does not touch
                            // the ListView.
                            Toast.makeText(getApplicationContext(),
                                    obj_response.getString("msg"), Toast.LENGTH_LONG).show();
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
     * Written by the touch listener and read by the click listener that follows it for the same
     * tap.
     */
    private int touchPositionX;
    public enum Type {
        I,
        Me,
        Show
    }

    /**
     * Each of the three show handlers ends this screen with RESULT_OK and a "res" extra of
     * show_profile, show_settings or show_friends.
     */
    public void showProfile(View v) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_profile");
        setResult(RESULT_OK, intent);
        finish();
    }
    public void showSettings(View v) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_settings");
        setResult(RESULT_OK, intent);
        finish();
    }
    public void showFriends(View v) {
        Intent intent = new Intent();
        intent.putExtra("res", "show_friends");
        setResult(RESULT_OK, intent);
        finish();
    }

}
