// Stand-in for IntelliJ's com.intellij.openapi.components.Storage (IDE platform, not in
// kotlin-compiler): written from the @State uses, which give the storage file's path.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {

    String value() default "";
}
