/*
 * Client-to-server call sent when the dock button is clicked, carrying the docked flag.
 */
package com.telsaria.studio.ui.client.split;

import com.vaadin.shared.communication.ServerRpc;

public interface SplitPanelServerRpc extends ServerRpc {
	void onDockButtonClick(boolean docked);
}
