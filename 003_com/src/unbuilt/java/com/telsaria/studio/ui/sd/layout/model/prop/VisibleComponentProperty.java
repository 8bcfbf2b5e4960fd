/*
 * Boolean "visible" property with a default of true, applied to Visibility classes unless they
 * implement VisibilityNotSupported. Reflection is pointed at isComponentVisible and
 * setComponentVisible through the overridden accessor names.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Visibility;
import com.telsaria.studio.ui.sd.layout.gui.VisibilityNotSupported;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;

public class VisibleComponentProperty extends BooleanComponentProperty {
	public static final String VISIBLE = "visible";

	public VisibleComponentProperty() {
		super(VISIBLE, Boolean.TRUE, Visibility.class);
	}
	
    @Override
    public boolean isValid(Class componentClass) {
    	return super.isValid(componentClass) &&
    			!(VisibilityNotSupported.class.isAssignableFrom(componentClass));
    }

    @Override
	public String getGetterName() {
		return "isComponentVisible";
	}
	
    @Override
	public String getSetterName() {
		return "setComponentVisible";
	}
}
