/*
 * Client-to-server calls that report a selection by its address and control flag, and an info-bar
 * action by its id.
 */
package com.telsaria.studio.ui.client.layouteditor;

import com.vaadin.shared.communication.ServerRpc;

public interface LayoutEditorServerRpc extends ServerRpc {
	void onSelect(String xPathAddress, boolean isControl);
	void infoBarActionPerformed(String actionId);
}
