/*
 * Shared suggester state that adds an Enter-key handler flag, off by default.
 */
package com.telsaria.studio.ui.client.codeeditor;

import org.vaadin.aceeditor.client.SuggesterState;

public class StudioSuggesterState extends SuggesterState {
	public boolean cutEnterKeyHandler = false;
}
