/*
 * Drives the friends list: a flat sequence of section headers and friend rows, each friend held as
 * a friend object with name, status, phones, birthday, type and picture. getView fills the friend
 * layout with the name, the status or phones, a picture taken from a URL, a bitmap or the default,
 * and a birthday date with a countdown badge, then wires two buttons and a row tap. What a tap
 * does depends on setup: with parentMain null, the item goes to whichever of fragment and
 * fragment2 is set; otherwise the friend's type chooses between showing details, expanding a
 * toolbar and a toast. addFriends and addFriend send a phone friend request and, on success, open
 * an SMS composer with a share text.
 */
package com.belberen.app.adapter;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.friendsActivity;
import com.belberen.app.fragment.ChangeBonus;
import com.belberen.app.fragment.CreatePresent;
import com.belberen.app.fragment.PopUpPresentFragment;
import com.belberen.app.helper.ExpandAnimation;
import com.belberen.app.helper.ImageLoader;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;
import com.belberen.app.object.friend;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlphabetListFAdapter extends BaseAdapter {
    /**
     * Must be the friendsActivity itself, since the second button and type 1 taps cast it; it is
     * also used for resources, dialogs and toasts.
     */
    public Context viewContext;
    /**
     * Set in init; addFriend reads the uid and secret from it.
     */
    userDataSingleton userDataS;
    /**
     * Set by addFriends and cleared after a dialog choice; addFriend only sends while it is
     * non-null.
     */
    friend selected_data  = null;
    /**
     * When null, the adapter is in pick mode: taps go to fragment and fragment2, and both buttons
     * do nothing.
     */
    public friendsActivity parentMain;
    public ChangeBonus fragment2;
    public CreatePresent fragment;
    /**
     * Created in init from viewContext, so init must run after viewContext is set and before any
     * row with an img_path is bound.
     */
    public ImageLoader imageLoader;

    public static abstract class Row {}

    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    /**
     * The no-argument constructor leaves friend null, and getView dereferences friend, so such an
     * item must not be placed in the list.
     */
    public static final class Item extends Row implements Serializable{
        public final friend friend;
        public Item(friend friend) {
            this.friend = friend;
        }
        public Item(){
            this.friend = null;
        }


    }

    /**
     * Starts null, so setRows must run before the list asks for the count.
     */
    private List<Row> rows;

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Sections are type 1 and friends type 0, so the ListView only hands a section view back
        // to a section row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position) instanceof Section ? 1 : 0);
    }

    public void init(){
        this.imageLoader =  new ImageLoader(viewContext, 250);
        userDataS = userDataSingleton.getInstance();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (getItemViewType(position) == 0) { // Item
            // Friend rows inflate a fresh friend_item every time; convertView is reused only for
            // section rows.
            final LayoutInflater inflater = (LayoutInflater) parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = (LinearLayout) inflater.inflate(
                            R.layout.friend_item, parent, false);
            final Item item = (Item) getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.txtCName);
            TextView textPhone = (TextView) view.findViewById(R.id.txtCBdate);
            TextView daysBirthday = (TextView) view.findViewById(R.id.textViewDaysBirthday);
            RelativeLayout orange = (RelativeLayout) view.findViewById(R.id.orange);

            textView.setText(item.friend.name);
            // Cleared first, then filled with a birthday date below only when db is set.
            textPhone.setText("");
            // A null, empty or single-space status shows a placeholder.
            if(item.friend.status == null || item.friend.status.equals("") || item.friend.status.equals(" ")) {
                TextView txtFStatus = (TextView) view.findViewById(R.id.txtFStatus);
                txtFStatus.setText("...");
            } else {
                TextView txtFStatus = (TextView) view.findViewById(R.id.txtFStatus);
                txtFStatus.setText(item.friend.status);
            }
            // Type 0 friends show the phone icon and their phones string in place of the status;
            // other types show the small app badge.
            if(item.friend.type == 0){
                ImageView img = (ImageView) view.findViewById(R.id.imgCVolo);
                img.setImageResource(R.drawable.phone_50);
                TextView txtFStatus = (TextView) view.findViewById(R.id.txtFStatus);
                txtFStatus.setText(item.friend.phones);
            }else{
                ImageView img = (ImageView) view.findViewById(R.id.imgCVolo);
                img.setImageResource(R.drawable.volo_small);
            }
            // Picture sources are tried in order: img_path through imageLoader, then the in-memory
            // bitmap, then the default drawable.
            if(!item.friend.img_path.equals("")){
                imageLoader.DisplayImage(item.friend.img_path, (ImageView) view.findViewById(R.id.imgPhoto));
            } else {
                if (item.friend.img_bmp != null) {
                    ImageView imgView = (ImageView) view.findViewById(R.id.imgPhoto);
                    imgView.setImageBitmap(item.friend.img_bmp);
                } else {
                    ImageView imgView = (ImageView) view.findViewById(R.id.imgPhoto);
                    imgView.setImageResource(R.drawable.user_photo_def_green);
                }
            }
            // db holds seconds since the epoch, hence the multiplication by 1000; an empty string
            // hides the date badge.
            if(!item.friend.db.equals("")) {
                Configuration config = new Configuration(viewContext.getResources().getConfiguration());
                // Writes the month as a full name in the configuration's locale, followed by a
                // literal suffix.
                SimpleDateFormat formatter_temp = new SimpleDateFormat("d MMMMMMMMM yyyy г.", config.locale);
                String date_temp = formatter_temp.format(new Date(Long.parseLong(item.friend.db) * 1000L));
                textPhone.setText(date_temp);
                daysBirthday.setText(birthdayDates(item.friend.db));
                // Only the first six list positions, headers included, show the countdown badge; a
                // friend at position 6 keeps its date line but shows no badge.
                if(position < 6){
                    daysBirthday.setVisibility(View.VISIBLE);
                    orange.setVisibility(View.VISIBLE);
                }else{
                    orange.setVisibility(View.INVISIBLE);
                    daysBirthday.setVisibility(View.INVISIBLE);
                }
            } else {
                orange.setVisibility(View.INVISIBLE);
                daysBirthday.setVisibility(View.INVISIBLE);
            }
                // The first button passes the item to the activity's openPresent and does nothing
                // in pick mode.
                Button bt = (Button) view.findViewById(R.id.doSomething1);
                Button bt1 = (Button) view.findViewById(R.id.doSomething2);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(parentMain != null) {
                            parentMain.openPresent(item);
                        }
                    }
                });
            // Captured from the bound text view so the popup gets the name as it is shown.
            final String nameFin = textView.getText().toString();
            bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(parentMain != null) {
                            // Adds a PopUpPresentFragment into the fragmentConteiner view,
                            // carrying this friend's phones string and name.
                            FragmentManager fm = ((friendsActivity)viewContext).getFragmentManager();
                            FragmentTransaction fragmentTransaction = fm.beginTransaction();
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            PopUpPresentFragment popUp = new PopUpPresentFragment();
                            popUp.phoneNumber = item.friend.phones;
                            fragmentTransaction.add(R.id.fragmentConteiner, popUp, "");
                            // Setting the field after add still works, because commit only
                            // schedules the transaction and the fragment is not started yet.
                            popUp.name = nameFin;
                            fragmentTransaction.commit();
                        }
                    }
                });

            // A final copy of the row view, so the listener can find this row's toolbar and
            // recolor this row.
            final View goView = view;
            View.OnClickListener itemClicked = new View.OnClickListener() {
                public void onClick(View v) {
                    // If both fragments are set, both get the item.
                    if(parentMain == null){
                        if(fragment != null) {
                            fragment.itemTouch(item);
                        }
                        if(fragment2 != null) {
                            fragment2.itemTouch(item);
                        }
                        } else {
                        // Type 1 opens the friend's details in the activity, type 0 toggles the
                        // row's toolbar, type 2 shows a fixed toast, and any other type does
                        // nothing.
                        if(item.friend.type == 1){
                            ((friendsActivity)viewContext).showFriendData(item.friend);
                        } else
                            if(item.friend.type == 0) {
                                View toollBar = goView.findViewById(R.id.toolbar);
                                ExpandAnimation expandAni = new ExpandAnimation(toollBar, 300);
                                if(expandAni.mIsVisibleAfter == false){
                                    goView.setBackgroundColor(Color.rgb(183, 209, 211));
                                }else {
                                    goView.setBackgroundColor(Color.rgb(255,255,255));
                                }

                                // The tint is chosen from mIsVisibleAfter of the new animation
                                // before it starts, so each tap switches both the toolbar and the
                                // background together.
                                toollBar.startAnimation(expandAni);
                                } else
                            if(item.friend.type == 2) {
                                Toast.makeText(viewContext, "Друг еще не зарегистрировался", Toast.LENGTH_LONG).show();
                            }

                    }
                }
            };

            view.setOnClickListener(itemClicked);
        } else { // Section
            // convertView is reused here; the view-type split ensures it is a section layout.
            if (view == null){
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) inflater.inflate(
                        R.layout.row_section, parent, false);
            }
            final Section section = (Section) getItem(position);
            final TextView textView = (TextView) view.findViewById(R.id.textView1);
            textView.setText(section.text);
        }
        return view;
    }

    /**
     * Looks up a string resource by name in this package; a name with no such resource gives id 0,
     * and getString throws for it.
     */
    private String getStringResourceByName(String aString) {
        String packageName = viewContext.getPackageName();
        int resId = viewContext.getResources().getIdentifier(aString, "string", packageName);
        return viewContext.getString(resId);
    }

    /**
     * Returns the days until the next birthday as a count plus a plural word, or the today string,
     * by comparing day-of-year numbers; for example, today day 100 and birthday day 110 give "10"
     * followed by the plural word.
     */
    private String birthdayDates(String timeBD){
        String strDiff = "";
        long time = Long.parseLong(timeBD)*1000;
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        Locale locale = new Locale(lang, country);
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(System.currentTimeMillis());
        long timeC = cal.getTimeInMillis();
        String myFormat = "DDD";
        SimpleDateFormat formatter = new SimpleDateFormat(myFormat, locale);
        Date netDate = new Date(timeC);
        // The birthday is taken in the current year, so both day numbers count the same year.
        Calendar bd = Calendar.getInstance(locale);
        bd.setTimeInMillis(time);
        bd.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        Date netDateBD = bd.getTime();
        String dateC = formatter.format(netDate);
        String dateBD = formatter.format(netDateBD);
        // A negative difference means this year's birthday has already passed.
        long diffBD = Integer.parseInt(dateBD)-Integer.parseInt(dateC);
        if(diffBD < 0){
            // The next birthday falls next year: the rest of this year (c_days is its length),
            // then the birthday's day of next year.
            bd.add(Calendar.YEAR, 1);
            int c_days = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
            // For example, in a 365-day year with today day 300 and the birthday on day 20, the
            // result is 365 + 20 - 300 = 85.
            diffBD = c_days + bd.get(Calendar.DAY_OF_YEAR) - Integer.parseInt(dateC);
            // The quantity string holds a resource name, which getStringResourceByName resolves to
            // the word that is shown.
            strDiff = String.valueOf(diffBD) + " " + getStringResourceByName(viewContext.getResources().getQuantityString(R.plurals.days, (int)(diffBD)));
            } else {
            if(diffBD == 0){
                strDiff = viewContext.getResources().getString(R.string.today);
            }else{
                strDiff = String.valueOf(diffBD) + " " + getStringResourceByName(viewContext.getResources().getQuantityString(R.plurals.days, (int)diffBD));
            }

        }
        return strDiff;
    }

    /**
     * Splits the phones string on ", " into one entry per number, plus a final dismiss-only entry.
     */
    public void addFriends(friend f_data) {
        selected_data = f_data;
        String[] phones= f_data.phones.split(", ");
        int phonesC = phones.length;
        final CharSequence[] options = new CharSequence[phonesC + 1];
        for(int i = 0; i < phonesC; i++){
            options[i] = phones[i];
        }
        options[phonesC] = "Отмена";
        AlertDialog.Builder builder = new AlertDialog.Builder(viewContext);
        builder.setTitle(R.string.txtaddFriendsTitlePhone);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Отмена")) {
                    dialog.dismiss();
                } else {
                    String phone = options[item].toString().replaceAll(" ", "").replaceAll("-", "");
                    Log.d("wini", phone);
                    addFriend(phone);
                }
                // Cleared after either choice; addFriend has already read it by this line.
                selected_data = null;
            }
        });

        Log.i("MyApp", "options.length - " + options.length);
        for(int i = 0; i < options.length; i++){
            Log.i("MyApp", "item - " +options[i]);
        }
        // A single number gives two options, so it skips the dialog and is sent at once with
        // spaces and dashes stripped; an empty phones string splits into one empty entry and is
        // sent the same way.
        if(options.length > 2) {
            builder.show();
        } else {
            addFriend(options[0].toString().replaceAll(" ", "").replaceAll("-", ""));
            }
        }


    public void addFriend(final String phoneNumber) {
        // Without a connection or a selected friend, nothing is sent and nothing is shown.
        if (reqC.hasConnection(viewContext) && selected_data != null) {
            reqC req = new reqC(viewContext);
            JSONObject obj = userDataS.getUserData();

            try {
                JSONArray friends = new JSONArray();
                JSONObject friend = new JSONObject();
                friend.put("sid", phoneNumber);
                friend.put("name", selected_data.name);
                friends.put(friend);
                // The listener is registered before execute, so it is in place when the request
                // starts.
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                    Log.d("wini response", response);
                    JSONObject obj_response;
                    try {
                    obj_response = new JSONObject(response);
                    // On code G01, shows the request-sent toast and opens an SMS composer to the
                    // same number with the share text as the body; any other code shows the
                    // server's msg text.
                    if (obj_response.getString("code").equals("G01")) {
                        Toast.makeText(viewContext, R.string.txtaddFriendsReq, Toast.LENGTH_LONG).show();
                        Uri uri = Uri.parse("smsto:"+ phoneNumber);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        it.putExtra("sms_body", viewContext.getResources().getString(R.string.share));
                        viewContext.startActivity(it);
                    } else {
                        Toast.makeText(viewContext, obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                    } catch (JSONException e) {
                    e.printStackTrace();
                    }
                    }
                });
                // Sends a PATCH to the friends path under the server base URL with the form body
                // and the stored uid and secret; a missing uid or secret throws before the call,
                // so no request is made.
                req.execute("PATCH", "",
                VersionServer.getInstance().versionServer + "user/friends?lang=ru", "type=phone&friends!arr=" + friends.toString(), obj.getString("uid"), obj.getString("secret"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses at full JPEG quality and returns Base64 text with the DEFAULT flags, which wrap
     * lines; the result is also logged.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
        Log.e("LOOK", imageEncoded);
        return imageEncoded;
    }

    public static Bitmap decodeBase64(String input) {
        // Base64.decode throws on malformed text, and decodeByteArray returns null when the bytes
        // are not an image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

    }



}
