/*
 * Shows one page record: a title on the card, the main image in the description area and the page
 * content as detail text. The record is loaded by oid into _dataObject, and because a page has no
 * related objects, the related-object step does nothing.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Builds an information page: its title, main image and content, with its photos and documents.
 * A page has no related objects.
 */
public class PageLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = PageLayoutBuilder.class.getSimpleName();

    /**
     * Current page; set by initModelObject and cleared by resetModelObject.
     */
    private Page _dataObject;

    public PageLayoutBuilder() {
        super();
    }

    public PageLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_page;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public void resetModelObject() {
        _dataObject = null;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        // Whatever the lookup returns, null included, is stored and returned.
        _dataObject = (Page) SyncObject.findFirstByOid(Page.class, oid);
        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        // The page content is the detail text, and it is null until a page is loaded.
        return _dataObject == null ? null : _dataObject.getPageContent();
    }

    @Override
    public String getCardTitle() {
        return _dataObject == null ? null : _dataObject.getName();
    }

    @Override
    protected void loadCard() {
        // Without a page nothing is filled.
        if (_dataObject == null) {
            return;
        }
        try {
            // Only the title is set on the card; the image is added right after through
            // addMainAsset, and no notes or bookmarks are set up.
            TextView title = (TextView) getDetailViewSafely().findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            // The main image sits above the content, in the description container.
            addMainAsset(_dataObject.imageMainAsset());
        } catch (InstantiationException e) {
            // A failed safe accessor leaves the card partly filled and logs a warning.
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    /**
     * Overridden as empty so that no related-object loading runs for pages.
     */
    @Override
    protected void loadRelatedObjects() {
        // Pages have no related objects.
    }

    /**
     * Required by Parcelable; instances are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<PageLayoutBuilder> CREATOR = new Parcelable.Creator<PageLayoutBuilder>() {
        @Override
        public PageLayoutBuilder createFromParcel(Parcel in) {
            return new PageLayoutBuilder(in);
        }

        @Override
        public PageLayoutBuilder[] newArray(int size) {
            return new PageLayoutBuilder[size];
        }
    };
}
