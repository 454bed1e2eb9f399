/*
 * Builds tab backgrounds recoloured to a tint. For each state, a nine-patch resource is decoded
 * into a mutable bitmap, and pixels with one of three exact ARGB values are replaced by the tint,
 * two of them with a scaled alpha. The bitmap is then wrapped again as a NinePatchDrawable with
 * its own chunk. getTabStateListDrawable combines four such drawables for pressed, focused,
 * selected and default.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.pelnenix.bearing.R;

public class NinePatchDrawableUtility
{
	/**
	 * Set once in the constructor and passed by getTabStateListDrawable into
	 * changeTabNinePatchColor, which itself uses only its parameter.
	 */
	private Resources resources;
	
	public NinePatchDrawableUtility( Resources resources )
	{
		this.resources = resources;
	}
	
	public StateListDrawable getTabStateListDrawable( int tintColor )
	{
		StateListDrawable stateListDrawable = new StateListDrawable();

		// A StateListDrawable matches states in the order added, so pressed wins over focused and
		// selected, and the empty state set added last is the fallback.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, changeTabNinePatchColor(resources,
				 R.drawable.cc_tab_selected_pressed_holo, tintColor));
		stateListDrawable.addState(new int[] { android.R.attr.state_focused }, changeTabNinePatchColor(resources,
				 R.drawable.cc_tab_selected_focused_holo, tintColor));
		stateListDrawable.addState(new int[] { android.R.attr.state_selected }, changeTabNinePatchColor(resources,
		     R.drawable.cc_tab_selected_holo, tintColor));
		stateListDrawable.addState(new int[] {}, changeTabNinePatchColor(resources,
		     R.drawable.cc_tab_unselected_holo, tintColor));   

		return stateListDrawable;
	}
	
	public NinePatchDrawable changeTabNinePatchColor(Resources resources, int colorToChangeDrawableId, int tintColor)
	{
		NinePatchDrawable result = null;
		
		// Below API 14 nothing is decoded and null is returned.
		if (Build.VERSION.SDK_INT >= 14) {

			int newColorA, newColorR, newColorG, newColorB;

			newColorA = Color.alpha(tintColor);
			newColorR = Color.red(tintColor);
			newColorG = Color.green(tintColor);
			newColorB = Color.blue(tintColor);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// setPixel throws on an immutable bitmap, so the decode must return a mutable one.
			options.inMutable = true;
			Bitmap b = BitmapFactory.decodeResource(resources, colorToChangeDrawableId, options);

			int curColor, newColor;
			// Reads and writes every pixel one by one, so cost grows with width times height;
			// unmatched pixels keep their colour.
			for (int iX = 0; iX < b.getWidth(); iX++)
				for (int iY = 0; iY < b.getHeight(); iY++) {
					curColor = b.getPixel(iX, iY);
					switch (curColor) {
					case 0x81797979:
						// With a fully opaque tint this gives alpha (int)(255 * 0.5) = 127.
						newColor = Color.argb((int) (newColorA * 0.5), newColorR, newColorG, newColorB);
						b.setPixel(iX, iY, newColor);
						break;
					case 0x54797979:
						// With a fully opaque tint this gives alpha (int)(255 * 0.9) = 229.
						newColor = Color.argb((int) (newColorA * 0.9), newColorR, newColorG, newColorB);
						b.setPixel(iX, iY, newColor);
						break;
					case 0xFF787878:
						b.setPixel(iX, iY, tintColor);
						break;
					}
				}
			
			// Reuses the decoded bitmap's nine-patch chunk so the stretch regions survive
			// recolouring; the padding is an empty Rect.
			result = new NinePatchDrawable(resources, b, b.getNinePatchChunk(), new Rect(), null);
		}
		
		return result;
	}
}
