package com.sap.felizdecathlon.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.felizdecathlon.fragments.FavouritesFragment;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;

	// Sport names shown under the images
	String[] sportNames = { "Racquet", "Running", "Combat Sports", "Climbing",
			"Water Sports", "Cycling", "Fitness", "Nature Sports", "Hiking",
			"Team Sports", "Roller sports", "Target Sports", "Golf" };

	/**
	 * sportNames, imageId and imageIdselected must stay the same length and order; getCount uses
	 * imageId.length.
	 */
	int[] imageId = { R.drawable.ic_racquet, R.drawable.ic_run,
			R.drawable.ic_combat, R.drawable.ic_climbing,
			R.drawable.ic_water, R.drawable.ic_cycle, R.drawable.ic_fitness,
			R.drawable.ic_nature, R.drawable.ic_hiking, R.drawable.ic_team,
			R.drawable.ic_skating, R.drawable.ic_target, R.drawable.ic_golf };

	int[] imageIdselected = { R.drawable.ic_racquet_selected,
			R.drawable.ic_run_selected, R.drawable.ic_combat_selected,
			R.drawable.ic_climbing_selected, R.drawable.ic_water_selected,
			R.drawable.ic_cycle_selected, R.drawable.ic_fitness_selected,
			R.drawable.ic_nature_selected, R.drawable.ic_hiking_selected,
			R.drawable.ic_team_selected, R.drawable.ic_skating_selected,
			R.drawable.ic_target_selected, R.drawable.ic_golf_selected };

	/**
	 * Selection state is static, so it is shared by every adapter instance and outlives each
	 * adapter.
	 */
	public static boolean somethingSelected = false;
	LinearLayout radioFitnessLevel;
	private static int lastSelectedItem;
	public ImageAdapter(Context c, LinearLayout radioFitnessLevel, String selectedSportName) {
		mContext = c;
		this.radioFitnessLevel=radioFitnessLevel;
	}

	@Override
	public int getCount() {
		return imageId.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		final LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;

		if (convertView == null) {
			// get layout from grid_single.xml
			view = inflater.inflate(R.layout.grid_single, null);
		} else {
			view = convertView;
		}

		// set values in widgets; a recycled view is bound afresh to this position, with the
		// selected look only for the chosen sport
		final TextView textView = (TextView) view
				.findViewById(R.id.grid_text);
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.grid_image);
		boolean selected = somethingSelected && position == lastSelectedItem;

		textView.setText(sportNames[position]);
		imageView.setImageResource(selected ? imageIdselected[position] : imageId[position]);
		textView.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#666666"));
		view.setBackgroundResource(selected ? R.drawable.grid_blue_selector : R.color.grid_bg);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				somethingSelected = true;
				radioFitnessLevel.setVisibility(View.VISIBLE);

				// restore the previously selected cell to its unselected look; the grid's children
				// are the visible cells only, so the position is counted from the first of them
				View prevCell = parent.getChildAt(lastSelectedItem
						- ((AdapterView<?>) parent).getFirstVisiblePosition());
				if (prevCell != null) {
					prevCell.setBackgroundResource(R.color.grid_bg);
					((ImageView) prevCell.findViewById(R.id.grid_image)).setImageResource(imageId[lastSelectedItem]);
					((TextView) prevCell.findViewById(R.id.grid_text)).setTextColor(Color.parseColor("#666666"));
				}
				
				v.setBackgroundResource(R.drawable.grid_blue_selector);
				textView.setTextColor(Color.parseColor("#FFFFFF"));
				imageView.setImageResource(imageIdselected[position]);
				lastSelectedItem = position;
				
				// The choice is passed on through a static field of FavouritesFragment.
				FavouritesFragment.selectedSportName = textView.getText().toString();
				
			}
		});

		return view;
	}
}
