/*
 * Label-based designer component for the main window's user indicator; the constructor presets its
 * text to User, and it reports a fixed qualified class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.mw;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.Label;

@VaadinComponent(Label.class)
@DisplayName("userIndicator")
public class UserIndicator extends BaseMainLabel {

	public UserIndicator() {
		super();
		setValue("User");
	}

	@Override
	public String getClassQualifiedName() {
    	return "com.telsaria.cuba.gui.components.mainwindow.UserIndicator";
	}

    
}
