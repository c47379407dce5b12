/*
 * Shows a friend's profile header together with their gifts. onCreate sets up a custom action bar,
 * parses the "data" extra into aData and wires four bottom-bar buttons, then fillView hands the
 * same JSON to a fragment_for_friends_gifts and fills in name, status, birthday and photo. None of
 * the navigation methods opens a screen itself: each puts a "res" code (and sometimes more extras)
 * into a result Intent, sets RESULT_OK and finishes, so the calling activity decides what comes
 * next. Birthday text comes from getDate and detTimeToBT, which both read "bd" as seconds since
 * the epoch.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.app.R;
import com.belberen.app.adapter.AlphabetListFAdapter;
import com.belberen.app.fragment.fragment_for_friends_gifts;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.userData;
import com.belberen.app.helper.userDataSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class friend_giftsActivity extends MainFragmentActivity {
    ActionBar actionBar;
    /// user data
    public userDataSingleton userDataS;
    public userData user_data;
    public ImageLoader imageLoader;
    /// item data
    JSONObject aData=null;
    // view
    View mCustomView;

    //fragment
    fragment_for_friends_gifts gift_fragment=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores this activity in the VersionServer singleton, replacing whatever activity was
        // stored there before.
        VersionServer.getInstance().activity = this;
        actionBar = getActionBar();
        imageLoader = new ImageLoader(getApplicationContext(), 250);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        mCustomView = mInflater.inflate(R.layout.actbar_title_c, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText(R.string.title_fragment_for_friends_gifts);
        TextView mCreateItem = (TextView) mCustomView.findViewById(R.id.btnCreateItem);
        // INVISIBLE rather than GONE, so the hidden button still takes its space and the title
        // keeps its place in the bar.
        mCreateItem.setVisibility(View.INVISIBLE);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        setContentView(R.layout.fragment_friend_gifts);
        userDataS=userDataSingleton.getInstance();
        user_data=new userData();

        // If the extra is not valid JSON, the exception is only logged and aData stays null.
        try {
            aData = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // friends
        LinearLayout tv_friends=(LinearLayout) findViewById(R.id.txtBBFriendsF);
        tv_friends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showFriends(view);
            }
        });

        LinearLayout tv_profile=(LinearLayout) findViewById(R.id.txtBBProfileF);
        tv_profile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showProfile(view);
            }
        });

        LinearLayout tv_settings=(LinearLayout) findViewById(R.id.txtBBSettingsF);
        tv_settings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSettings(view);
            }
        });

        LinearLayout tv_presents=(LinearLayout) findViewById(R.id.txtBBPresentsF);
        tv_presents.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPresents(view);
            }
        });

        // Runs last because fillView looks up views that exist only after setContentView.
        fillView();
    }
    /**
     * Sends the whole friend JSON to a new gifts fragment, then fills the header views from its
     * "user" object.
     */
    public void fillView()
    {
        Bundle b=new Bundle();
        b.putString("data",aData.toString());
        b.putBoolean("use", true);
        gift_fragment=new fragment_for_friends_gifts();
        gift_fragment.setArguments(b);

        // replace, not add: a recreated activity brings back the fragment it had
        getSupportFragmentManager().beginTransaction().replace(R.id.giftsViewF, gift_fragment).commit();
        // commit() only schedules the transaction on the main thread, so parent is already set by
        // the time the fragment's lifecycle callbacks run.
        gift_fragment.parent = this;
        if(aData!=null) {
        try {
            JSONObject userJson=aData.getJSONObject("user");
            // Android's org.json getString returns the text "null" for a JSON null, so this check
            // tells a real surname from an empty one. A missing "surname" key throws instead, and
            // the catch below leaves the rest of the header unfilled.
            if(!"null".equals(userJson.getString("surname"))){
                TextView titleT = (TextView) findViewById(R.id.txtGNameF);
                titleT.setText(userJson.getString("name")+" "+userJson.getString("surname"));
            }
            else{
                TextView titleT = (TextView) findViewById(R.id.txtGNameF);
                titleT.setText(userJson.getString("name"));
            }

            if(!"null".equals(userJson.getString("status"))) {
                TextView statusT = ((TextView) findViewById(R.id.txtGStatusF));
                statusT.setText(userJson.getString("status"));
            }
            else{
                TextView statusT = ((TextView) findViewById(R.id.txtGStatusF));
                // The status is set to a single space rather than to nothing.
                statusT.setText(" ");
            }

            String timestampBD="";
            // Without "bd", or with a JSON null there, both date lines stay empty.
            if(userJson.has("bd") && !"null".equals(userJson.getString("bd")))
                timestampBD = getDate(userJson.getString("bd"));

            TextView txt_date=((TextView) findViewById(R.id.txtGBDDataF));

            txt_date.setText(timestampBD);

            TextView txt_did=((TextView) findViewById(R.id.txtGBDDDataF));
            // The countdown view is only written when a birthday date was formatted; otherwise it
            // keeps its layout text.
            if(!timestampBD.equals(""))
                txt_did.setText(detTimeToBT(userJson.getString("bd")));

            ImageView ib = (ImageView) findViewById(R.id.imgProfilePictF);
            // The default picture goes in first, so it stays when there is no "img" and is what
            // shows while the loader works.
            ib.setImageResource(R.drawable.user_photo_def_green);
            if(userJson.has("img") && !userJson.getString("img").equals("")) {
                imageLoader.DisplayImage(userJson.getString("img"), ib);
            }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats epoch seconds as day, full month name and year in the resources' locale; the
     * trailing literal text is copied as is.
     */
    private String getDate(String timeBD){
        long time = Long.parseLong(timeBD)*1000;
        // The configuration is copied so that reading its locale cannot change the context's own
        // configuration.
        Configuration conf = new Configuration(getBaseContext().getResources().getConfiguration());
        SimpleDateFormat myFormat = new SimpleDateFormat("d MMMMMMMMM yyyy г.", conf.locale );
        String date = myFormat.format(new Date(time));


        return date;
    }

    // days left until the birthday, or the greeting text when it is today
    private String detTimeToBT(String timeBD){
        long timeC=0;
        // "bd" holds seconds since the epoch, so it is scaled to milliseconds. fillView calls this
        // only when "bd" is there and not a JSON null.
        long time = Long.parseLong(timeBD) * 1000 ;
        String country = java.util.Locale.getDefault().getCountry();
        String lang = java.util.Locale.getDefault().getLanguage();
        java.util.Locale locale2 = new java.util.Locale(lang, country);
        Calendar calendar = Calendar.getInstance(locale2);
        calendar.setTimeInMillis(System.currentTimeMillis());
        timeC= calendar.getTimeInMillis();
        // "DDD" gives the day of the year as a zero-padded number, which is parsed back to an int
        // below.
        String myFormat = "DDD";

        SimpleDateFormat ft =new SimpleDateFormat (myFormat,locale2);

        Date netDate = (new Date(timeC));
        // The birthday is taken in the current year, so both days of the year count in the same
        // year.
        Calendar bd = Calendar.getInstance(locale2);
        bd.setTimeInMillis(time);
        // With a lenient Calendar, a 29 February birthday moved into a non-leap year rolls over to
        // 1 March.
        bd.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        Date netDateBD = bd.getTime();
        String date = ft.format(netDate);
        String dateBD = ft.format(netDateBD);

        // Both values are days of the year (1 to 366) from the "DDD" pattern. A negative gap means
        // the birthday has already passed this year, so the current year's day count is added. For
        // example, birthday on day 10 and today on day 300 of a 365-day year: -290 + 365 = 75.
        long diff= Integer.parseInt(dateBD)-Integer.parseInt(date);
        int maxDays=0;
        if(diff<0) {
            // The next birthday falls next year: the rest of this year, then its day of next year.
            bd.add(Calendar.YEAR, 1);
            maxDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            diff = maxDays + bd.get(Calendar.DAY_OF_YEAR) - Integer.parseInt(date);
            date=String.valueOf(diff);
        }
        else
        {
            if(diff==0)
            {
                // A zero gap means the birthday is today, so the greeting string replaces the
                // number.
                date=getResources().getString(R.string.txtHappyBD);
            }
            else {
                date=String.valueOf(diff);
            }
        }
        return date;
    }

    /**
     * Each show method returns its own "res" code to the caller. "show_presents" is shared with
     * showPresentsWithItem, which may also carry an item.
     */
    public void showProfile(View v)
    {
        Intent intent = new Intent();
        intent.putExtra("res", "show_profile");
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showSettings(View v)
    {
        Intent intent = new Intent();
        intent.putExtra("res", "show_settings");
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showPresents(View v)
    {
        Intent intent = new Intent();
        intent.putExtra("res", "show_presents");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Passes on the "item" extra this activity was started with, if any. Without it, the result
     * matches showPresents.
     */
    public void showPresentsWithItem()
    {
        Intent intent = new Intent();
        intent.putExtra("res", "show_presents");
        if(getIntent().getSerializableExtra("item")!=null) {
            AlphabetListFAdapter.Item item = (AlphabetListFAdapter.Item) getIntent().getSerializableExtra("item");

            intent.putExtra("item", item);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /// showFriends
    public void showFriends(View v)
    {
        Intent intent = new Intent();
        intent.putExtra("res", "show_friends");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first event of a held key counts. Back is turned into a "close_f_profile"
        // result, so the caller gets RESULT_OK here too rather than a cancelled result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            intent.putExtra("res", "close_f_profile");
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The switch has only a default branch, so every click finishes with RESULT_OK and an Intent
     * that holds no "res" extra.
     */
    public void actBarMenuItemClicked(View v) throws ExecutionException, InterruptedException, ParseException {
        Intent intent = new Intent();
        switch(v.getId())
        {
            default:
                break;
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the gift, c_id, friend id and is_users values to the caller under the "gift_desc"
     * code, passed through unchanged as strings.
     */
    public void showAddedGiftDescription(String gid,String cid,String is_users,String fid)
    {
        Intent intent = new Intent();
        intent.putExtra("res", "gift_desc");
        intent.putExtra("gift_id", gid);
        intent.putExtra("c_id", cid);
        intent.putExtra("fid", fid);
        intent.putExtra("is_users", is_users);
        setResult(RESULT_OK, intent);
        finish();
    }
}
