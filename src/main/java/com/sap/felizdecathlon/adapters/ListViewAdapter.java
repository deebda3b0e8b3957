/*
 * Adapts the products held by a ProductsFragment to a list view. The count and items are read from
 * the fragment on each call, and getView inflates a row and fills its name, price and image from
 * the product's JSON object.
 */
package com.sap.felizdecathlon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.fragments.FragmentUtils;
import com.sap.felizdecathlon.fragments.ProductsFragment;
import com.sap.felizdecathlon.utils.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewAdapter extends BaseAdapter {
	Context context;
	ProductsFragment fragment;
	ImageLoader imageLoader;

	public ListViewAdapter(Context context, ProductsFragment frag) {
		this.context = context;
		this.fragment = frag;
		imageLoader= new ImageLoader(this.context);
	}

	@Override
	public int getCount() {
		// If the fragment throws JSONException, the exception is logged and the count stays 0, so
		// the list shows empty.
		int i = 0;
		try {
			i = this.fragment.getNumProducts();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return i;
	}

	@Override
	public Object getItem(int position) {
		JSONObject jo=null;
		try{
			jo= this.fragment.getProduct(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent supplies layout params, and false leaves attaching the row to the list.
		convertView = inflater.inflate(R.layout.listview_item, parent, false);

		try {
			JSONObject obj=this.fragment.getProduct(position);
			FragmentUtils.setTextViewContent(convertView, R.id.txt, obj.getString("name"));
			// Example: priceValue 12.99 and priceUnit EUR show as "12.99 EUR"; a missing key
			// throws, and the row comes back only partly filled.
			FragmentUtils.setTextViewContent(convertView, R.id.cur, obj.getString("priceValue")+" "+obj.get("priceUnit"));
			imageLoader.DisplayImage(obj.getString("image"), (ImageView) convertView.findViewById(R.id.flag));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
