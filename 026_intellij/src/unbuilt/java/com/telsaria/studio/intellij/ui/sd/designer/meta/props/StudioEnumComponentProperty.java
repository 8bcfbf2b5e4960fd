/*
 * Enumeration property whose allowed values are the constant names of a Java enum. The enum is
 * found once, in the constructor, from the single parameter of the given PSI method. Each call to
 * getOptions then looks the enum up by qualified name in the screen's project. When the property
 * is optional and has no default, an empty string leads the options so the value can be cleared.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StudioEnumComponentProperty extends StudioComponentProperty {

    /**
     * Stays null when no method was given or its parameter is not a resolvable enum; getOptions
     * then offers at most the empty entry.
     */
    private String enumClassFqn;

    public StudioEnumComponentProperty(StudioPropertyInfo propertyInfo,
                                       @Nullable PsiMethod propertyMethod) {

        super(propertyInfo, StudioPropertyType.ENUMERATION, ComponentProperty.Type.STRING);
        processPropertyMethod(propertyMethod);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        Set<Object> result = new LinkedHashSet<>();
        // Added first so the blank choice leads; required properties, or ones with a default,
        // never get it.
        if (!isRequired() && getDefaultValue() == null) {
            result.add("");
        }
        if (enumClassFqn != null) {
            // A lookup miss returns null and leaves only the optional blank entry.
            PsiClass enumClass = EnumSearch.getInstance(screen.getProject()).findByQualifiedName(enumClassFqn);
            if (enumClass != null) {
                for (PsiField enumField : enumClass.getAllFields()) {
                    // Keeps only fields whose declared type is the enum itself, so other fields
                    // declared on the enum are not offered; e.g. enum Mode {A, B; static int
                    // count} yields A and B.
                    if (enumField.getType().equalsToText(enumClass.getQualifiedName())) {
                        result.add(enumField.getName());
                    }
                }
            }
        }
        return result;
    }

    private void processPropertyMethod(@Nullable PsiMethod psiMethod) {
        if (psiMethod == null) {
            return;
        }

        PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
        // Only a one-argument method counts; a method with zero or two parameters leaves
        // enumClassFqn null.
        if (parameters.length == 1
                && parameters[0].getType() instanceof PsiClassType) {
            PsiClass paramClass = ((PsiClassType) parameters[0].getType()).resolve();
            if (paramClass != null && paramClass.isEnum()) {
                enumClassFqn = paramClass.getQualifiedName();
            }
        }
    }
}
