/*
 * Base for properties of Type.OBJECT that apply to exactly one base class. Subclasses build an
 * ObjectPropertyHandler from the component, app, screen and navigation listener, and still supply
 * getValue and setValue.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.NavigationListener;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.vaadin.ui.Component;

/**
 * Special property that designates a reference to some object.
 */
public abstract class ObjectComponentProperty extends ComponentProperty {

    public ObjectComponentProperty(String property, Object defaultValue, Class<?> validBaseClass) {
        super(property, Type.OBJECT, defaultValue, validBaseClass);
    }

    public abstract ObjectPropertyHandler createHandler(Component component, App app, Screen screen,
                                                        NavigationListener navigationListener);

}
