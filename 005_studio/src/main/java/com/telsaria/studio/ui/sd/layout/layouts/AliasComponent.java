package com.telsaria.studio.ui.sd.layout.layouts;

import com.vaadin.ui.Component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an editable layout as standing for a standard Vaadin component: the palette and the
 * hierarchy show the aliased class's name and icon, and the initializer keeps its size.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AliasComponent {
    Class<? extends Component> value();
}
