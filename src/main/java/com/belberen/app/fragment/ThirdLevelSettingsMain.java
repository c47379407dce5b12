/*
 * Serves as the base fragment for settings screens one level below BonusFragment. When it is
 * destroyed it calls returnView on that parent, if one was set. getBonusCount fetches the user's
 * point count with a GET request and writes the same count_balls value into three text views on
 * the activity. Subclasses such as StatisticBonus call it from onResume.
 */
package com.belberen.app.fragment;

import android.app.Fragment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.SettingsActivity;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdLevelSettingsMain extends Fragment {
	
	/**
	 * Set by whoever opens this fragment; when it is non-null it gets returnView() as this
	 * fragment is destroyed.
	 */
	public BonusFragment parent = null;
	
	@Override
	public void onDestroy() { 
		if(parent!=null) {
	    	parent.returnView();
	    }
	    super.onDestroy();
	} 

    public void getBonusCount() {
		if(getActivity() != null) {
			if(reqC.hasConnection(getActivity())) {
			
				reqC req = new reqC(getActivity());
				// Unlike loadStat in StatisticBonus, this request runs with dialog set to null.
				req.dialog = null;
				JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
				try {
					
					req.execute("GET", "",VersionServer.getInstance().versionServer+"get_count_points", "", obj.getString("uid"), obj.getString("secret"));
					req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {
						
						@Override
						public void setMyTaskComplete(String response) {
							// A late response after detaching is ignored, because the views below
							// are looked up through the activity.
							if (getActivity() == null) return;
							Log.d("wini response", response);
							try {
								JSONObject obj_response = new JSONObject(response);
								// On G01 the one count goes into bonusText1, bonusText2 and
								// bonusText3, which are found in the activity's views, not in this
								// fragment's; any other code shows msg as a toast.
								if (obj_response.getString("code").equals("G01")) {
									TextView tv = (TextView)getActivity().findViewById(R.id.bonusText2);
									tv.setText(obj_response.getString("count_balls"));
									TextView tv1 = (TextView)getActivity().findViewById(R.id.bonusText1);
									tv1.setText(obj_response.getString("count_balls"));
									TextView tv3 = (TextView)getActivity().findViewById(R.id.bonusText3);
									tv3.setText(obj_response.getString("count_balls"));
								}
								else {
									Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e1) {
					e1.printStackTrace();	
				}
			} 
		}
	}
}
