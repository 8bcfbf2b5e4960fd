/*
 * Constants for the view XML schema (tag names, attribute names and the reserved view names) and
 * checks on namespaces. A namespace counts as a view namespace when it equals the old fixed
 * namespace or fully matches a pattern built from the schema name, and that pattern's first group
 * holds the platform version. KIND is the file kind that resolves view file chains.
 */
package com.telsaria.studio.backend.metadata.view;

import com.telsaria.studio.backend.metadata.context.FileChainService.ConfigurationFileKind;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class CubaViews {
    public static final String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/view.xsd";
    private static final String XSD_NAME = "view";

    /**
     * Built from the schema name "view"; extractPlatformVersion reads its first capture group.
     */
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);

    public static final String INCLUDE_TAG = "include";
    public static final String VIEW_TAG = "view";
    public static final String PROPERTY_TAG = "property";

    public static final String VIEW_ENTITY = "entity";
    public static final String VIEW_CLASS = "class";
    public static final String VIEW_NAME = "name";
    public static final String VIEW_EXTENDS = "extends";

    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VIEW = "view";
    public static final String PROPERTY_LAZY = "lazy";

    public static final String INCLUDE_FILE = "file";

    public static final String MINIMAL = "_minimal";
    public static final String LOCAL = "_local";
    public static final String BASE = "_base";

    public static ConfigurationFileKind KIND = new ViewFileKind();

    public static boolean isViewNamespace(String namespace) {
        // A null namespace is never a view namespace.
        return namespace != null && (OLD_NAMESPACE.equals(namespace) || NAMESPACE_PATTERN.matcher(namespace).matches());
    }

    public static boolean inViewFile(PsiElement element) {
        // Takes the namespace from XmlHelper and applies the same check as isViewNamespace.
        String namespace = XmlHelper.getNamespace(element);
        return namespace != null && isViewNamespace(namespace);
    }

    public static boolean isViewFile(XmlFile element) {
        String namespace = XmlHelper.getNamespace(element);
        return namespace != null && isViewNamespace(namespace);
    }

    public static boolean isSystem(String viewName) {
        // True only for the three reserved names _local, _minimal and _base.
        return LOCAL.equals(viewName) || MINIMAL.equals(viewName) || BASE.equals(viewName);
    }

    public static String formatXsd(String version) {
        return CubaConstants.formatXsd(version, XSD_NAME);
    }

    @Nullable
    public static String extractPlatformVersion(String namespace) {
        // namespace must not be null; matches() needs the whole string to fit the pattern, and the
        // old fixed namespace gives null because it does not match.
        Matcher matcher = NAMESPACE_PATTERN.matcher(namespace);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1);
    }
}
