/*
 * Shared code-editor state that adds a tab-key handling flag, on by default.
 */
package com.telsaria.studio.ui.client.codeeditor;

import org.vaadin.aceeditor.client.AceEditorState;

public class CodeEditorState extends AceEditorState {
	public boolean handleTabKey = true;
}
