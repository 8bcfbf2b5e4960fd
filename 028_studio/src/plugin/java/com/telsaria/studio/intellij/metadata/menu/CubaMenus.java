/*
 * Recognises CUBA menu configuration XML by its namespace and holds the tag and attribute names
 * used to read it. Both isMenuFile overloads get the namespace through XmlHelper and pass it to
 * isMenuNamespace. That method accepts either the fixed legacy namespace or any full match of
 * NAMESPACE_PATTERN. extractPlatformVersion and formatXsd use the same "menu" schema name through
 * CubaConstants.
 */
package com.telsaria.studio.intellij.metadata.menu;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class for various tasks related to CUBA menu.xml support
 */
public class CubaMenus {
    /**
     * Legacy namespace, accepted by exact string equality alongside any pattern match.
     */
    public static final String OLD_NAMESPACE = "http://www.telsaria.com/schema/cuba/gui/menu-config.xsd";

    private static final String XSD_NAME = "menu";
    public static final Pattern NAMESPACE_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);
    public static final String MENU_CAPTION_PREFIX = "menu-config.";

    public static final String MENU_TAG = "menu";
    public static final String ITEM_TAG = "item";

    public static final String MENU_ID = "id";
    public static final String ITEM_ID = "id";
    public static final String ITEM_SCREEN = "screen";

    public static final String INSERT_AFTER_ATTR = "insertAfter";
    public static final String INSERT_BEFORE_ATTR = "insertBefore";

    public static final String SEPARATOR = "-";

    public static final String BEAN_ATTR = "bean";
    public static final String BEAN_METHOD_ATTR = "beanMethod";
    public static final String CLASS_ATTR = "class";

    public static boolean isMenuFile(PsiElement psiElement) {
        return isMenuNamespace(XmlHelper.getNamespace(psiElement));
    }

    public static boolean isMenuFile(XmlFile xmlFile) {
        return isMenuNamespace(XmlHelper.getNamespace(xmlFile));
    }

    public static boolean isMenuNamespace(String namespace) {
        // The null check comes first because Pattern.matcher throws on a null input, so a missing
        // namespace is simply never a menu file.
        return namespace != null && (OLD_NAMESPACE.equals(namespace) || NAMESPACE_PATTERN.matcher(namespace).matches());
    }

    public static String formatXsd(String version) {
        return CubaConstants.formatXsd(version, XSD_NAME);
    }

    @Nullable
    public static String extractPlatformVersion(String namespace) {
        // The namespace must be non-null. The method returns capture group 1 only when the whole
        // string matches the pattern, and null otherwise.
        Matcher matcher = NAMESPACE_PATTERN.matcher(namespace);
        if (!matcher.matches())
            return null;
        return matcher.group(1);
    }
}
