package com.telsaria.studio.ui.sd.layout.gui;

import com.vaadin.ui.Component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation indicates that this class is a wrapper on a vaadin {@link Component}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VaadinComponent {
    /**
     * The wrapped Vaadin component class. Runtime retention lets it be read by reflection.
     */
    Class<? extends Component> value();
}
