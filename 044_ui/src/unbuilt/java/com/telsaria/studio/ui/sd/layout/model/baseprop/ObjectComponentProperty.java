/*
 * Base for properties whose value is a structured object rather than a plain attribute. The type
 * is fixed to OBJECT, a single base class limits where it applies, and subclasses create the
 * handler that edits it.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.vaadin.ui.Component;

public abstract class ObjectComponentProperty extends ComponentProperty {
    public ObjectComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    public abstract ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator codeNavigator);
}
