/*
 * Runnable that rebuilds the navigator's tree, passed to app.accessSynchronously after a service
 * removal event.
 */
package com.telsaria.studio.ui.service;

class RefreshOnServiceEvent implements Runnable {
	
	final ServicesNavigator owner;
	
    RefreshOnServiceEvent(ServicesNavigator owner) {
    	this.owner = owner;
	}

	@Override
    public void run() {
		this.owner.refreshTree();
    }
}
