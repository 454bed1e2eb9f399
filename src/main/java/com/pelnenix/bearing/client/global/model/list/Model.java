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
        loaded,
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

    @Override
    public abstract boolean hasMore();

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

    protected void didStartLoad() {
        state = ModelState.loading;
        for (IModelDelegate delegate : delegates) delegate.modelDidStartLoad(this);
    }

    protected void didFinishLoad() {
        state = ModelState.loaded;
        for (IModelDelegate delegate : delegates) delegate.modelDidFinishLoad(this);
    }

    protected void didFailLoadWithError(String error) {
        state = ModelState.error;
        for (IModelDelegate delegate : delegates) delegate.modelDidFailLoadWithError(this, error);
    }

    protected void didCancelLoad() {
        state = ModelState.needsReload;
        for (IModelDelegate delegate : delegates) delegate.modelDidCancelLoad(this);
    }

    protected void didChange() {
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
