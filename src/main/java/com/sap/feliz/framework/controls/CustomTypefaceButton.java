/*
 * Button that takes a font asset path from an XML attribute and applies the typeface loaded from
 * it. Loaded typefaces are cached by path in a static map shared by every instance of this class,
 * so each path is read from assets only once per process.
 */
package com.sap.feliz.framework.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.sap.feliz.framework.R;

import java.util.HashMap;
import java.util.Map;

public class CustomTypefaceButton extends Button {
	  /**
	   * Created lazily by the first constructor run and never cleared, so cached typefaces stay
	   * for the life of the process.
	   */
	  private static Map<String, Typeface> typefacesMap;

	  public CustomTypefaceButton(final Context context) {
	    this(context, null);
	  }

	  public CustomTypefaceButton(final Context context, final AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public CustomTypefaceButton(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    if (typefacesMap == null) {
	      typefacesMap = new HashMap<String, Typeface>();
	    }

	    // With attrs null, as from the one-argument constructor, no XML value is present and the
	    // typeface is left unchanged.
	    final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CustomeTypefaceButton);

	    if (attributesArray != null) {
	      // Index 0 is the first attribute declared in the styleable; a missing attribute gives
	      // null and skips the typeface step.
	      final String typefaceAssetPath = attributesArray.getString(0);
	      if (typefaceAssetPath != null) {
	        Typeface typeface = null;

	        // The cache is checked before the assets are read, so a second button with the same
	        // path reuses the loaded typeface.
	        if (typefacesMap.containsKey(typefaceAssetPath)) {
	          typeface = typefacesMap.get(typefaceAssetPath);
	        } else {
	          final AssetManager assets = context.getAssets();
	          typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
	          typefacesMap.put(typefaceAssetPath, typeface);
	        }

	        setTypeface(typeface);
	      }

	      // Recycled whether or not a path was found, returning the array for reuse.
	      attributesArray.recycle();
	    }
	  }
	}
