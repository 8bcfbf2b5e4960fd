// Stand-in for IntelliJ's com.intellij.lang.properties.psi.PropertiesList (Properties plug-in, not in
// kotlin-compiler): the element of a .properties file that holds its properties.
package com.intellij.lang.properties.psi;

import com.intellij.psi.PsiElement;

public interface PropertiesList extends PsiElement {
}
