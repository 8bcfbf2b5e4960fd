/*
 * Offers the constants of an enum as the fixed options of a property. The enum is looked up once,
 * at construction, from the parameter type of the property's setter, and kept as a smart pointer.
 * getOptions then reads through that pointer on each call, so the options follow the enum's
 * current fields.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class StudioEnumerationComponentProperty extends StudioComponentProperty {
    /**
     * Stays null when there is no setter, or when its single parameter is not an enum.
     */
    private SmartPsiElementPointer<PsiClass> enumPointer;

    public StudioEnumerationComponentProperty(String property, Object defaultValue,
                                              PsiClass componentClass, @Nullable PsiMethod setMethod, String caption,
                                              boolean required, boolean editable) {
        super(property, StudioPropertyType.ENUMERATION, ComponentProperty.Type.STRING,
              defaultValue, componentClass, caption, required, editable);
        processPropertyMethod(setMethod);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        return ComponentProperty.OptionsType.STRICT;
    }

    /**
     * Example: for an optional property whose setter takes an enum with constants LEFT and RIGHT,
     * the options are "", "LEFT" and "RIGHT", in that order. A required property gets only the two
     * names.
     */
    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        Set options = new LinkedHashSet();
        if (!isRequired()) {
            options.add("");
        }
        // The pointer's element can be null, so both the pointer and its target are checked.
        // Without a qualified name, the field-type test below cannot run.
        if (enumPointer != null && enumPointer.getElement() != null) {
            if (enumPointer.getElement().getQualifiedName() != null) {
                PsiClass element = enumPointer.getElement();

                for (PsiField field : element.getAllFields()) {
                    // A field counts only when the text of its declared type equals the enum's
                    // qualified name. This keeps the enum's constants and skips fields of any
                    // other type.
                    if (field.getType().equalsToText(element.getQualifiedName())) {
                        options.add(field.getName());
                    }
                }
            }
        }
        return options;
    }

    /**
     * Only a setter with exactly one parameter, whose class type resolves to an enum, sets
     * enumPointer; in every other case it stays null. The pointer is created inside
     * MetadataUtil.ra for the setter's project.
     */
    private void processPropertyMethod(@Nullable PsiMethod setMethod) {
        if (setMethod == null) {
            return;
        }

        PsiParameterList parameterList = setMethod.getParameterList();
        PsiParameter[] parameters = parameterList.getParameters();
        if (parameters.length == 1) {
            PsiParameter parameter = parameters[0];
            if (parameter.getType() instanceof PsiClassType) {
                PsiClassType parameterType = (PsiClassType) parameter.getType();
                PsiClass enumClass = parameterType.resolve();
                if (enumClass != null && enumClass.isEnum()) {
                    this.enumPointer = MetadataUtil.ra(() -> SmartPointerManager.getInstance(setMethod.getProject()).createSmartPsiElementPointer(enumClass));
                }
            }
        }
    }
}
