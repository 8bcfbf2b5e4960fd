package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.model.ViewModel;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.update.Update;

/**
 * Rebuilds the model from the PSI. Every instance shares the identity "view.update", so queued
 * updates collapse into one.
 */
class ViewModelSynchronization$ModelUpdate extends Update {
    final ViewModelSynchronization owner;

    ViewModelSynchronization$ModelUpdate(ViewModelSynchronization owner) {
        super("view.update");
        this.owner = owner;
    }

    @Override
    public void run() {
        // The model is built inside a non-blocking read. The presentation model is updated only on
        // the UI thread.
        ReadAction.nonBlocking(() -> new ViewModel(owner.view))
                .finishOnUiThread(ModalityState.NON_MODAL, owner.model::update)
                .submit(AppExecutorUtil.getAppExecutorService());
    }
}
