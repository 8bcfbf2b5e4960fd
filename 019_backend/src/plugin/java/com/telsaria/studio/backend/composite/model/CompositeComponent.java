package com.telsaria.studio.backend.composite.model;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.SubTag;

/**
 * One component entry of a UI components file: its XML name, its loader class and its component
 * class.
 */
public interface CompositeComponent extends DomElement {

    @SubTag("name")
    GenericDomValue<String> getName();

    @SubTag("componentLoader")
    GenericDomValue<PsiClass> getComponentLoader();

    @SubTag("class")
    GenericDomValue<PsiClass> getComponentClass();
}
