/*
 * Picks colours for the survey screens. The header background comes from the current survey's
 * style when it sets one, otherwise from the SDK's colour resource. A foreground colour is chosen
 * by comparing the relative luminance of two colours, which luminance and channel compute.
 */
package com.zenlavo.pollingsdk.view.styling;

import android.content.Context;
import android.graphics.Color;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.SurveyStyle;

/**
 * Colours of the survey screens, from the survey's style or the SDK's defaults.
 */
public class StyleUtil {

    public static int getHeaderBackgroundColor() {
        SurveyStyle style = SurveyController.INSTANCE.getSurveyStyle();
        // A colour string in the style wins; Color.parseColor throws IllegalArgumentException if
        // the string is not a valid colour.
        if (style != null && style.getHeaderBackgroundColor() != null) {
            return Color.parseColor(style.getHeaderBackgroundColor());
        }
        Context context = PollingSDKContext.INSTANCE.getContext();
        // Without an SDK context the resource cannot be read, so dark grey is used.
        return context == null ? Color.DKGRAY : context.getResources().getColor(R.color.survey_header_background);
    }

    /**
     * @return the preferred colour when it reads well on the background (contrast ratio of at
     * least 3), the other colour otherwise
     */
    public static int getColorContrastToColor(int background, int preferred, int other) {
        double lb = luminance(background);
        double lp = luminance(preferred);
        // Example: white on black gives (1 + 0.05) / (0 + 0.05) = 21, so preferred is returned.
        double ratio = (Math.max(lb, lp) + 0.05) / (Math.min(lb, lp) + 0.05);
        return ratio >= 3.0 ? preferred : other;
    }

    /**
     * Style must be non-null, and its button style must give a parseable colour string.
     */
    public static int getButtonBackgroundColor(SurveyStyle style) {
        return Color.parseColor(style.getButtonStyle().getBackgroundColor());
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int c) {
        double v = c / 255.0;
        // Turns a 0–255 channel into linear light: 0 gives 0 and 255 gives 1.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
