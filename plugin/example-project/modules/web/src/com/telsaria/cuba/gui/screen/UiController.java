/*
 * Annotation giving a screen controller its id, which may be left unset.
 */
package com.telsaria.cuba.gui.screen;

public @interface UiController {
    String value() default "";
}
