// Stand-in for IntelliJ's com.intellij.util.xml.TagValue (XML DOM framework, not in
// kotlin-compiler): marks the DOM method that gives the tag's text.
package com.intellij.util.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TagValue {
}
