/*
 * Recognises CUBA permissions configuration XML by namespace and names the tags and attributes
 * read from it.
 */
package com.telsaria.studio.intellij.metadata.permissions;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;

import java.util.regex.Pattern;

public class CubaPermissions {
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern("permissions");

    public static final String SPECIFIC_TAG = "specific";
    public static final String CATEGORY_TAG = "category";
    public static final String PERMISSION_TAG = "permission";
    public static final String INCLUDE_TAG = "include";
    public static final String INCLUDE_FILE = "file";
    public static final String ROOT_TAG = "permission-config";

    public static final String PERMISSION_CAPTION_PREFIX = "permission-config.";

    public static boolean isPermissionsFile(PsiElement psiElement) {
        String namespace = XmlHelper.getNamespace(psiElement);
        // A missing namespace also counts as a permissions file, so any XML without one passes.
        // Only a namespace that is present must fully match NAMESPACE_PATTERN.
        return namespace == null || isPermissionsNamespace(namespace);
    }

    public static boolean isPermissionsNamespace(String namespace) {
        // There is no null guard here, and Pattern.matcher throws NullPointerException on null.
        // Callers must pass a non-null namespace, as isPermissionsFile does.
        return NAMESPACE_PATTERN.matcher(namespace).matches();
    }
}
