// Stand-in for IntelliJ's com.intellij.lang.properties.psi.Property (Properties plug-in, not in
// kotlin-compiler): a key/value entry of a .properties file as PSI.
package com.intellij.lang.properties.psi;

import com.intellij.lang.properties.IProperty;
import com.intellij.psi.PsiNamedElement;

public interface Property extends IProperty, PsiNamedElement {

    @Override
    PsiNamedElement setName(String name);
}
