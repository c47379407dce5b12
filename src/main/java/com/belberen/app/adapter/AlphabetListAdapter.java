/*
 * Feeds a ListView with a flat list of rows in which section headers and contact entries are
 * mixed, each contact held as a JSON object with name, phone_number array and base64 img fields.
 * getView binds each row to one of two layouts. Tapping a contact opens a dialog listing its phone
 * numbers, and picking one sends that number and the contact's name to the server as a friend
 * request. The chosen contact is kept in selected_data between the dialog and the request, and the
 * caller must set viewContext, call init and call setRows before rows are shown or tapped.
 */
package com.belberen.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlphabetListAdapter extends BaseAdapter {
    /**
     * Used to build the dialog and the toasts in addFriends and addFriend, so it must be assigned
     * before a contact row is tapped.
     */
    public Context viewContext;
    /**
     * Filled only by init; addFriend reads the uid and secret from it, so init must run first.
     */
    userDataSingleton userDataS;
    /**
     * Set by addFriends when the dialog opens and cleared after any dialog choice; addFriend sends
     * nothing while it is null.
     */
    JSONObject selected_data  = null;

    /**
     * Common base so headers and contacts can share one list; getItemViewType tells them apart
     * with instanceof.
     */
    public static abstract class Row {}

    public static final class Section extends Row {
        public final String text;

        public Section(String text) {
            this.text = text;
        }
    }

    public static final class Item extends Row {
        public final JSONObject friend;

        public Item(JSONObject friend) {
            this.friend = friend;
        }
    }

    /**
     * Holds the caller's list reference in display order, headers included.
     */
    private List<Row> rows;

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public int getCount() {
        // Starts null, so setRows must run before the list asks for the count.
        return rows.size();
    }

    @Override
    public Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names a place in the list, not a particular contact.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the ListView hand back a convertView only from a row of the same type,
        // which is why getView reuses it without checking its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Sections are type 1 and contacts type 0; getView branches on this value.
        return (getItem(position) instanceof Section ? 1 : 0);
    }

    public void init(){
        userDataS = userDataSingleton.getInstance();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (getItemViewType(position) == 0) { // Item
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = (LinearLayout) inflater.inflate(
                            R.layout.friend_item, parent, false);
            }
            final Item item = (Item) getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.txtCName);
            TextView textPhone = (TextView) view.findViewById(R.id.txtCBdate);
            try {
                textView.setText(item.friend.getString("name"));
                // Cleared first so a recycled view does not keep the previous contact's number
                // when this one has none.
                textPhone.setText("");
                // One number shows as is, several show the first followed by ", ...", and an empty
                // array leaves the line blank.
                int phonesC = item.friend.getJSONArray("phone_number").length();
                if(phonesC > 1){
                    textPhone.setText(item.friend.getJSONArray("phone_number").getString(0) + ", ...");
                } else if(phonesC > 0){
                    textPhone.setText(item.friend.getJSONArray("phone_number").getString(0));
                }
                // An empty img string falls back to the default picture; otherwise the base64 text
                // is decoded to a bitmap.
                if (!item.friend.getString("img").equals("")) {
                    Bitmap img = decodeBase64(item.friend.getString("img"));
                    ImageView imgView = (ImageView) view.findViewById(R.id.imgPhoto);
                    imgView.setImageBitmap(img);
                } else {
                    ImageView imgView = (ImageView) view.findViewById(R.id.imgPhoto);
                    imgView.setImageResource(R.drawable.user_photo_def_green);
                }
            } catch (JSONException e) {
                // A missing or mistyped key stops binding at that point, so later fields keep
                // whatever the recycled view showed.
                e.printStackTrace();
            }
            ImageView img = (ImageView) view.findViewById(R.id.imgCVolo);
            // The small badge icon is never shown in this list.
            img.setVisibility(View.INVISIBLE);
            // A new listener per bind captures this row's item, so a recycled view acts on the
            // contact it now shows.
            View.OnClickListener itemClicked = new View.OnClickListener() {
                public void onClick(View v) {
                    addFriends(item.friend);
                }
            };
            view.setOnClickListener(itemClicked);
        } else { // Section
            if (view == null){
                final LayoutInflater inflater = (LayoutInflater) parent.getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) inflater.inflate(
                        R.layout.row_section, parent, false);
            }
            Section section = (Section) getItem(position);
            final TextView textView = (TextView) view.findViewById(R.id.textView1);
            textView.setText(section.text);
        }
        return view;
    }

    /**
     * Builds one dialog entry per phone number plus a final dismiss-only entry; for example, two
     * numbers give three options, with the dismiss entry at index 2.
     */
    public void addFriends(JSONObject f_data) {
        try {
        selected_data = f_data;
        int phonesC = f_data.getJSONArray("phone_number").length();
        final CharSequence[] options = new CharSequence[phonesC + 1];
        for(int i = 0; i < phonesC; i++){
            options[i] = f_data.getJSONArray("phone_number").getString(i);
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
                    // Spaces and dashes are stripped before sending; for example, "12 34-56"
                    // becomes "123456".
                    String phone = options[item].toString().replaceAll(" ", "").replaceAll("-", "");
                    Log.d("wini", phone);
                    addFriend(phone);
                }
                // Cleared after either choice; addFriend has already run by this line, so it still
                // saw the contact.
                selected_data = null;
            }
        });
        builder.show();
        } catch (JSONException e) {
        // A contact without a phone_number array shows no dialog.
        e.printStackTrace();
        }
    }




    public void addFriend(String phoneNumber) {
        // Without a connection or a selected contact, nothing is sent and nothing is shown.
        if (reqC.hasConnection(viewContext) && selected_data != null) {
            reqC req = new reqC(viewContext);
            JSONObject obj = userDataS.getUserData();

            try {
                // The body holds one friend entry built from the chosen number as sid and the
                // selected contact's name, wrapped in a JSON array.
                JSONArray friends = new JSONArray();
                JSONObject friend = new JSONObject();
                friend.put("sid", phoneNumber);
                friend.put("name", selected_data.getString("name"));
                friends.put(friend);
                // Goes through reqC with the PATCH method, the friends path under the server base
                // URL, the form body, and the stored uid and secret.
                req.execute("PATCH", "",
                        VersionServer.getInstance().versionServer + "user/friends?lang=ru", "type=phone&friends!arr=" + friends.toString(), obj.getString("uid"), obj.getString("secret"));
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                    @Override
                    public void setMyTaskComplete(String response) {
                        Log.d("wini response", response);
                        JSONObject obj_response;
                        try {
                            obj_response = new JSONObject(response);
                            // Code G01 shows the request-sent string; any other code shows the
                            // server's own msg text.
                            if (obj_response.getString("code").equals("G01")) {
                                Toast.makeText(viewContext, R.string.txtaddFriendsReq, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(viewContext, obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // An unparseable response or a missing field shows nothing.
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
        // are not an image, which leaves the row's picture empty.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

    }


}
