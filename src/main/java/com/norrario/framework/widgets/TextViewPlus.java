package com.norrario.framework.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.norrario.framework.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView with a font from the app's assets (attribute customFont, e.g. "KPNSans.ttf") and an
 * optional underline (attribute underline).
 */
public class TextViewPlus extends TextView {

	private static final String TAG = "TextViewPlus";
	private static final Map<String, Typeface> sFonts = new HashMap<String, Typeface>();

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String font = a.getString(R.styleable.TextViewPlus_customFont);
		boolean underline = a.getBoolean(R.styleable.TextViewPlus_underline, false);
		a.recycle();
		if (font != null) {
			Typeface typeface = getFont(context, font);
			if (typeface != null) {
				setTypeface(typeface);
			}
		}
		if (underline) {
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	private static Typeface getFont(Context context, String asset) {
		synchronized (sFonts) {
			Typeface typeface = sFonts.get(asset);
			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), asset);
					sFonts.put(asset, typeface);
				} catch (RuntimeException e) {
					Log.e(TAG, "Cannot load font " + asset, e);
				}
			}
			return typeface;
		}
	}
}
