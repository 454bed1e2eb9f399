/*
 * Wraps a base RecyclerView adapter and interleaves section header rows into its items.
 * initWithCursor walks a Cursor on an AsyncTask, starting a new section for each title from
 * generateTitle not seen before, and records headers and cursor positions in the
 * SectionParcelable's tracker; that tracker then maps every adapter position to either a section
 * index or a base position. Headers use view type 0 and base types are shifted up by one. The
 * parcel and a load state code are handed out and taken back across instance state.
 */
package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.schedule.LoaderStates;
import com.pelnenix.util.CCLogger;

public abstract class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = SimpleSectionedRecyclerViewAdapter.class.getSimpleName();

    /**
     * Set to an empty parcel whenever construction, restore or a finished task would leave it
     * null; a null task result is replaced only after doAfter runs.
     */
    private SectionParcelable sectionParcelable;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;
    /**
     * True until the base adapter reports a change; while false, the row count comes from the base
     * adapter instead of the tracker.
     */
    private boolean valid = true;
    private AsyncTask<Void, Void, SectionParcelable> task;
    /**
     * Load state code; 2 marks finished and 3 cancelled, as set by the task and cancel.
     */
    private int state = 0;

    public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable section) {
        this.sectionParcelable = section;
        if (sectionParcelable == null) {
            sectionParcelable = new SectionParcelable();
        }

        this.baseAdapter = baseAdapter;
        this.baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                SimpleSectionedRecyclerViewAdapter.this.valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                // Relays base changes so headers and rows are rebound together.
                notifyDataSetChanged();
            }
        });
    }

    public void initWithCursor(final Cursor data, final String column, final Runnable doAfter) {
        task = new AsyncTask<Void, Void, SectionParcelable>() {
            @Override
            protected SectionParcelable doInBackground(Void... params) {
                SectionParcelable parcel = null;
                try {
                    // An empty or already closed cursor leaves parcel null.
                    if (!data.isClosed() && data.moveToFirst()) {
                        parcel = new SectionParcelable();
                        do {
                            String value = generateTitle(data, column);
                            // Titles are compared against every earlier section, not only the
                            // previous one: titles A, A, B yield header 0, rows 0 and 1, header 1,
                            // row 2, while A, B, A adds no header before row 2.
                            if (!parcel.sections.contains(value)) {
                                parcel.tracker.addHeader(parcel.sections.size());
                                parcel.sections.add(value);
                            }
                            // Checked per row so cancel stops the walk early; onCancelled then
                            // runs instead of onPostExecute.
                            if (isCancelled()) return null;
                            parcel.tracker.addData(data.getPosition());
                        } while (data.moveToNext());
                    }
                } catch (StaleDataException | net.sqlcipher.StaleDataException | IllegalStateException e) {
                    // cursor is closed, return null parcel
                    CCLogger.warn(TAG, "doInBackground: ", "cursor closed prematurely");
                    // A cursor closed mid-walk ends up like an empty one, with no parcel.
                    parcel = null;
                }

                return parcel;
            }

            @Override
            protected void onCancelled(SectionParcelable sectionParcelable) {
                super.onCancelled(SimpleSectionedRecyclerViewAdapter.this.sectionParcelable);
                // Marks the load cancelled, clears task and refreshes the rows on the main thread.
                setState(3); // cancelled
                task = null;
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(SectionParcelable sectionParcelable) {
                super.onPostExecute(sectionParcelable);
                setState(2); // finished

                // doAfter sees the new parcel, possibly null, before the empty fallback is
                // applied.
                setSectionParcelable(sectionParcelable);
                if (doAfter != null)
                    doAfter.run();
                if (SimpleSectionedRecyclerViewAdapter.this.sectionParcelable == null) {
                    SimpleSectionedRecyclerViewAdapter.this.sectionParcelable = new SectionParcelable();
                }

                task = null;
                notifyDataSetChanged();
            }

        };

        task.execute();
    }

    public abstract String generateTitle(Cursor cursor, String column);

    public void cancel() {

        // Only cancels when LoaderStates reports the state as cancellable and a task exists;
        // cancel(true) may interrupt the background thread.
        if (!LoaderStates.isCancellable(state)) {
            CCLogger.warn(TAG, "cancel: ", "called to cancel but was not loading");
        } else if (task != null) {
            task.cancel(true);
            setState(3); // cancelled
        }

    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSectionParcelable(SectionParcelable sectionParcelable) {
        this.sectionParcelable = sectionParcelable;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int typeView) {
        RecyclerView.ViewHolder holder;
        // Type 0 is the header; any other type came from getItemViewType adding one to the base
        // type, so it is shifted back here.
        if (typeView == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_header_nue, viewGroup, false);
            holder = new SectionViewHolder(view);
        } else {
            holder = baseAdapter.onCreateViewHolder(viewGroup, typeView - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        // For a header the tracker value is an index into sections; for a data row it is the base
        // adapter position.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(
                    sectionParcelable.sections.get(sectionParcelable.tracker.get(position)));
        } else {
            baseAdapter.onBindViewHolder(sectionViewHolder, sectionParcelable.tracker.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty tracker, positions pass straight to the base adapter unchanged.
        return sectionParcelable.tracker.isEmpty() ? baseAdapter.getItemViewType(position)
                : isSectionHeaderPosition(position)
                ? 0
                : baseAdapter.getItemViewType(sectionParcelable.tracker.get(position)) + 1;
    }

    public boolean isSectionHeaderPosition(int position) {
        return (!sectionParcelable.tracker.isEmpty() && sectionParcelable.tracker.isHeader(position));
    }

    @Override
    public long getItemId(int position) {
        // The tracker value serves as id, so a data row's id is its base position.
        return sectionParcelable.tracker.isEmpty() ? position : sectionParcelable.tracker.get(position);
    }

    @Override
    public int getItemCount() {
        return (valid ? sectionParcelable.tracker.size() : baseAdapter.getItemCount());
    }

    public int getState() {
        return state;
    }

    public SectionParcelable onSaveInstanceState() {
        SectionParcelable parcel = null;
        // A cancelled load saves nothing, so a later restore starts from an empty parcel;
        // otherwise the current state code is stored in the parcel for onRestoreInstanceState.
        if (state == 3) { // cancelled
            parcel = null;
        } else {
            if (sectionParcelable != null) {
                sectionParcelable.setState(state);
            }
            parcel = sectionParcelable;
        }
        return parcel;
    }

    public void onRestoreInstanceState(SectionParcelable parcel) {
        this.sectionParcelable = parcel;
        // A null parcel gives an empty one and leaves state and views as they were.
        if (sectionParcelable == null) {
            sectionParcelable = new SectionParcelable();
        } else {
            this.state = sectionParcelable.getState();
            notifyDataSetChanged();
        }
    }

    /**
     * Header row holder; ButterKnife fills title from list_header_title.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.list_header_title)
        public TextView title;

        public SectionViewHolder(View itemView) {
            super(itemView);

            ButterKnife.inject(this, itemView);
        }

    }

}
