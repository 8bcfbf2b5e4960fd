/*
 * Receives the answer of the remove confirmation dialog and, only if the user confirmed, removes
 * the service captured at construction through the navigator.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.Service;
import com.telsaria.studio.ui.common.ConfirmListener;

class RemoveConfirmListener implements ConfirmListener {

    final Service service;
		
	final ServicesNavigator owner;
    
    RemoveConfirmListener(ServicesNavigator owner, Service service) {
        this.owner = owner;
        this.service = service;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (confirmed)
            owner.removeService(service);
    }
    
}
