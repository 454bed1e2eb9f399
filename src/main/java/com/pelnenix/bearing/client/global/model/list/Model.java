package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list models: a load state and the delegates that hear about it. Subclasses load in
 * loadWithMore and report through didStartLoad, didFinishLoad, didFailLoadWithError and
 * didChange. T is the type of the data the model holds.
 */
public abstract class Model<T> implements IModel {

    public enum ModelState {
        needsReload,
        loading,
        loadingMore,
        loaded,
        empty,
        error
    }

    private ModelState state = ModelState.needsReload;
    private final CopyOnWriteArrayList<IModelDelegate> delegates = new CopyOnWriteArrayList<IModelDelegate>();

    public abstract int getCount();

    public abstract Object getItem(int position);

    @Override
    public abstract void loadWithMore(boolean more);

    @Override
    public abstract boolean isEmpty();

    /** More rows are to come while loading or before the first load. */
    @Override
    public boolean hasMore() {
        return state == ModelState.loading || state == ModelState.needsReload;
    }

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    public boolean isLoading() {
        return state == ModelState.loading;
    }

    public boolean isLoaded() {
        return state == ModelState.loaded;
    }

    @Override
    public void addDelegate(IModelDelegate delegate) {
        if (delegate != null) {
            delegates.addIfAbsent(delegate);
        }
    }

    @Override
    public void removeDelegate(IModelDelegate delegate) {
        delegates.remove(delegate);
    }

    /** A running load is given up; it counts as not loaded. */
    @Override
    public void cancel() {
        if (state == ModelState.loading) {
            didCancelLoad();
        }
    }

    public void didStartLoad() {
        state = ModelState.loading;
        for (IModelDelegate delegate : delegates) delegate.modelDidStartLoad(this);
    }

    public void didFinishLoad() {
        state = ModelState.loaded;
        for (IModelDelegate delegate : delegates) delegate.modelDidFinishLoad(this);
    }

    public void didFailLoadWithError(String error) {
        state = ModelState.error;
        for (IModelDelegate delegate : delegates) delegate.modelDidFailLoadWithError(this, error);
    }

    public void didCancelLoad() {
        state = ModelState.needsReload;
        for (IModelDelegate delegate : delegates) delegate.modelDidCancelLoad(this);
    }

    public void didChange() {
        for (IModelDelegate delegate : delegates) delegate.modelDidChange(this);
    }

    /** Writes the state; a model restored while loading must load again. */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString((state == ModelState.loading ? ModelState.needsReload : state).name());
    }

    protected void readFromParcel(Parcel in) {
        String name = in.readString();
        state = name != null ? ModelState.valueOf(name) : ModelState.needsReload;
    }
}
