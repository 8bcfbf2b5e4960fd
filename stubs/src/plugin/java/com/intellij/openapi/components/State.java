// Stand-in for IntelliJ's com.intellij.openapi.components.State (IDE platform, not in
// kotlin-compiler): written from the annotated components, which name their state and its storages
// and may ask for a bundled default state (defaultStateAsResource).
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {

    String name();

    Storage[] storages() default {};

    boolean defaultStateAsResource() default false;
}
