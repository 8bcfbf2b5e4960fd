// Stand-in for IntelliJ's com.intellij.lang.properties.IProperty (Properties plug-in, not in
// kotlin-compiler): one key/value entry of a .properties file; only the members the callers use.
package com.intellij.lang.properties;

import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.psi.PsiElement;

public interface IProperty {
    String getName();

    String getKey();

    String getValue();

    String getUnescapedValue();

    void setValue(String value);

    PsiElement getPsiElement();

    PropertiesFile getPropertiesFile();

    PsiElement setName(String name);
}
