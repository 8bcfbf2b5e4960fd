/*
 * A runtime annotation for model classes. It binds a model to one or more Vaadin component classes
 * and to an XML element name, with an optional namespace URI and prefix that default to empty
 * strings.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.vaadin.ui.Component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ForComponent {
    Class<? extends Component>[] classes();
    String name();
    String namespaceUri() default "";
    String namespacePrefix() default "";
}
