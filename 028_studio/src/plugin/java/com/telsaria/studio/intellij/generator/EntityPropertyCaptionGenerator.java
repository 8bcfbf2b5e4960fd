/*
 * Builds caption lines of the form "key = caption" for an entity class or an enum, each ending in
 * a newline. For an entity it emits one line for the class, then one per property, taken from
 * single-valued annotated fields, meta-property fields, multi-valued annotated fields and
 * meta-property methods, in that order. For an enum it emits one line per constant. Any other
 * class yields an empty list.
 */
package com.telsaria.studio.intellij.generator;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

public class EntityPropertyCaptionGenerator {
    /**
     * The entity check runs before the enum check, so a class that passes both is handled as an
     * entity.
     */
    public List<String> generatePropertyCaptions(PsiClass pc) {
        List<String> captions = new ArrayList<>();
        if (MetadataUtil.isEntity(pc)) {
            collectEntityProperties(pc, captions);
        } else if (pc.isEnum()) {
            collectEnumConstants(pc, captions);
        }
        return captions;
    }

    /**
     * Keys are the simple class name joined to the property name, such as "Order" and "customer"
     * giving "Order.customer = ...".
     */
    private void collectEntityProperties(PsiClass pc, List<String> list) {
        List<PsiField> entityProperties = MetadataUtil.getAnnotatedSingleFields(pc);
        entityProperties.addAll(MetadataUtil.getMetaProperties(pc));
        entityProperties.addAll(MetadataUtil.getAnnotatedMultiFields(pc));

        String className = pc.getName();
        // The class-level line comes first and is keyed by the bare class name, with no dot.
        list.add(generateCaption(className));

        for (PsiField property : entityProperties) {
            list.add(generateCaption(className, property.getName()));
        }

        // Meta-property methods go through getMetaPropertyName, so the key comes from that call
        // rather than from the method name.
        List<PsiMethod> metaProperties = MetadataUtil.getMetaPropertyMethods(pc);
        for (PsiMethod metaProperty : metaProperties) {
            list.add(generateCaption(className, MetadataUtil.getMetaPropertyName(metaProperty)));
        }
    }

    private void collectEnumConstants(PsiClass pc, List<String> list) {
        List<PsiField> enumConstants = MetadataUtil.getEnumConstants(pc);
        String className = pc.getName();
        for (PsiField enumConstant : enumConstants) {
            list.add(generateEnumCaption(className, enumConstant.getName()));
        }
    }

    private String generateCaption(String className, String propName) {
        return String.format("%s.%s = %s\n", className, propName, NamingUtil.createPropertyDescription(propName));
    }

    private String generateEnumCaption(String className, String constName) {
        // Enum captions use convertEnumLabel instead of createPropertyDescription, so enum
        // constants and properties are worded by different rules.
        return String.format("%s.%s = %s\n", className, constName, NamingUtil.convertEnumLabel(constName));
    }

    private String generateCaption(String className) {
        return String.format("%s = %s\n", className, NamingUtil.createPropertyDescription(className));
    }
}
