package com.zenlavo.pollingsdk.view;

/**
 * A picklist question whose choices show their images.
 */
public class ImagePicklistQuestionFragment extends SimplePicklistQuestionFragment {

    @Override
    protected boolean showImages() {
        return true;
    }
}
