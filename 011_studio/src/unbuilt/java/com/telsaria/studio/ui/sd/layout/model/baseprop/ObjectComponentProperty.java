/*
 * Base for OBJECT-typed properties with a single valid base class, whose values are edited through
 * a handler that createHandler builds from the component, app, screen and code navigator.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.CodeNavigator;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.vaadin.ui.Component;

public abstract class ObjectComponentProperty extends ComponentProperty {
    public ObjectComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    public abstract ObjectPropertyHandler createHandler(Component component, App app, Screen screen, CodeNavigator codeNavigator);
}
