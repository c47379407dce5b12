/*
 * Lets the user choose a number of bonus points with plus and minus buttons and buy them. The
 * amount lives in bonusCount, and updateBonus copies it into bonusTextSend after every change.
 * Pressing send posts the amount to bonus_buy. When the server answers G01, a WebFragment opens on
 * the returned href with this fragment as parent. isClose blocks the buttons while that page is
 * shown, and returnView reruns onResume, which clears it.
 */
package com.belberen.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyBonus extends ThirdLevelSettingsMain {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_buy_bonus, container, false);
        return rootView;
    }
    /**
     * Called after each change so the label always matches bonusCount.
     */
    private void updateBonus(){
        TextView tv = (TextView) getActivity().findViewById(R.id.bonusTextSend);
        tv.setText(Integer.toString(bonusCount));
    }
    /**
     * Runs on every resume and through returnView after the web page closes; bonusCount is not
     * reset here, so the chosen amount survives the round trip.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()==null)
            return;
        getBonusCount();
        updateBonus();
        isClose = false;
        TextView tv = (TextView) getActivity().findViewById(R.id.txtActbarTitle);
        tv.setText("Купить бонусы");
    }
    boolean isClose = false;
    /**
     * Starts at 0 by Java default; the minus button keeps it from going negative, and plus has no
     * upper limit.
     */
    private int bonusCount;
    @Override
    public void onStart() {
        super.onStart();
        ImageView im = (ImageView)getActivity().findViewById(R.id.plus);
        ImageView im2 = (ImageView)getActivity().findViewById(R.id.minus);
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    bonusCount++;
                    updateBonus();
                }
            }
        });
        im2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    // Example: at 0, minus gives -1, which is clamped back to 0 before the label
                    // is updated.
                    bonusCount--;
                    if(bonusCount<0){
                        bonusCount = 0;
                    }
                    updateBonus();
                }
            }
        });

        RelativeLayout fl = (RelativeLayout)getActivity().findViewById(R.id.buttonSend);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClose) {
                    buyBonus();
                }
            }
        });
    }

    private void buyBonus(){
        // Repeats the click listener's check so the method itself also refuses to run while the
        // web page is open.
        if (isClose) return;
        // A zero amount only shows a prompt and sends no request.
        if(bonusCount==0){
            new AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage("Введите количество бонусов!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return;
        }
        if (!reqC.hasConnection(getActivity()))
            return;
        reqC req = new reqC(getActivity());
        JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
        try {
            // The form body carries the chosen amount; for example, a count of 5 sends points=5.
            req.execute(new String[]{"POST", "",
                    VersionServer.getInstance().versionServer + "bonus_buy",
                    "points=" + bonusCount, obj.getString("uid"), obj.getString("secret")});
            // Captures the fragment so it can be given to the web page as parent from inside the
            // listener.
            final BuyBonus bonus = this;
            req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
                @Override
                public void setMyTaskComplete(String response) {
                    if (getActivity() == null) return;
                    Log.d("wini response", response);
                    try {
                        JSONObject obj_response = new JSONObject(response);
                        if (obj_response.getString("code").equals("G01")) {
                            // Blocks the buttons before switching to the web page; onResume clears
                            // the flag when this screen comes back.
                            isClose = true;
                            WebFragment wf = new WebFragment();
                            wf.parent = bonus;
                            // The page address comes from the reply's href field.
                            wf.url = obj_response.getString("href");
                            ((SettingsActivity) getActivity()).changeScene(wf, R.id.container2);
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
     * The null check keeps a late call after the fragment has left its activity from touching
     * views.
     */
    public void returnView(){
        if(getActivity()!=null){
            onResume();
        }
    }
}
