package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose rows include section headers; T is the type of its data rows.
 */
public interface ISectionedModel<T> extends IModel {
    /** The header text of the header row at position. */
    String getHeaderStringForPosition(int position);

    void addDelegate(IModelDelegate delegate);
}
