package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;

class TransferClickListener implements Button.ClickListener {
    final ListBuilder owner;

    TransferClickListener(ListBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Items are added before onAction runs, so the action is reported after the transfer.
        owner.addSelected();
        owner.onAction(ActionType.TRANSFER);
    }
}
