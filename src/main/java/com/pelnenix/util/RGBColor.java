package com.pelnenix.util;

import android.graphics.Color;

/**
 * Parses comma-separated RGB strings into color values.
 */
public class RGBColor
{
    private static final String TAG = RGBColor.class.getSimpleName();
    
    int _red;
    int _green;
    int _blue;
    
    int    _color;
    String _hexColor;
    
    
    /**
     * The input string is an csv string, for example 255,255,255 would correspond to RCB color.
     * Returns 0 for a null input.
     * 
     * @param rgbString
     * @return RGB computed from string
     */
    public static int colorFromString(String rgbString)
    {
        int color;
        
        if ( rgbString == null ) {
            color = 0;
        } else {
            RGBColor rgbColor = new RGBColor( rgbString );
            color = rgbColor.colorValue();
        }
        
        return color;
    }
    
    /**
     * Generate an RBG Color from an string if integers separated by comma.
     * @param rgbString
     */
    public RGBColor(String rgbString)
    {
        // Null or empty input gives white. colorFromString instead returns 0 for null and never
        // reaches this point.
        if ( rgbString == null || rgbString.equals("") ) {
            rgbString = "255,255,255";
        }
        
        String[] values = rgbString.split(",");
        // With fewer than three parts the channels stay 0, which gives opaque black. Parts after
        // the third are ignored. A non-numeric part throws NumberFormatException.
        if ( values.length < 3 ) {
            
            CCLogger.warn(TAG, "RGBColor: invalid rgb value rgbString=" + rgbString);
            
        } else {
            _red   = Integer.parseInt(values[0].trim());
            _green = Integer.parseInt(values[1].trim());
            _blue  = Integer.parseInt(values[2].trim());
        }
        // Alpha is always 255. "255,0,0" gives 0xFFFF0000, with hex "ffff0000".
        _color = Color.rgb(_red, _green, _blue);
        _hexColor = Integer.toHexString(_color);
        
    }
    
    
    public int colorValue(){ return _color; }
    

    

}
