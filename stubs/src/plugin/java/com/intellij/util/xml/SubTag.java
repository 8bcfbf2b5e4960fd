// Stand-in for IntelliJ's DOM annotation com.intellij.util.xml.SubTag (XML DOM framework, not in
// kotlin-compiler): written from the callers, which name the XML tag or attribute of a getter.
package com.intellij.util.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubTag {
    String value();
}
