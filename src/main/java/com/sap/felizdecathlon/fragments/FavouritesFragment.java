/*
 * Lets the user pick a favourite sport from an image grid and a fitness level from three radio
 * buttons, then saves both to the default SharedPreferences. setContent finds the views and gives
 * the grid an ImageAdapter built with the fitness-level layout and the static selectedSportName.
 * It also applies the asset font and wires three listeners. Grid cells are highlighted one at a
 * time, skip detaches the card at once, and confirm saves the choice and detaches after a short
 * delay. Both exits call startMainActivity when the host is FelizRegisterActivity.
 */
package com.sap.felizdecathlon.fragments;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.felizdecathlon.adapters.ImageAdapter;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;

/**
 * The static fields are shared by every instance and outlive any one fragment.
 * ImageAdapter.somethingSelected gates confirm.
 */
public class FavouritesFragment extends FelizFragment {
	public final static String TAG = "com.sap.felizdecathlon.fragments.favouritesfragment";

	public static final String PREFS_NAME = "Favourites_sp";
	public static boolean isokay = false;
	public static String selectedSportName;
	public static String selectedSportFitnessLevel;
	private LinearLayout radioFitnessLevel;
	RadioGroup radio;
	TextView faveErrorMessage;
	RadioButton beginnerRadio;
	RadioButton intermediateRadio;
	private Button confirm;
	private Button skip;
	/**
	 * Grid position of the highlighted cell; because it is static it starts at 0 and carries over
	 * to the next instance of this card.
	 */
	private static int lastSelectedItem;
	public static boolean isskip = false;
	SharedPreferences sharedPreferences;
	RadioButton expertRadio;
	
	
	@Override
	protected void setContent() {
		super.setContent();
		
		GridView gridview = (GridView)mainView.findViewById(R.id.gridview);
		confirm = (Button) mainView.findViewById(R.id.confirm); 
		skip = (Button) mainView.findViewById(R.id.skip);       
		radioFitnessLevel = (LinearLayout) mainView.findViewById(R.id.radioFitnessLevel);
		radio = (RadioGroup) mainView.findViewById(R.id.radio);
		beginnerRadio = (RadioButton) mainView.findViewById(R.id.radioBeginner);
		intermediateRadio  = (RadioButton) mainView.findViewById(R.id.radioIntermediate);
		expertRadio  = (RadioButton) mainView.findViewById(R.id.radioExperrt);
		faveErrorMessage = (TextView) mainView.findViewById(R.id.faveErrorMessage);
		
		// The adapter receives selectedSportName as it stands at this moment, and confirm later
		// saves that same static field as favesport.
		gridview.setAdapter(new ImageAdapter(getActivity(),radioFitnessLevel,selectedSportName));
	
		
		  // apply typeface to text view
		TextView tv = (TextView) mainView.findViewById(R.id.favouritestext);
        
        // Typeface.createFromAsset throws if the asset cannot be loaded, so the font file must be
        // present under assets/fonts.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoSlab-Regular.ttf");
		tv.setTypeface(font);	
		
		beginnerRadio.setTypeface(font);
		beginnerRadio.setTextColor(getResources().getColor(R.color.dark_grey));
		intermediateRadio.setTextColor(getResources().getColor(R.color.dark_grey));
		expertRadio.setTextColor(getResources().getColor(R.color.dark_grey));
	    intermediateRadio.setTypeface(font);
	    expertRadio.setTypeface(font);

		gridview.setVerticalScrollBarEnabled(false);
		gridview.setScrollContainer(false);
		
		gridview.setSelector(R.drawable.gridselector);
		
		// attaching a click listener for each item of grid
		
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				 // Resets the previous pick before highlighting the new one, so one cell is marked
				 // at a time. Children are the visible cells only, counted from the first of them.
				 View last = parent.getChildAt(lastSelectedItem - parent.getFirstVisiblePosition());
				 // With lastSelectedItem 7 and first visible position 4, child 3 is reset; if that
				 // cell has scrolled out of view getChildAt returns null and only the new cell is
				 // coloured.
				 if (last != null)
					 last.setBackgroundResource(R.color.grid_bg);
				  v.setBackgroundResource(R.color.btn_blue);
				  lastSelectedItem = position;
				  // The toast shows only the tapped position number.
				  Toast.makeText(getActivity(), ""+position,
						  Toast.LENGTH_SHORT).show();
			}
		});
		
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Skip sets only isokay and writes nothing to preferences, so any earlier saved
				// favourite stays as it was.
				isokay = true;
				// On FelizRegisterActivity the main screen opens next; on MainActivity the card just
				// closes.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.detach(FavouritesFragment.this);
	    		ft.commit();
				if (getActivity() instanceof FelizRegisterActivity)
					((FelizRegisterActivity)getActivity()).startMainActivity();
			}
		});
		
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// isskip is set before the selection check, so it becomes true even when the error
				// message is shown and nothing is saved.
				isskip = true;
				
				if(ImageAdapter.somethingSelected)
				{
					
				   // save the favourite sport and fitness level to SharedPreferences
					
					faveErrorMessage.setVisibility(View.GONE);
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("favesport", selectedSportName);
					
					// With no radio button checked the level falls through to Expert, so a level
					// is always written alongside favesport.
					if(beginnerRadio.isChecked())
						selectedSportFitnessLevel ="Beginner";
					else if(intermediateRadio.isChecked())
						selectedSportFitnessLevel ="Intermediate";
					else
						selectedSportFitnessLevel ="Expert";
						
					editor.putString("favesportlevel", selectedSportFitnessLevel);
				    // commit writes synchronously before the delayed detach is scheduled, so the
				    // values are stored even if the user leaves during the delay.
				    editor.commit();
				    
				    // The Handler binds to the looper of the current thread, which is the UI
				    // thread inside a click listener, and the detach runs 900 ms after the tap.
				    Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
				         @Override
				         public void run() { 
				        // gone when the user left meanwhile, or when an earlier tap already went on
				        if (!isAdded() || getActivity().isFinishing())
				        	return;
				// Same detach-then-start sequence as skip, run only once the guard above has
				// passed.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.detach(FavouritesFragment.this);
	    		ft.commit();
				if (getActivity() instanceof FelizRegisterActivity)
					((FelizRegisterActivity)getActivity()).startMainActivity();
				         } 
				    }, 900); 
				}
				else 
				{
					// Without a selection nothing is saved and the card stays open; the message is
					// hidden again on the next successful confirm.
					faveErrorMessage.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		
	}

}
