/*
 * Recognises CUBA screen registry XML by namespace and holds the tag and attribute names used to
 * read it. It also exposes the shared ScreenFileKind that FileChainService uses for such files.
 * Namespace checks accept the fixed screen-config namespace exactly, or any full match of
 * SCREENS_NS_PATTERN. Both isScreensFile overloads read the namespace through XmlHelper and pass
 * it to isScreensNamespace.
 */
package com.telsaria.studio.intellij.metadata.screen;

import com.telsaria.studio.backend.metadata.context.FileChainService;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.backend.util.XmlHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class CubaScreens {
    private static final String XSD_NAME = "screens";
    public static final Pattern SCREENS_NS_PATTERN = CubaConstants.getNamespacePattern(XSD_NAME);
    public static final String NAMESPACE_SCREEN_CONFIG = "http://www.telsaria.com/schema/cuba/gui/screen-config.xsd";

    public static final String SCREEN_TAG = "screen";
    public static final String SCREEN_ID = "id";
    public static final String SCREEN_CLASS = "class";
    public static final String SCREEN_TEMPLATE = "template";

    public static final String INCLUDE_TAG = "include";
    public static final String INCLUDE_FILE = "file";


    /**
     * One shared instance serves all callers; ScreenFileKind keeps no fields of its own.
     */
    public static FileChainService.ConfigurationFileKind KIND = new ScreenFileKind();

    public static boolean isScreensNamespace(String namespace) {
        // Null is rejected before matching because Pattern.matcher throws on null input.
        return namespace != null && (NAMESPACE_SCREEN_CONFIG.equals(namespace) || SCREENS_NS_PATTERN.matcher(namespace).matches());
    }

    public static String formatXsd(String version) {
        return CubaConstants.formatXsd(version, XSD_NAME);
    }

    public static boolean isScreensFile(PsiElement psiElement) {
        String namespace = XmlHelper.getNamespace(psiElement);
        return namespace != null && isScreensNamespace(namespace);
    }

    public static boolean isScreensFile(XmlFile xmlFile) {
        String namespace = XmlHelper.getNamespace(xmlFile);
        return namespace != null && isScreensNamespace(namespace);
    }

    @Nullable
    public static String extractPlatformVersion(String namespace) {
        // The namespace must be non-null. The method returns capture group 1 only when the whole
        // string matches the pattern, and null otherwise.
        Matcher matcher = SCREENS_NS_PATTERN.matcher(namespace);
        if (!matcher.matches())
            return null;
        return matcher.group(1);
    }
}
