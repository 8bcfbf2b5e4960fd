// Stand-in for IntelliJ's com.intellij.util.xml.SubTagsList (XML DOM framework, not in
// kotlin-compiler): a DOM collection mixing sub-tags of several names; tagName picks the one a
// getter or adder is for.
package com.intellij.util.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubTagsList {
    String[] value();

    String tagName() default "";
}
