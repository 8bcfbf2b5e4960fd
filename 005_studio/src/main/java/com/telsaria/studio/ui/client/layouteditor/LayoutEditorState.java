/*
 * Shared state for the layout canvas, holding connectors for the root and the active component and
 * a set of info-bar actions, each with an id, icon and description.
 */
package com.telsaria.studio.ui.client.layouteditor;

import com.vaadin.shared.AbstractComponentState;
import com.vaadin.shared.Connector;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class LayoutEditorState extends AbstractComponentState {
	public Connector root;
	public Connector activeComponent;
	public Set<ActionInfo> infoBarActions;

	{
		primaryStyleName = "v-editorcanvas";
		// LinkedHashSet keeps the actions in the order they were added, and ActionInfo keeps
		// Object's equals.
		infoBarActions = new LinkedHashSet<>();
	}

	public static class ActionInfo implements Serializable{
		public String id;
		public String icon;
		public String description;
	}
}
