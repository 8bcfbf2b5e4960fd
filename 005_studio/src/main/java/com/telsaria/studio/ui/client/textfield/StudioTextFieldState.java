/*
 * Text-field state that adds a readOnlyFocusable flag, marked @NoLayout so that changing it needs
 * no layout pass.
 */
package com.telsaria.studio.ui.client.textfield;

import com.vaadin.shared.annotations.NoLayout;
import com.vaadin.shared.ui.textfield.AbstractTextFieldState;

public class StudioTextFieldState extends AbstractTextFieldState {
	@NoLayout
	public boolean readOnlyFocusable;
}
