/*
 * Holds one completion candidate: the property name, its pieces split on dots and underscores for
 * matching, and, for names taken from a config method, a smart pointer back to that method.
 */
package com.telsaria.studio.intellij.completion.property;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PropertyInfo {

    private String propertyName;
    private List<String> propertyParts;
    /**
     * Stays null for store-derived entries, and getMethod then returns null. The pointer's element
     * can also come back null once the method is gone.
     */
    private SmartPsiElementPointer<PsiMethod> myMethod;
    private boolean isRdmsProperty;

    private PropertyInfo(String propertyName, PsiMethod method, boolean isRdmsProperty) {
        // cuba.dbmsType_reports splits into [cuba, dbmsType, reports].
        this.propertyParts = Arrays.asList(propertyName.split("[._]"));
        this.propertyName = propertyName;

        if (method != null) {
            myMethod = SmartPointerManager.createPointer(method);
        }

        this.isRdmsProperty = isRdmsProperty;
    }

    static PropertyInfo createConfigProperty(String propertyName, PsiMethod method) {
        return new PropertyInfo(propertyName, method, false);
    }

    static PropertyInfo createRdmsProperty(String propertyName) {
        return new PropertyInfo(propertyName, null, true);
    }

    /**
     * Every typed part but the last must equal some part of the property, in any order, and the
     * last part must be a prefix of some part. So cuba.dbms matches cuba.dbmsType_x, but cu.dbms
     * does not.
     */
    public boolean matches(String name) {
        if (name.isEmpty()) {
            return true;
        }
        String[] nameParts = name.split("[._]");
        // Reached when the input holds only separators, such as ".", because split drops trailing
        // empty strings. For the same reason, cuba. is checked as cuba.
        if (nameParts.length == 0) {
            return true;
        }

        for (int i = 0; i < nameParts.length - 1; i++) {
            if (!this.propertyParts.contains(nameParts[i])) {
                return false;
            }
        }

        String lastNamePart = nameParts[nameParts.length - 1];
        for (String part : propertyParts) {
            if (part.startsWith(lastNamePart)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public PsiMethod getMethod() {
        return myMethod != null ? myMethod.getElement() : null;
    }

    public boolean isRdmsProperty() {
        return isRdmsProperty;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
