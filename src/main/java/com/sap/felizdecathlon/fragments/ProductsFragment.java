/*
 * Lists the products that the factory places in data.list and records each tap. setContent
 * installs a ListViewAdapter that receives this fragment, while getProduct and getNumProducts read
 * entries from that array. A row click calls recordClick, which rebuilds the full entry as a
 * FelizObject, appends CLICKED and saves it.
 */
package com.sap.felizdecathlon.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.felizdecathlon.adapters.ListViewAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsFragment extends FelizFragment {		
	
	@Override
	protected void setContent() {
		super.setContent();
		((ListView) mainView.findViewById(R.id.listview)).setAdapter(new ListViewAdapter(getActivity(), this));
		((ListView) mainView.findViewById(R.id.listview)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					recordClick(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public JSONObject getProduct(int pos) throws JSONException { 
		return ((JSONObject)data.getJSONArray("list").get(pos)).getJSONObject("data");
	}
	
	public int getNumProducts() throws JSONException {
		return data.getJSONArray("list").length();
	}
	
	public void recordClick(int i) throws JSONException {
		// The row position is used directly as the array index, so row order must match data.list;
		// an index past the end throws JSONException, which the click listener only prints.
		FelizObject obj = new FelizObject((JSONObject)data.getJSONArray("list").get(i));
		obj.addAction("CLICKED");
		FelizDBHandler.getInstance(getActivity()).putObject(obj);
	}

}
