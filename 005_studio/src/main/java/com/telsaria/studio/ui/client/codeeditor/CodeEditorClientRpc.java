/*
 * Declares a server-to-client call that tells the code editor to reset its edit history.
 */
package com.telsaria.studio.ui.client.codeeditor;

import com.vaadin.shared.communication.ClientRpc;

public interface CodeEditorClientRpc extends ClientRpc {
	void resetEditHistory();
}
