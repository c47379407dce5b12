/*
 * Delivery checkout screen. It sets a custom action bar title and, on a button click, checks that
 * six text fields are filled. It then joins the first five fields into one address and posts it to
 * the server's other_shop_checkout endpoint, together with the sixth field as the phone, the "gid"
 * intent extra, and the uid and secret from the shared user data. A response code of "G01" shows a
 * success dialog, and any other code shows the server's "msg" as a toast. When reqC.hasConnection
 * returns false, the click does nothing.
 */
package com.belberen.app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;
import com.belberen.app.helper.userDataSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeDeliviry extends Activity {
    userDataSingleton userDataS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_deliviry);

        // The VersionServer singleton keeps a reference to the screen created last; FreeDeliviry
        // and Presents both overwrite it in onCreate.
        VersionServer.getInstance().activity = this;

        userDataS = userDataSingleton.getInstance();

        // getActionBar returns null when the theme has no action bar, so this setup relies on one
        // being present.
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actbar_title_c, null);

        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.txtActbarTitle);
        mTitleTextView.setText("Оформление доставки");

        // The shared title layout carries a create button that this screen hides; INVISIBLE keeps
        // its space, so the title does not shift.
        mCustomView.findViewById(R.id.btnCreateItem).setVisibility(View.INVISIBLE);

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Returns true only when all six fields hold at least one character, so a field holding only
     * spaces counts as filled.
     */
    private boolean checkAllTV() {
        TextView lbl1 = (TextView) findViewById(R.id.lbl1);
        TextView lbl2 = (TextView) findViewById(R.id.lbl2);
        TextView lbl3 = (TextView) findViewById(R.id.lbl3);
        TextView lbl4 = (TextView) findViewById(R.id.lbl4);
        TextView lbl5 = (TextView) findViewById(R.id.lbl5);
        TextView lbl6 = (TextView) findViewById(R.id.lbl6);

        return lbl1.getText().length() == 0 || lbl2.getText().length() == 0 || lbl3.getText().length() == 0 ||
                lbl4.getText().length() == 0 || lbl5.getText().length() == 0 || lbl6.getText().length() == 0 ? false : true;
    }

    public void btnClick(View v) {
        if(checkAllTV()) {
            TextView lbl1 = (TextView) findViewById(R.id.lbl1);
            TextView lbl2 = (TextView) findViewById(R.id.lbl2);
            TextView lbl3 = (TextView) findViewById(R.id.lbl3);
            TextView lbl4 = (TextView) findViewById(R.id.lbl4);
            TextView lbl5 = (TextView) findViewById(R.id.lbl5);
            TextView lbl6 = (TextView) findViewById(R.id.lbl6);
            if (reqC.hasConnection(this)) {
                final FreeDeliviry deliviry = this;
                final reqC req = new reqC(this);
                JSONObject obj = userDataS.getUserData();
                // With fields "A", "B", "C", "D" and "E", the address is "A, B, C, D, E"; lbl6 is
                // left out here and sent separately as the phone.
                String address = lbl1.getText() + ", " + lbl2.getText() + ", " + lbl3.getText() + ", " +
                                        lbl4.getText() + ", " + lbl5.getText();
                try {
                    // getStringExtra returns null when the extra is absent, and string
                    // concatenation then sends the text "null" as gid.
                    final String gid = getIntent().getStringExtra("gid");
                    // Six positional values are handed to reqC in this order: method, an empty
                    // slot, endpoint URL, form body, uid and secret. A missing uid or secret
                    // throws before execute, so nothing is sent.
                    String params[] = {"POST", "", VersionServer.getInstance().versionServer + "other_shop_checkout",
                            "address=" + Uri.encode(address) + "&phone=" + Uri.encode("" + lbl6.getText()) + "&gid=" + gid,
                            obj.getString("uid"), obj.getString("secret")};
                    req.execute(params);
                    req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                        @Override
                        public void setMyTaskComplete(String response) {
                            Log.d("free deliviry", response);
                            try {
                                JSONObject obj_response = new JSONObject(response);
                                String code = obj_response.getString("code");
                                if(code.equals("G01")) {
                                    // Inside the callback, this is the listener, so the activity
                                    // captured as deliviry serves as the dialog's context.
                                    new AlertDialog.Builder(deliviry)
                                            .setTitle("")
                                            .setMessage("Заказ успешно отправлен!")
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    // A response without "msg" throws here and is only logged by
                                    // the catch below.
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
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Ошибка")
                    .setMessage("Заполните все поля!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
