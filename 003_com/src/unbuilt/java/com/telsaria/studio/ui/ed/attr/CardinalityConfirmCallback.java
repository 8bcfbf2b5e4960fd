package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.explorer.RelatedRemovalCallback;

class CardinalityConfirmCallback implements RelatedRemovalCallback {

    final CardinalityListener owner;

    CardinalityConfirmCallback(CardinalityListener listener) {
        this.owner = listener;
    }

    @Override
    public void onRemoved() {
        owner.editor.updateTypeOptions();
        owner.editor.offerInverseAttribute();
    }
}
