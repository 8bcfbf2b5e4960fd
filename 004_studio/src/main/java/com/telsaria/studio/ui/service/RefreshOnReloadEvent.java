/*
 * Runnable that rebuilds the navigator's tree, passed to app.accessSynchronously when services
 * have been reloaded.
 */
package com.telsaria.studio.ui.service;

class RefreshOnReloadEvent implements Runnable {
	
	final ServicesNavigator owner;
	
    RefreshOnReloadEvent(ServicesNavigator owner) {
    	this.owner = owner;
	}

	@Override
    public void run() {
		this.owner.refreshTree();
    }
}
