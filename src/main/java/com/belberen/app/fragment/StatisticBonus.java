/*
 * Shows the user's bonus statistics as a sectioned list. Each time the fragment starts, loadStat
 * posts a request with the user's uid and secret. Its listener hands a G01 response to
 * loadDataInTable, which turns up to four arrays into section headers and rows, and binds them to
 * the ListView through a new StatisticAdapter. Each resume also refreshes the balance through the
 * inherited getBonusCount and sets the activity's title text. The items list is the only state
 * kept between loads.
 */
package com.belberen.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.app.R;
import com.belberen.app.activity.SettingsActivity;
import com.belberen.app.adapter.StatiscticItemItem;
import com.belberen.app.adapter.StatisticAdapter;
import com.belberen.app.adapter.StatisticItem;
import com.belberen.app.adapter.StatisticSectionItem;
import com.belberen.app.helper.StatisticTypes;
import com.belberen.app.helper.VersionServer;
import com.belberen.app.helper.reqC;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticBonus extends ThirdLevelSettingsMain {

    /**
     * Rows for StatisticAdapter, with section headers and entries mixed in the order the sections
     * are appended; the list is reused across loads and cleared at the start of each rebuild.
     */
    ArrayList<StatisticItem> items = new ArrayList<StatisticItem>();


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup  container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to container
		// itself.
		View rootView = inflater.inflate(R.layout.fragment_statistic_bonus, container, false);
		return rootView;
	}

	

	public StatisticBonus() {
		// Required empty public constructor
	}



    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment fetches the statistics again; the
        // data arrives later through the request's listener.
        loadStat();
    }

    @Override
	public void onResume() {
		super.onResume();
        // The balance request comes from ThirdLevelSettingsMain and writes into text views found
        // on the activity.
        getBonusCount();

		// The title view belongs to the activity's layout, not to this fragment's own view.
		TextView tv = (TextView) getActivity().findViewById(R.id.txtActbarTitle);
		tv.setText("Статистика");
	}

    public void loadStat() {
        // Without a connection nothing is requested and the list stays as it was.
        if (reqC.hasConnection(getActivity())) {
            reqC req = new reqC(getActivity());
            // The credentials come from the host activity, so this fragment only works inside
            // SettingsActivity, and the cast throws under any other host. The uid and secret go to
            // the request along with all=1.
            JSONObject obj = ((SettingsActivity) getActivity()).userDataS.getUserData();
            try {
                req.execute("POST", "",VersionServer.getInstance().versionServer+"get_statistics_bonus", "all=1", obj.getString("uid"), obj.getString("secret"));
                req.setMyTaskCompleteListener(new reqC.OnTaskComplete() {

                    @Override
                    public void setMyTaskComplete(String response) {
                        // A response can arrive after the fragment has been detached;
                        // getActivity() is then null and the result is dropped.
                        if (getActivity() == null) return;
                        Log.d("wini response", response);
                        try {
                            JSONObject obj_response = new JSONObject(response);
                            // Only code G01 rebuilds the list; any other code shows the server's
                            // msg field as a long toast.
                            if (obj_response.getString("code").equals("G01")) {
                                loadDataInTable(obj_response);
                            } else {
                                Toast.makeText(getActivity(), obj_response.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is only logged, and the list keeps
                            // its previous rows.
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void loadDataInTable(JSONObject obj){
        ListView list = (ListView) getActivity().findViewById(R.id.listStatistic);
        // the statistics are reloaded on every start, so drop the previous rows first
        items.clear();
        try{
            // bonus_add is nested: each outer element holds its own bonus_add array, and the inner
            // objects become rows. Example: [{bonus_add:[a,b]},{bonus_add:[c]}] gives one header,
            // then rows a, b, c. A section whose key is missing or whose array is empty adds no
            // header.
            if(obj.has("bonus_add") && (obj.getJSONArray("bonus_add").length() > 0)){
                items.add(new StatisticSectionItem("Бонусы за действия"));
                JSONArray arr = obj.getJSONArray("bonus_add");
                for(int i = 0; i < arr.length(); i++){
                    JSONObject object = arr.getJSONObject(i);
                    for(int j=0; j<object.getJSONArray("bonus_add").length(); j++){
                        items.add(new StatiscticItemItem(object.getJSONArray("bonus_add").getJSONObject(j), StatisticTypes.add));
                    }
                }
            }

            // bonus_paid and bonus_not_paid are flat, so each element of the array is itself one
            // row.
            if(obj.has("bonus_paid") && (obj.getJSONArray("bonus_paid").length() > 0)){
                items.add(new StatisticSectionItem("Оплаченные заказы"));
                JSONArray arr = obj.getJSONArray("bonus_paid");
                for(int i = 0; i < arr.length(); i++){
                    items.add(new StatiscticItemItem(arr.getJSONObject(i), StatisticTypes.paid));
                }
            }

            if(obj.has("bonus_not_paid") && (obj.getJSONArray("bonus_not_paid").length() > 0)){
                items.add(new StatisticSectionItem("Неоплаченные заказы"));
                JSONArray arr = obj.getJSONArray("bonus_not_paid");
                for(int i = 0; i < arr.length(); i++){
                    items.add(new StatiscticItemItem(arr.getJSONObject(i), StatisticTypes.notPaid));
                }
            }

            // bonus_share uses the same nested shape as bonus_add, with an inner array under the
            // same key.
            if(obj.has("bonus_share") && (obj.getJSONArray("bonus_share").length() > 0)){
                items.add(new StatisticSectionItem("Отданные бонусы"));
                JSONArray arr = obj.getJSONArray("bonus_share");
                for(int i = 0; i < arr.length(); i++){
                    JSONObject object = arr.getJSONObject(i);
                    for(int j=0; j<object.getJSONArray("bonus_share").length(); j++){
                        items.add(new StatiscticItemItem(object.getJSONArray("bonus_share").getJSONObject(j), StatisticTypes.share));
                    }
                }
            }

            // Reached only if every section parsed. Any exception jumps to the catch and skips
            // this, so the ListView keeps its previous adapter.
            StatisticAdapter adapter = new StatisticAdapter(getActivity(), items);
            list.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
