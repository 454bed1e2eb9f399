package com.pelnenix.bearing.client.global.model.list;

/**
 * Hears a model's load cycle and changes.
 */
public interface IModelDelegate {
    void modelDidStartLoad(IModel model);

    void modelDidFinishLoad(IModel model);

    void modelDidFailLoadWithError(IModel model, String error);

    void modelDidCancelLoad(IModel model);

    void modelDidChange(IModel model);

    /** The model this delegate shows. */
    IModel getModel();
}
