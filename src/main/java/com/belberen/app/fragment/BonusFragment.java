/*
 * Drives the bonus screen inside SettingsActivity. On start it loads the bonus description and
 * wires five rows: four open child fragments in container2, and one expands the description in
 * place. On resume it sets the action bar title and fetches the point balance. Each request goes
 * through reqC with the uid and secret from the activity's user data. A reply counts as success
 * only when its code is G01; otherwise its msg is toasted. isClose blocks taps while a child is
 * open, and each child keeps this fragment as parent. returnView reruns onResume, which clears the
 * flag and refreshes the balance.
 */
package com.belberen.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.SettingsActivity;
import com.belberen.app.helper.MyTagHandler;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusFragment extends Fragment {
    /**
     * Becomes true when a child screen is opened, making every row tap a no-op until onResume sets
     * it back to false.
     */
    public boolean isClose = false;
    /**
     * Whether the description under the free-bonus row is expanded; it starts false, matching
     * onStart hiding that text.
     */
    boolean is_showBonus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bonus, container, false);
        return rootView;
    }

    /**
     * Fetches the bonus description in Russian and renders its HTML into txtBonusData2; with no
     * connection it returns without trying again.
     */
    public void getBonusInfo() {
        if (!reqC.hasConnection(getActivity()))
            return;
        reqC req = new reqC(getActivity());
        // The cast requires the host activity to be SettingsActivity; its user data supplies the
        // uid and secret sent with the request.
        JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
        try {
            // Every request in this class passes the same six-slot array to reqC: method, an empty
            // second entry, full URL, form body, uid and secret.
            req.execute(new String[]{"GET", "",
                    VersionServer.getInstance().versionServer + "bonus_info?lang=ru",
                    "", obj.getString("uid"), obj.getString("secret")});
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    // The reply can arrive after the fragment has left its activity; getActivity
                    // is then null and the result is dropped.
                    if (getActivity() == null) return;
                    Log.d("wini response", response);
                    try {
                        JSONObject obj_response = new JSONObject(response);
                        // Any other code shows the server's msg, and a missing key throws
                        // JSONException, which is logged and leaves the screen unchanged.
                        if (obj_response.getString("code").equals("G01")) {
                            String body = obj_response.getString("text");
                            // MyTagHandler receives any tags that Html.fromHtml does not handle
                            // itself.
                            Spanned spannedText = Html.fromHtml(body, null, new MyTagHandler());
                            // The view is looked up through the activity, so this only works while
                            // the fragment's layout is attached.
                            TextView txtBonusData = (TextView) getActivity().findViewById(R.id.txtBonusData2);
                            txtBonusData.setText(spannedText);
                        } else {
                            Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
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
     * Posts all=1 to add_points and, on G01, confirms with a dialog; otherwise the server message
     * is toasted.
     */
    public void addBonus(){
        if (!reqC.hasConnection(getActivity()))
            return;
        reqC req = new reqC(getActivity());
        JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
        try {
            req.execute(new String[]{"POST", "",
                    VersionServer.getInstance().versionServer + "add_points",
                    "all=1",obj.getString("uid"), obj.getString("secret")});
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    if (getActivity() == null) return;
                    Log.d("wini response", response);
                    try {
                        JSONObject obj_response = new JSONObject(response);
                        if (obj_response.getString("code").equals("G01")) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("")
                                    .setMessage("Бонусы успешно добавлены!")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // Empty handler: the dialog closes on the button press and
                                        // nothing else happens.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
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
     * Runs on every resume and again through returnView when a child screen comes back, which is
     * how taps are re-enabled and the balance refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()==null)
            return;
        TextView tv = (TextView) getActivity().findViewById(R.id.txtActbarTitle);
        tv.setText("Бонусы");
        ((SettingsActivity) getActivity()).findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        // Re-enables the rows after a child screen has set the flag.
        isClose = false;
        getBonusCount();
    }
    /**
     * Fetches the point balance and writes the same count_balls value into both bonusText1 and
     * bonusText2.
     */
    public void getBonusCount() {
        if (!reqC.hasConnection(getActivity()))
            return;
        reqC req = new reqC(getActivity());
        JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
        try {
            req.execute(new String[]{"GET", "",
                    VersionServer.getInstance().versionServer + "get_count_points",
                    "", obj.getString("uid"), obj.getString("secret")});
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    if (getActivity() == null) return;
                    Log.d("wini response", response);
                    try {
                        JSONObject obj_response = new JSONObject(response);
                        if (obj_response.getString("code").equals("G01")) {
                            TextView tv = (TextView) getActivity().findViewById(R.id.bonusText2);
                            tv.setText(obj_response.getString("count_balls"));
                            tv = (TextView) getActivity().findViewById(R.id.bonusText1);
                            tv.setText(obj_response.getString("count_balls"));
                        } else {
                            Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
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
     * Hides the description, starts loading it, and attaches the five row listeners; the loaded
     * text stays hidden until the free-bonus row is tapped.
     */
    @Override
    public void onStart() {
        super.onStart();
        TextView txtBonusData = (TextView) getActivity().findViewById(R.id.txtBonusData2);
        txtBonusData.setVisibility(View.GONE);
        getBonusInfo();
        // Inside the anonymous listeners this refers to the listener, so the fragment is captured
        // here to hand to each child as its parent.
        final BonusFragment fragment = this;
        RelativeLayout rl1 = (RelativeLayout) getActivity().findViewById(R.id.statistic);
        RelativeLayout rl2 = (RelativeLayout) getActivity().findViewById(R.id.freeBonus);
        RelativeLayout rl3 = (RelativeLayout) getActivity().findViewById(R.id.workBonus);
        RelativeLayout rl4 = (RelativeLayout) getActivity().findViewById(R.id.buyBonus);
        RelativeLayout rl5 = (RelativeLayout) getActivity().findViewById(R.id.changeBonus);
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before changeScene so a second quick tap cannot open a second
                // copy of the child.
                if (!isClose) {
                    isClose = true;
                    StatisticBonus fb = new StatisticBonus();
                    fb.parent = fragment;
                    ((SettingsActivity) getActivity()).changeScene(fb, R.id.container2);
                }
            }
        });
        // This row toggles the description in place instead of opening a screen, so it leaves
        // isClose unchanged; the arrow icon turns to 90 degrees when open and back to 0 when
        // closed.
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    if(!is_showBonus){
                        TextView txtBonusData =
                                (TextView) getActivity().findViewById(R.id.txtBonusData2);
                        txtBonusData.setVisibility(View.VISIBLE);
                        ImageView iv = (ImageView) getActivity().findViewById(R.id.imageViewBonus2);
                        iv.setRotation(90);
                        is_showBonus = true;
                    }else{
                        TextView txtBonusData =
                                (TextView) getActivity().findViewById(R.id.txtBonusData2);
                        txtBonusData.setVisibility(View.GONE);
                        ImageView iv = (ImageView) getActivity().findViewById(R.id.imageViewBonus2);
                        iv.setRotation(0);
                        is_showBonus = false;
                    }
                }
            }
        });
        // Same pattern as the statistics row, opening FreeBonus in container2.
        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    isClose = true;
                    FreeBonus fb = new FreeBonus();
                    fb.parent = fragment;
                    ((SettingsActivity) getActivity()).changeScene(fb, R.id.container2);
                }
            }
        });
        // Opens BuyBonus, which keeps this fragment as parent.
        rl4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    isClose = true;
                    BuyBonus bb = new BuyBonus();
                    bb.parent = fragment;
                    ((SettingsActivity) getActivity()).changeScene(bb, R.id.container2);
                }
            }
        });
        // Opens ChangeBonus the same way.
        rl5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    isClose = true;
                    ChangeBonus ch = new ChangeBonus();
                    ch.parent = fragment;
                    ((SettingsActivity) getActivity()).changeScene(ch, R.id.container2);
                }
            }
        });
    }

    /**
     * Refreshes the screen by rerunning onResume: title, back button, isClose reset and balance
     * request.
     */
    public void returnView() {
        onResume();
    }

    /**
     * Hands control back to the host activity's returnView before the fragment's own teardown;
     * like the other casts, this expects a SettingsActivity host.
     */
    @Override
    public void onDestroy() {
        ((SettingsActivity) getActivity()).returnView();
        super.onDestroy();
    }
}
