package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.explorer.RelatedRemovalCallback;

/**
 * Runs after related attributes are removed while resolving a conflict, then rebuilds type options
 * and offers an inverse attribute.
 */
class RefreshCallback implements RelatedRemovalCallback {
    final DatatypeChangeListener listener;

    RefreshCallback(DatatypeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRemoved() {
        listener.editor.updateTypeOptions();
        listener.editor.offerInverseAttribute();
    }
}
