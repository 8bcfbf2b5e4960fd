/*
 * Treats a properties entry as used when its key names an entity class, or an attribute of one,
 * found in Java classes at or below the properties file's directory. A key without a dot, like
 * "Customer", selects a visitor matching any class with that simple name. A key with exactly one
 * dot, like "Customer.name", selects a visitor that matches the nesting-aware class name and then
 * asks MetadataUtil for the attribute. The directory walk visits files before subdirectories,
 * descends into inner classes, and stops at the first FOUND or NOT_FOUND result.
 */
package com.telsaria.studio.intellij.usages;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.codeInspection.unused.ImplicitPropertyUsageProvider;
import com.intellij.lang.properties.psi.Property;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNameHelper;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class EntityCaptionImplicitUsageProvider extends ImplicitPropertyUsageProvider {

    @Override
    protected boolean isUsed(Property property) {
        String propertyKey = property.getKey();
        if (StringUtils.isBlank(propertyKey)) {
            return false;
        }
        Visitor visitor = suggestVisitor(property.getProject(), propertyKey);
        if (visitor == null) {
            return false;
        }
        // Only the bundle's directory and its subdirectories are searched; matching classes
        // elsewhere in the project do not count.
        PsiDirectory propertyDir = property.getPropertiesFile().getContainingFile().getContainingDirectory();
        if (propertyDir == null) {
            return false;
        }
        // NOT_FOUND and CONTINUE both give false.
        return visitDir(propertyDir, visitor) == Result.FOUND;
    }

    @Nullable
    private Visitor suggestVisitor(Project project, String key) {
        // The key is split at its first dot. "Order.customer.name" leaves "customer.name" as the
        // property name, which still holds a dot and is rejected. ".x" and "Order." leave one side
        // empty and are rejected by the isNotEmpty check below.
        int separatorIndex = key.indexOf('.');
        if (separatorIndex == -1) {
            if (isValidIdentifier(project, key)) {
                return new EntityCaptionVisitor(key);
            }
            return null;
        }

        String entityName = key.substring(0, separatorIndex);
        String propertyName = key.substring(separatorIndex + 1, key.length());

        if (propertyName.indexOf('.') != -1) {
            return null;
        }

        if (StringUtils.isNotEmpty(entityName) && StringUtils.isNotEmpty(propertyName)) {
            // Both halves must be Java identifiers; '$' is allowed, so "Order$Line.quantity"
            // passes and can match the inner class Line of Order.
            if (isValidIdentifier(project, entityName) && isValidIdentifier(project, propertyName)) {
                return new PropertyCaptionVisitor(entityName, propertyName);
            }
        }

        return null;
    }

    private boolean isValidIdentifier(Project project, String text) {
        PsiNameHelper nameHelper = PsiNameHelper.getInstance(project);
        return nameHelper.isIdentifier(text);
    }

    /**
     * Java files in this directory are visited before subdirectories, and the first non-CONTINUE
     * result wins. A NOT_FOUND from a name-matching class therefore ends the whole search, even if
     * another class with that name lies deeper in the tree.
     */
    private Result visitDir(PsiDirectory directory, Visitor visitor) {
        for (PsiFile psiFile : directory.getFiles()) {
            if (psiFile instanceof PsiJavaFile) {
                for (PsiClass psiClass : ((PsiJavaFile) psiFile).getClasses()) {
                    Result subResult = visitClass(psiClass, visitor);
                    if (subResult != Result.CONTINUE) {
                        return subResult;
                    }
                }
            }
        }

        for (PsiDirectory subDir : directory.getSubdirectories()) {
            Result subResult = visitDir(subDir, visitor);
            if (subResult != Result.CONTINUE) {
                return subResult;
            }
        }
        return Result.CONTINUE;
    }

    /**
     * The visitor sees the outer class before its inner classes, recursing to any depth.
     */
    private Result visitClass(PsiClass aClass, Visitor visitor) {
        Result result = visitor.visit(aClass);
        if (result != Result.CONTINUE) {
            return result;
        }
        for (PsiClass subClass : aClass.getInnerClasses()) {
            Result subResult = visitClass(subClass, visitor);
            if (subResult != Result.CONTINUE) {
                return subResult;
            }
        }
        return Result.CONTINUE;
    }

    /**
     * FOUND and NOT_FOUND both stop the walk; CONTINUE means keep looking.
     */
    enum Result {FOUND, NOT_FOUND, CONTINUE}

    interface Visitor {
        Result visit(PsiClass aClass);
    }

    /**
     * Compares against the simple name only, so key "Line" matches an inner class Line whatever
     * class encloses it.
     */
    static class EntityCaptionVisitor implements Visitor {
        private String className;

        EntityCaptionVisitor(String className) {
            this.className = className;
        }

        @Override
        public Result visit(PsiClass aClass) {
            String name = aClass.getName();
            if (className.equals(name)) {
                return Result.FOUND;
            }
            return Result.CONTINUE;
        }
    }

    /**
     * Matches the class by its Outer$Inner form, then decides the outcome from that single class:
     * FOUND if the attribute exists, otherwise NOT_FOUND, which ends the search.
     */
    static class PropertyCaptionVisitor implements Visitor {
        private String className;
        private String propertyName;

        PropertyCaptionVisitor(String className, String propertyName) {
            this.className = className;
            this.propertyName = propertyName;
        }

        @Override
        public Result visit(PsiClass aClass) {
            String shortClassName = getShortClassName(aClass);
            if (!className.equals(shortClassName)) {
                return Result.CONTINUE;
            }
            if (MetadataUtil.getProperty(aClass, propertyName) != null) {
                return Result.FOUND;
            }
            return Result.NOT_FOUND;
        }

        // Nested classes are named as Outer$Inner
        private String getShortClassName(PsiClass aClass) {
            PsiClass parentPsiClass = aClass.getContainingClass();
            if (parentPsiClass != null) {
                return getShortClassName(parentPsiClass) + "$" + aClass.getName();
            }
            return aClass.getName();
        }
    }
}
