/*
 * Runnable that rebuilds the navigator's tree, passed to app.accessSynchronously after a service
 * rename.
 */
package com.telsaria.studio.ui.service;

class RefreshOnNameChange implements Runnable {
	
	final ServicesNavigator owner;
	
    RefreshOnNameChange(ServicesNavigator owner) {
    	this.owner = owner;
	}

	@Override
    public void run() {
		this.owner.refreshTree();
    }
}
