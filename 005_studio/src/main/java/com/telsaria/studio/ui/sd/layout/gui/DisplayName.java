package com.telsaria.studio.ui.sd.layout.gui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type with this annotation will be use this name in WYSIWYG, instead of auto generated.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DisplayName {
    /**
     * Name used in the editor. Runtime retention lets it be read by reflection, and it applies to
     * types only.
     */
    String value();

    /**
     * Whether the palette shows value() as the icon caption instead of the class's simple name.
     */
    boolean useValueAsCaption() default false;
}
