/*
 * Radio button that applies a typeface named by an XML asset path, loading each path from assets
 * once and caching it in a static map for later instances. All constructors funnel into the
 * three-argument one, where the lookup happens right after the superclass is built.
 */
package com.sap.feliz.framework.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.sap.feliz.framework.R;

import java.util.HashMap;
import java.util.Map;

public class CustomTypefaceRadioButton extends RadioButton {
	
	  /**
	   * Shared by every radio button instance, filled on first use of each path and never emptied.
	   */
	  private static Map<String, Typeface> typefacesMap;

	  public CustomTypefaceRadioButton(final Context context) {
	    this(context, null);
	  }

	  public CustomTypefaceRadioButton(final Context context, final AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public CustomTypefaceRadioButton(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    if (typefacesMap == null) {
	      typefacesMap = new HashMap<String, Typeface>();
	    }

	    // Uses the TypefaceTextView attribute set, so the same XML attribute that sets an edit
	    // text's font works here.
	    final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

	    if (attributesArray != null) {
	      final String typefaceAssetPath = attributesArray.getString(0);
	      if (typefaceAssetPath != null) {
	        Typeface typeface = null;

	        // On a cache miss the typeface is created from the context's assets and stored before
	        // it is applied.
	        if (typefacesMap.containsKey(typefaceAssetPath)) {
	          typeface = typefacesMap.get(typefaceAssetPath);
	        } else {
	          final AssetManager assets = context.getAssets();
	          typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
	          typefacesMap.put(typefaceAssetPath, typeface);
	        }

	        setTypeface(typeface);
	      }

	      // Done after the typeface step so the attribute value has been read first.
	      attributesArray.recycle();
	    }
	  }
	}
