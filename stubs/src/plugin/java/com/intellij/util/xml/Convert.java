// Stand-in for IntelliJ's com.intellij.util.xml.Convert (XML DOM framework, not in
// kotlin-compiler): names the Converter that turns a DOM value's text into its typed value.
package com.intellij.util.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Convert {
    Class<? extends Converter> value();
}
