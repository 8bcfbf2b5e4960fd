/*
 * Decides which XML attribute values in menu files and screen descriptors name a screen, and
 * returns one ScreenAliasReference for each of them. In menu files these are the menu id, the item
 * id (except "-") and the item screen. In descriptors they are frame and iframe screen, any
 * lookupScreen or linkScreen attribute, and fragment screen, which also passes
 * ScreenTypePredicate.FRAGMENT. The third constructor argument is true for menu id, depends on the
 * platform version for item id, and is false everywhere else. Dumb mode, non-attribute elements
 * and all other attributes get an empty array.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.screen.ScreenTypePredicate;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.menu.CubaMenus;
import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ScreenAliasReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Screen lookup uses indexes, which are not available in dumb mode.
        if (DumbService.isDumb(element.getProject()))
            return PsiReference.EMPTY_ARRAY;

        // Other element kinds can reach this provider, so they are filtered out here rather than
        // cast.
        if (!(element instanceof XmlAttributeValue)) {
            return PsiReference.EMPTY_ARRAY;
        }

        XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;

        return getAttributeValueReference(xmlAttributeValue);
    }

    private PsiReference[] getAttributeValueReference(XmlAttributeValue element) {
        String attributeValue = element.getValue();

        if (CubaMenus.isMenuFile(element)) {
            if (isTagAttribute(element, "menu", "id")) {
                // menu id refers to a screen, e.g. <menu id="cuba_someScreen"/>
                return new PsiReference[] {
                        new ScreenAliasReference(attributeValue, element, true)
                };
            } else if (isTagAttribute(element, "item", "id")) {
                if ("-".equals(attributeValue)) {
                    //item called '-' means a menu separator
                    return PsiReference.EMPTY_ARRAY;
                }

                // Only item id takes its third argument from a platform version check on the
                // element's project. The other cases fix it to true or false.
                Project project = element.getProject();
                // menu item id declaration
                return new PsiReference[] {
                        new ScreenAliasReference(attributeValue, element, PlatformVersion.platform_6_5_plus(project))
                };
            } else if (isTagAttribute(element, "item", "screen")) {
                return new PsiReference[] {
                        new ScreenAliasReference(attributeValue, element, false)
                };
            }
        }

        // A menu file attribute that matched none of the three cases above falls through to this
        // check instead of returning at once.
        if (CubaWindows.isWindowDescriptor(element)) {
            // lookupScreen and linkScreen are matched by attribute name alone, so they count on
            // any tag, while frame and iframe must also match the tag name.
            if (isTagAttribute(element, "iframe", "screen") ||
                    isTagAttribute(element, "frame", "screen") ||
                    isAttribute(element, "lookupScreen") ||
                    isAttribute(element, "linkScreen")) {

                return new PsiReference[]{
                        new ScreenAliasReference(attributeValue, element, false)
                };
            } else if (isTagAttribute(element, "fragment", "screen")) {
                // Only the fragment case passes the extra ScreenTypePredicate.FRAGMENT argument;
                // frame and iframe use the three-argument form.
                return new PsiReference[]{
                        new ScreenAliasReference(attributeValue, element, false, ScreenTypePredicate.FRAGMENT)
                };
            }
        }

        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * Returns true only when the value belongs to an attribute with exactly this name and its
     * containing tag has exactly this tag name. For example, screen on an item tag matches
     * ("item", "screen") but not ("frame", "screen").
     */
    private boolean isTagAttribute(XmlAttributeValue attrValue, String tag, String name) {
        PsiElement attribute = attrValue.getParent();
        if (!(attribute instanceof XmlAttribute)) {
            return false;
        }

        String attrName = ((XmlAttribute) attribute).getName();

        if (!name.equals(attrName))
            return false;

        XmlTag parentTag = XmlHelper.getContainingTag(attrValue);
        if (parentTag == null || !tag.equals(parentTag.getName()))
            return false;

        return true;
    }

    /**
     * Same attribute name check as isTagAttribute, but without the tag name check.
     */
    private boolean isAttribute(XmlAttributeValue attrValue, String name) {
        PsiElement attribute = attrValue.getParent();
        if (!(attribute instanceof XmlAttribute)) {
            return false;
        }

        String attrName = ((XmlAttribute) attribute).getName();

        if (!name.equals(attrName))
            return false;

        return true;
    }
}
