/*
 * Runnable that rebuilds the navigator's tree, passed to app.accessSynchronously when a project
 * change reports the services list changed.
 */
package com.telsaria.studio.ui.service;

class RefreshOnServicesEvent implements Runnable {
	
	final ServicesNavigator owner;
	
    RefreshOnServicesEvent(ServicesNavigator owner) {
    	this.owner = owner;
	}

	@Override
    public void run() {
		this.owner.refreshTree();
    }
}
