/*
 * Shows the item's photos from BaseGalleryFragment's getDetailImages as a grid of square
 * thumbnails. onCreateView only inflates the layout; onViewCreated builds one
 * FullScreenImageLoader holding every asset, sets up the grid, and opens the loader at the tapped
 * asset. The adapter reads the same list on every call, so its count, items and tap positions
 * match as long as that list is unchanged.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * nx://galleryGrid (or nx://gallery?galleryMode=GRID): every photo of the item as a thumbnail
 * grid. A tap opens the slideshow at that photo.
 */
public class GalleryGridFragment extends BaseGalleryFragment {

    /**
     * Assigned in onViewCreated before the adapter is set, because getView uses it for every newly
     * inflated cell.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_gallery_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bitmapHandlerFactory = new BitmapHandlerFactory(getActivity()).setDefaultLoadable(R.drawable.ic_default);
        // One size drives the column width, each cell's width and height, and the size asked of
        // each thumbnail loadable, so cells are square and images are fetched at the size shown.
        final int thumbSize = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);

        // The loader holds every photo, so the slideshow can page through all of them.
        final FullScreenImageLoader loader = new FullScreenImageLoader(getActivity(), getTableName(), getOid());
        for (Asset asset : getDetailImages()) {
            loader.addAsset(asset);
        }

        GridView grid = (GridView) view.findViewById(R.id.cc_event_guide_gallery_grid);
        grid.setColumnWidth(thumbSize);
        grid.setAdapter(new ThumbnailAdapter(thumbSize));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid has no header rows, so the tapped position indexes getDetailImages
                // directly, as getItem does.
                loader.show(getDetailImages().get(position));
            }
        });
    }

    private class ThumbnailAdapter extends BaseAdapter {
        private final int thumbSize;

        ThumbnailAdapter(int thumbSize) {
            this.thumbSize = thumbSize;
        }

        @Override
        public int getCount() {
            return getDetailImages().size();
        }

        @Override
        public Asset getItem(int position) {
            return getDetailImages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated cells get layout params and a bitmap handler; recycled cells
            // keep theirs. The loadable and tag are set on every call so a recycled cell never
            // keeps the previous asset's image.
            LoadableImageView thumbView = (LoadableImageView) convertView;
            if (thumbView == null) {
                thumbView = (LoadableImageView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_gallery_thumb, parent, false);
                thumbView.setLayoutParams(new GridView.LayoutParams(thumbSize, thumbSize));
                thumbView.setBitmapHandler(bitmapHandlerFactory.getListBitmapHandler());
            }
            Asset asset = getItem(position);
            SizedLoadable thumbLoadable = asset.getThumbnailLoadable(thumbSize, thumbSize);
            thumbView.setLoadable(thumbLoadable);
            thumbView.setTag(asset);
            return thumbView;
        }
    }
}
