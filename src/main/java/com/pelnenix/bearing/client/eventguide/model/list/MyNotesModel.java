/*
 * Loads the user's notes from the local store and serves them as a list model that can be saved to
 * and restored from a Parcel. A new instance starts in needsReload. loadWithMore then queries
 * CompassItem rows of share type NOTE that are not marked deleted, and brackets that query with
 * didStartLoad and didFinishLoad. hasMore reports true only while there are no rows and a load is
 * pending or running. The Parcel methods write the base state first and the list after it, and
 * read them back in the same order.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

public class MyNotesModel extends Model<List<CompassItem>> implements Parcelable
{
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;
    private static final String TAG = MyNotesModel.class.getSimpleName();

    private List<CompassItem> data;
    //region Creator<MyNotesModel> CREATOR
    public static final Creator<MyNotesModel> CREATOR = new Creator<MyNotesModel>()
    {
        @Override
        public MyNotesModel createFromParcel(Parcel in)
        {
            return new MyNotesModel(in);
        }

        @Override
        public MyNotesModel[] newArray(int size)
        {
            return new MyNotesModel[size];
        }
    };

    public MyNotesModel(Parcel in){
        readFromParcel(in);

    }
    //endregion

    public MyNotesModel()
    {
        // Starting in needsReload makes hasMore return true until a load produces rows.
        setState(ModelState.needsReload);
    }

    //region Model Abstract Method Implementations
    @Override
    public int getCount()
    {
        return data != null ? data.size() : 0;
    }

    @Override
    public CompassItem getItem(int position)
    {
        // Returns null only while data is unset; a position outside the list throws from List.get.
        return data != null ? data.get(position) : null;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        didStartLoad();
        // The criteria read "share_type = ? and ( status != ? OR status IS NULL )". The IS NULL
        // branch is needed because in SQL a NULL status fails "!= ?", so notes with no status
        // would be dropped without it.
        StringBuilder criteria = new StringBuilder();
        criteria.append("share_type").append(" = ? ");
        criteria.append(" and ").append(" ( ").append("status").append(" != ? ");
        criteria.append(" OR ").append("status").append(" IS NULL ").append(")");

        // The bound values follow placeholder order: NOTE for share_type, then deleted for status.
        // Newest updates come first. The query runs on the calling thread and replaces data
        // outright.
        data = CompassItem.findByCriteria(CompassItem.class, criteria.toString(), new String[]{CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()}, String.format("%s DESC", "updated_at"));
        didFinishLoad();
    }

    @Override
    public boolean isEmpty()
    {
        // Null data counts as empty because getCount returns 0 for it.
        return getCount() == 0;
    }

    @Override
    public boolean hasMore()
    {
        // Example: a fresh instance has null data and state needsReload, so the result is true.
        // After a load returning 3 notes it is false. In the error state with no rows it is also
        // false.
        boolean hasMore = false;
        if (data != null && data.size() > 0)
        {
            hasMore = false;
        }
        else if (getState() != ModelState.error)
        {
            if (getState() == ModelState.loading || getState() == ModelState.needsReload)
            {
                hasMore = true;
            }
        }
        if (DEBUG) CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
        return hasMore;
    }
    //endregion

    /**
     * Parcelable Methods
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The list goes after the base fields; readFromParcel must read in that same order.
        parcel.writeList(this.data);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // A new list is made before reading, so data is never null after a restore, even if the
        // parcel held no notes.
        this.data = new ArrayList<CompassItem>();
        in.readList(this.data,CompassItem.class.getClassLoader());

    }
}
