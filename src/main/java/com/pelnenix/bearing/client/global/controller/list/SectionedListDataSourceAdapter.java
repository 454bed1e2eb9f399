/*
 * Wraps a data-source adapter so that a sectioned model's header entries render as non-clickable
 * section headers, while the wrapped adapter draws every other row. Positions are shared: getItem
 * reads the model at the same position and getCount is the wrapped adapter's count, so the model
 * lists its headers inline with the data. Header rows get their own view type, numbered one past
 * the wrapped adapter's types, plus a header layout and a title from the model. The model is held
 * weakly, and the adapter registers as its delegate but refreshes on model events only after
 * setNotifyDataSetChanged(true).
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;

public class SectionedListDataSourceAdapter extends AdapterWrapper implements IAttachable, IModelDelegate {

    private static final String TAG = SectionedListDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * These defaults are replaced by the constructor arguments.
     */
    private int _headerResID = R.layout.list_header;
    private int _headerTitleID = R.id.list_header_title;

    /**
     * Weak, so once the model is collected getModel returns null and getItem yields null for every
     * position.
     */
    private WeakReference<ISectionedModel> _modelWrapper;
    protected LayoutInflater _inflater;
    /**
     * The wrapped adapter's view type count at init time, one past its highest type; it is not
     * updated later.
     */
    protected int _sectionHeaderType;
    /**
     * Off by default, so model callbacks do not refresh the list until it is enabled.
     */
    private boolean notifyDataSetChanged;

    static class SectionHeaderViewHolder {
        public TextView textView;
    }

    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerResID, int headerTitleID) {
        super(adapter);
        _headerResID = headerResID;
        _headerTitleID = headerTitleID;
        init(context, adapter, model);
    }

    private void init(Context context, ADataSourceAdapter adapter, ISectionedModel model) {
        _inflater = LayoutInflater.from(context);

        // setSectionedModel also hands the model to the wrapped adapter and notifies observers.
        setSectionedModel(model);

        if (model != null) {
            model.addDelegate(this);
        }

        // The sectioned model must also be a Model for this cast.
        adapter.setModel((Model)model);
        _sectionHeaderType = adapter.getViewTypeCount();
    }

    public void setNotifyDataSetChanged(boolean set)
    {
        notifyDataSetChanged = set;
    }

    public void setSectionedModel(ISectionedModel model) {
        _modelWrapper = new WeakReference<ISectionedModel>(model);

        if (getWrappedAdapter() instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter)getWrappedAdapter()).setModel((Model) model);
        }
        notifyDataSetChanged();
    }

    @Override
    public ISectionedModel getModel() {
        return (_modelWrapper == null) ? null : _modelWrapper.get();
    }

    @Override
    public Object getItem(int position) {
        Object retVal = null;
        if (getModel() != null) {
            // Reads the model directly, not the wrapped adapter, so model positions must line up
            // with adapter positions.
            retVal = ((Model) getModel()).getItem(position);
        }
        return retVal;
    }

    @Override
    public int getCount() {
        return getWrappedAdapter() != null ? getWrappedAdapter().getCount() : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Adds one type for headers; the result is zero when no adapter is wrapped.
        return(getWrappedAdapter() == null) ? 0 : getWrappedAdapter().getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // Any String item is a header, and so is a list item of the header type.
        boolean header = item instanceof String || (item instanceof ListItem && ((ListItem<?>) item).getListItemType() == ListItem.ListItemType.SECTION_HEADER);
        // Example: an item "Monday" gets the header type, while an ordinary data item keeps the
        // wrapped adapter's type.
        return header ? _sectionHeaderType : getWrappedAdapter().getItemViewType(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be clicked or selected.
        return (getItemViewType(position) == _sectionHeaderType) ? false : super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = null;

        if (getItemViewType(position) == _sectionHeaderType) {
            SectionHeaderViewHolder holder;

            // A recycled view is reused only if it was built as a header, so a data row's view is
            // never used for a header.
            if (convertView == null || !(convertView.getTag() instanceof SectionHeaderViewHolder)) {

                convertView = _inflater.inflate(_headerResID, parent, false);

                holder = new SectionHeaderViewHolder();

                holder.textView = (TextView) convertView.findViewById(_headerTitleID);

                convertView.setTag(holder);
            } else {
                holder = (SectionHeaderViewHolder) convertView.getTag();
            }

            // Null or empty header text shows as an empty title; the model must still be reachable
            // here.
            String strData = getModel().getHeaderStringForPosition(position);
            holder.textView.setText((StringUtility.isNullOrEmpty(strData)) ? "" :strData);

            retView = convertView;

        } else {
            retView = getWrappedAdapter().getView(position, convertView, parent);
        }


        return retView;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when rows are inserted or removed.
        return position;
    }

    @Override
    public void modelDidFinishLoad(IModel theModel) {
        // Refreshes only when enabled through setNotifyDataSetChanged.
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void modelDidStartLoad(IModel theModel) {
        if (DEBUG) { CCLogger.log(TAG, "modelDidStartLoad"); }
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String e) {
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * A cancelled load leaves the list as it is.
     */
    @Override
    public void modelDidCancelLoad(IModel model) {

    }

    @Override
    public void modelDidChange(IModel model) {
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach() {
        // Attach and detach are forwarded only when the wrapped adapter supports them.
        if (getWrappedAdapter() instanceof IAttachable) {
            ((IAttachable) getWrappedAdapter()).onAttach();
        }
    }

    @Override
    public void onDetach() {
        if (getWrappedAdapter() instanceof IAttachable) {
            ((IAttachable) getWrappedAdapter()).onDetach();
        }
    }
}
