/*
 * Holds the result of a scan: either a list of injectable objects, or an error message with an
 * empty list. getFilteredObjects removes objects whose path already matches the component id of a
 * field the class can see, so only objects not yet injected remain.
 */
package com.telsaria.studio.intellij.generator.ui;

import com.telsaria.studio.intellij.util.ControllerUtil;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class InjectInfo {
    private String errorMessage;
    private List<InjectableObject> objects;
    public InjectInfo(List<InjectableObject> objects) {
        this.objects = objects;
    }
    public InjectInfo(String errorMessage) {
        this.errorMessage = errorMessage;
        this.objects = Collections.emptyList();
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public List<InjectableObject> getObjects() {
        return objects;
    }
    /**
     * Fields come from getAllFields, so inherited fields count too, unless they are inaccessible.
     * An action path such as usersTable.create is compared to each field's component id as a whole
     * string.
     */
    public List<InjectableObject> getFilteredObjects(PsiClass clazz) {
        if (objects.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> injectedComponentIds = new ArrayList<>();
        for (PsiField field : clazz.getAllFields()) {
            if (isFieldAccessibleFromChildClass(clazz, field)) {
                String id = ControllerUtil.getComponentId(field);
                if (id != null) {
                    injectedComponentIds.add(id);
                }
            }
        }
        List<InjectableObject> result = new ArrayList<>();
        for (InjectableObject object : objects) {
            if (!injectedComponentIds.contains(object.getPath())) {
                result.add(object);
            }
        }
        return result;
    }

    /**
     * Private fields count only when declared in the class itself. Package-private fields count
     * only when both files sit in directories mapping to the same package, and a missing directory
     * counts as no. Fields with any other access always count.
     */
    public static boolean isFieldAccessibleFromChildClass(PsiClass clazz, PsiField field) {
        PsiClass declaringClass = field.getContainingClass();
        if (!clazz.isEquivalentTo(declaringClass) && field.hasModifier(JvmModifier.PRIVATE)) {
            return false;
        }
        if (field.hasModifier(JvmModifier.PACKAGE_LOCAL)) {
            // field is package-private, we also need to check whether packages are the same
            PsiDirectory currentDirectory = clazz.getContainingFile().getContainingDirectory();
            PsiDirectory fieldDirectory = field.getContainingFile().getContainingDirectory();

            if (currentDirectory == null || fieldDirectory == null) {
                return false;
            }

            JavaDirectoryService service = JavaDirectoryService.getInstance();
            return Objects.equals(service.getPackage(currentDirectory), service.getPackage(fieldDirectory));
        }
        return true;
    }
}
