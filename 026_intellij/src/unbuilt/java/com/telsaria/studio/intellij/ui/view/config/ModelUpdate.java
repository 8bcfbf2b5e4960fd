/*
 * Queued request that rebuilds the view model off the UI thread and hands it to the owning
 * synchronization's model. run builds a ViewModel in a non-blocking read action only while the
 * view's XML tag is still attached to a file, then applies it on the UI thread in non-modal state.
 * A null result leaves the model untouched.
 */
package com.telsaria.studio.intellij.ui.view.config;

import com.telsaria.studio.backend.model.ViewModel;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.update.Update;

class ModelUpdate extends Update {
    final ViewModelSynchronization synchronization;

    ModelUpdate(ViewModelSynchronization synchronization) {
        // Every instance shares the identity "view.update", so a merging update queue can collapse
        // repeated requests into one.
        super("view.update");
        this.synchronization = synchronization;
    }

    @Override
    public void run() {
        ReadAction.nonBlocking(() -> {
            XmlTag viewTag = synchronization.view.getConfigItem().getXmlTag();
            // A tag that is not an AST node, or has no containing file, counts as detached, and no
            // model is built for it.
            if (viewTag instanceof ASTNode && SharedImplUtil.getContainingFile(((ASTNode) viewTag)) != null)
                return new ViewModel(synchronization.view);
            return null;
        })
                .finishOnUiThread(ModalityState.NON_MODAL, model -> {
                    if (model != null) {
                        synchronization.model.update(model);
                    }
                })
                .submit(AppExecutorUtil.getAppExecutorService());
    }
}
