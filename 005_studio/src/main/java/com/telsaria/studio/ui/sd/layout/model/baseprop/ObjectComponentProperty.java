/*
 * Abstract base for OBJECT-kind properties, which are edited through a handler that each subclass
 * builds per component with createHandler.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.vaadin.ui.Component;

public abstract class ObjectComponentProperty extends ComponentProperty {

	public ObjectComponentProperty(String property,
			Object defaultValue, Class<?> validBaseClass) {
		// Takes exactly one valid base class, unlike the varargs constructors of the other
		// properties.
		super(property, Type.OBJECT, defaultValue, validBaseClass);
	}
	
	public abstract ObjectPropertyHandler createHandler(final Component component,
			final App app, final Screen screen, final CodeNavigator codeNavigator);
}
