// Stands in for IntelliJ's com.intellij.lang.properties.psi.impl.PropertiesListImpl (Properties plug-in,
// not in kotlin-compiler): the element of a .properties file that holds its properties.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.properties.psi.PropertiesList;

public class PropertiesListImpl extends ASTWrapperPsiElement implements PropertiesList {

    public PropertiesListImpl(ASTNode node) {
        super(node);
    }
}
