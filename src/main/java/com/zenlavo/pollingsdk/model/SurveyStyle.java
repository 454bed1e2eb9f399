/*
 * Plain holder of a survey's colours and background image; its fields are only read here, and only
 * the image style has a default.
 */
package com.zenlavo.pollingsdk.model;

/**
 * Colours (as "#rrggbb") and background image of a survey.
 */
public class SurveyStyle {
    public enum backgroundImageStyleEnum {FIT, FILL, TILE}

    /**
     * getButtonStyle can return null, so callers check it before reading the colour.
     */
    public static class ButtonStyle {
        private String backgroundColor;

        public String getBackgroundColor() {
            return backgroundColor;
        }
    }

    private ButtonStyle buttonStyle;
    private String headerBackgroundColor;
    private ImageRef backgroundImage;
    private backgroundImageStyleEnum backgroundImageStyle;

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public ImageRef getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * A background image without a style fills the screen.
     */
    public backgroundImageStyleEnum getBackgroundImageStyleEnum() {
        return backgroundImageStyle == null ? backgroundImageStyleEnum.FILL : backgroundImageStyle;
    }
}
