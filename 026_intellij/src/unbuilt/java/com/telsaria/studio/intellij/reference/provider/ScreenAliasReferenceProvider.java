/*
 * Decides which XML attribute values name screens and attaches a ScreenAliasReference to each of
 * them. Menu-file rules are checked first, then window-descriptor rules, and the first match
 * returns one reference; an element matching no rule gets an empty array. The flag and predicate
 * passed to each reference depend on the tag and attribute matched, using the two helpers below.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.model.menu.CubaMenus;
import com.telsaria.studio.backend.screen.ScreenTypePredicate;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to screen id from menu files and window descriptors
 */
public class ScreenAliasReferenceProvider extends SPsiReferenceProvider {
    @Override
    @NotNull
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Only attribute values can hold a screen reference; any other element type gets none.
        return element instanceof XmlAttributeValue
                ? getAttributeValueReference((XmlAttributeValue) element)
                : PsiReference.EMPTY_ARRAY;
    }

    private PsiReference[] getAttributeValueReference(XmlAttributeValue value) {
        String valueText = value.getValue();
        // Inside a menu file, a menu id always passes true, an item screen passes false, and an
        // item id passes whatever PlatformVersion.platform_6_5_plus returns for the project.
        if (CubaMenus.isMenuFile(value)) {
            if (isTagAttribute(value, "menu", "id")) {
                return new PsiReference[]{new ScreenAliasReference(valueText, value, true)};
            } else if (isTagAttribute(value, "item", "id")) {
                // An item id that is exactly "-" gets no reference, so it is neither resolved nor
                // reported as unresolved.
                if ("-".equals(valueText)) {
                    return PsiReference.EMPTY_ARRAY;
                }
                Project project = value.getProject();
                return new PsiReference[]{new ScreenAliasReference(valueText, value,
                        PlatformVersion.platform_6_5_plus(project))};
            } else if (isTagAttribute(value, "item", "screen")) {
                return new PsiReference[]{new ScreenAliasReference(valueText, value, false)};
            }
        }

        // Also reached by menu-file values that matched none of the menu rules above.
        if (CubaWindows.isWindowDescriptor(value)) {
            // The screen attribute counts only on iframe and frame tags, but lookupScreen and
            // linkScreen count on any tag.
            if (isTagAttribute(value, "iframe", "screen")
                    || isTagAttribute(value, "frame", "screen")
                    || isAttribute(value, "lookupScreen")
                    || isAttribute(value, "linkScreen")) {
                return new PsiReference[]{new ScreenAliasReference(valueText, value, false)};
            } else if (isTagAttribute(value, "fragment", "screen")) {
                // Fragment screens also pass ScreenTypePredicate.FRAGMENT as the fourth argument.
                return new PsiReference[]{new ScreenAliasReference(valueText, value, false, ScreenTypePredicate.FRAGMENT)};
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * Both names are compared exactly, with case mattering: a value of screen="x" on an item tag
     * matches ("item", "screen") but not ("menu", "screen") or ("item", "id").
     */
    private boolean isTagAttribute(XmlAttributeValue value, String tagName, String attributeName) {
        Object parent = value.getParent();

        if (!(parent instanceof XmlAttribute)) {
            return false;
        }
        XmlAttribute attribute = (XmlAttribute) parent;
        if (!attributeName.equals(attribute.getName())) {
            return false;
        }
        XmlTag containingTag = XmlHelper.getContainingTag(value);
        return containingTag != null && tagName.equals(containingTag.getName());
    }

    /**
     * Checks only the attribute name and ignores which tag holds it.
     */
    private boolean isAttribute(XmlAttributeValue value, String attributeName) {
        Object parent = value.getParent();
        if (!(parent instanceof XmlAttribute)) {
            return false;
        }
        XmlAttribute attribute = (XmlAttribute) parent;
        return attributeName.equals(attribute.getName());
    }
}
