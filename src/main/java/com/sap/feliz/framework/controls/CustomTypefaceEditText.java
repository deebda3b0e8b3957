/*
 * Applies a typeface from an asset path given in XML to an edit text, keeping the same per-path
 * static cache that the button and radio button variants each keep on their own. Each constructor
 * delegates to the three-argument one, which reads the attribute, loads or reuses the typeface,
 * and recycles the attribute array.
 */
package com.sap.feliz.framework.controls;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sap.feliz.framework.R;

import java.util.HashMap;
import java.util.Map;

/**
	 * Custom {@link EditText} which allows you to specify in XML a String value which is the
	 * String path to the custom typeface asset in your application "assets" folder.
	 */
	public class CustomTypefaceEditText extends EditText {
	  /**
	   * Belongs to this class alone; the other typeface controls hold separate maps, so one font
	   * path loaded by several control types is read once per type.
	   */
	  private static Map<String, Typeface> typefacesMap;

	  public CustomTypefaceEditText(final Context context) {
	    this(context, null);
	  }

	  public CustomTypefaceEditText(final Context context, final AttributeSet attrs) {
	    this(context, attrs, 0);
	  }

	  public CustomTypefaceEditText(final Context context, final AttributeSet attrs, final int defStyle) {
	    super(context, attrs, defStyle);
	    if (typefacesMap == null) {
	      typefacesMap = new HashMap<String, Typeface>();
	    }

	    // Reads the TypefaceTextView styleable rather than one named after this class, so the XML
	    // attribute must come from that set.
	    final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

	    if (attributesArray != null) {
	      // A null path, when the attribute is absent or attrs is null, leaves the default
	      // typeface in place.
	      final String typefaceAssetPath = attributesArray.getString(0);
	      if (typefaceAssetPath != null) {
	        Typeface typeface = null;

	        // Lookup by exact path string, so two spellings of the same file are cached as
	        // separate entries.
	        if (typefacesMap.containsKey(typefaceAssetPath)) {
	          typeface = typefacesMap.get(typefaceAssetPath);
	        } else {
	          final AssetManager assets = context.getAssets();
	          typeface = Typeface.createFromAsset(assets, typefaceAssetPath);
	          typefacesMap.put(typefaceAssetPath, typeface);
	        }

	        setTypeface(typeface);
	      }

	      // Recycled after use so the styled attribute array can be reused.
	      attributesArray.recycle();
	    }
	  }
	}
