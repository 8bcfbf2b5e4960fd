/*
 * Builds completion items for entity properties and classes. A field is shown by name with its
 * type, a getter is shown as the property name it implies, and a class is shown by simple name
 * with its package. getFieldType is also used by the JPQL provider for persistent-field items, so
 * any change to its format shows up there too.
 */
package com.telsaria.studio.intellij.completion;

import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class ClassPropertyCompletionHelper {
    public static LookupElement createLookupElement(PsiField field) {
        // The type text may name both the field type and a differing getter type, as worked out in
        // getFieldType.
        String type = getFieldType(field);
        return CubaLookupElements.element(field.getName(), type);
    }

    public static LookupElement createLookupElement(PsiMethod method) {
        PsiType retType = method.getReturnType();
        // A method with no return type, such as a constructor, gets an empty type text instead of
        // null.
        String type = retType != null ? retType.getPresentableText() : "";
        return CubaLookupElements.element(toFieldName(method.getName()), type);
    }

    /**
     * A class shown under its simple name with its package; the qualified name is inserted. Null
     * for a class without a qualified name (the item EntityClassReference makes for an entity).
     */
    public static LookupElementBuilder createLookupElement(PsiClass aClass) {
        String className = aClass.getQualifiedName();
        if (className == null) {
            return null;
        }
        // The package is wrapped in parentheses only when it is non-empty; a null or empty value
        // is passed on unwrapped as the grey text.
        String classPackage = NamingUtil.getPackageName(className);
        if (!StringUtils.isEmpty(classPackage)) {
            classPackage = "(" + classPackage + ")";
        }
        return LookupElementBuilder.create(className)
                .withLookupStrings(Arrays.asList(className, aClass.getName()))
                .withPresentableText(aClass.getName())
                .withIcon(AllIcons.Nodes.Class)
                .withTypeText(classPackage, true);
    }

    /**
     * Strips a leading "get" and lowercases the next letter only if it is upper case: "getName"
     * gives "name", "getURL" gives "uRL", "gettysburg" gives "tysburg", "get" alone gives "", and
     * "isActive" is returned unchanged.
     */
    private static String toFieldName(String methodName) {
        String getPrefix = "get";
        if (methodName.startsWith(getPrefix)) {
            String fieldName = methodName.substring(getPrefix.length());
            if (fieldName.length() > 0 && Character.isUpperCase(fieldName.charAt(0))) {
                return Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1);
            } else {
                return fieldName;
            }
        } else {
            return methodName;
        }
    }

    public static String getFieldType(PsiField field) {
        String fieldType = field.getType().getPresentableText();
        PsiClass owner = field.getContainingClass();
        if (owner == null) {
            return fieldType;
        }
        // Searches only methods declared in the owner itself, since false leaves out superclasses,
        // for a getter named from the capitalised field name.
        PsiMethod[] methods = owner.findMethodsByName("get" + StringUtil.capitalize(field.getName()), false);
        for (PsiMethod method : methods) {
            // Only the first parameterless overload is checked, and the break ends the loop
            // whether or not its type differed. For example, a Long field whose getter returns
            // String yields "Long (String)".
            if (method.getParameterList().getParametersCount() == 0) {
                PsiType retType = method.getReturnType();
                String retTypeText = retType != null ? retType.getPresentableText() : null;
                if (retTypeText != null && !fieldType.equals(retTypeText)) {
                    return String.format("%s (%s)", fieldType, retTypeText);
                }
                break;
            }
        }
        return fieldType;
    }
}
