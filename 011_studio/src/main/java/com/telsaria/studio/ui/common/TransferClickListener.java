package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class TransferClickListener implements Button.ClickListener {
    final ListBuilder owner;

    TransferClickListener(ListBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Items are added before fireChange runs, so the action is reported after the transfer.
        owner.transferSelected();
        owner.fireChange(ListBuilder.ChangeType.TRANSFER);
    }
}
