/*
 * Lists cart items from JSON handed in as the "data" argument. onActivityCreated parses that
 * string and builds a cartAdapter from params.CartItems. updateWith later gives a new array to the
 * same adapter and refreshes it. Because of this order, updateWith depends on onActivityCreated
 * having created myAdapter first.
 */
package com.belberen.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belberen.app.R;
import com.belberen.app.adapter.cartAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class cartItemsFragment extends ListFragment implements  AdapterView.OnItemClickListener {

	/**
	 * Callback a host can implement to receive a string from this fragment.
	 */
	public interface OnFragmentInteractionListener{

		public void onFragmentInteraction(String strData);
	}

	private OnFragmentInteractionListener mListener;

	cartAdapter myAdapter;
	JSONObject aData = null;
	Context con;


	/**
	 * Expects newData to hold params.CartItems as an array. If reading it throws, the error is
	 * logged, aData is still replaced, and notifyDataSetChanged runs on whatever the adapter
	 * already held.
	 */
	public void updateWith(JSONObject newData){
		aData = newData;
		try {
			myAdapter.update(aData.getJSONObject("params").getJSONArray("CartItems"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		myAdapter.notifyDataSetChanged();
	}


	ListView elv;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View l = inflater.inflate(R.layout.fragment_gifts_list, null);
		elv = (ListView) l.findViewById(R.id.giftsList);
		return inflater.inflate(R.layout.fragment_cartitems_list, null, false);
	}



	public cartItemsFragment() {
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must carry the cart as a JSON string under "data"; with no arguments set,
		// this line throws.
		String strData = getArguments().getString("data");
		try {
			aData = new JSONObject(strData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		con = getActivity();

		try {
			// The adapter is made only when CartItems is present and not JSON null; otherwise
			// myAdapter stays null, and setListAdapter below gets null.
			if(aData.getJSONObject("params").has("CartItems") && !aData.getJSONObject("params").isNull("CartItems")) {
				myAdapter = new cartAdapter(con, aData.getJSONObject("params").getJSONArray("CartItems"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setListAdapter(myAdapter);
		getListView().setOnItemClickListener(this);
	}




	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

}
