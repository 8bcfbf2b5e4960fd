/*
 * Turns the value of an attribute in a window descriptor into a single ComponentIdReference that
 * ties the value to the screen's controllers. getReferencesByElement checks the element type, the
 * descriptor and the indexing state, and fetches controllers from WindowDescriptorService. It then
 * uses possibleTag to skip tags whose id does not name a component, and getPathValue to build the
 * dotted path the reference carries. Any failed step yields an empty array.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentIdReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            // Nothing is offered while the IDE is in dumb mode (indexing), so the controller
            // lookup below only runs once indexing has finished.
            if (!DumbService.isDumb(element.getProject())) {
                WindowDescriptorService screenService = WindowDescriptorService.getInstance(element.getProject());
                XmlAttributeValue xmlAttributeValue = (XmlAttributeValue) element;

                List controllers = screenService.getAllControllers(xmlAttributeValue);
                // Without a controller there is nothing to link the id to, so no reference is
                // made.
                if (controllers.isEmpty()) {
                    return PsiReference.EMPTY_ARRAY;
                }

                XmlTag idTag = XmlHelper.getContainingTag(xmlAttributeValue);
                if (idTag != null && possibleTag(idTag)) {
                    String pathValue = getPathValue(idTag, xmlAttributeValue.getValue());
                    if (pathValue == null) {
                        return PsiReference.EMPTY_ARRAY;
                    }
                    return new PsiReference[]{
                            new ComponentIdReference(xmlAttributeValue, controllers, pathValue)
                    };
                }
            }
        }
        return PsiReference.EMPTY_ARRAY;
    }

    /**
     * Builds the path a component is known by. A window-level action keeps its own id, an action
     * inside a component's actions gets that component's id as a prefix, and a tab gets its
     * tabSheet's id. For example, action id "create" under <table id="users"><actions> gives
     * "users.create", and tab "main" in tabSheet "tabs" gives "tabs.main". Returns null when an
     * action or tab sits outside the expected parent or the prefixing id is missing. Every other
     * tag returns id unchanged.
     */
    @Nullable
    private String getPathValue(XmlTag tag, String id) {
        String name = tag.getName();
        if ("action".equals(name)) {
            XmlTag actionsTag = tag.getParentTag();
            if (actionsTag != null && "actions".equals(actionsTag.getLocalName())) {
                XmlTag parentTag = actionsTag.getParentTag();
                if (parentTag == null) return null;
                if ("window".equals(parentTag.getName())) {
                    return id;
                } else {
                    //component case
                    String componentId = parentTag.getAttributeValue("id");
                    // An empty id on the owning component yields null rather than a path starting
                    // with a dot.
                    if (StringUtils.isEmpty(componentId)) {
                        return null;
                    }
                    return componentId + "." + id;
                }
            } else {
                return null;
            }
        } else if ("tab".equals(name)) {
            XmlTag parentTag = tag.getParentTag();
            if (parentTag != null && "tabSheet".equals(parentTag.getLocalName())) {
                String tabsheetId = parentTag.getAttributeValue("id");
                // isBlank here also rejects a whitespace-only tabSheet id, so "  " gives null
                // rather than "  .main".
                return StringUtils.isBlank(tabsheetId) ? null : tabsheetId + "." + id;
            } else {
                return null;
            }
        }
        return id;
    }

    /**
     * Decides whether the tag's id can name a component. It returns false for a tag with no
     * parent, for column inside columns, and for field inside fieldGroup or column, and true for
     * any other tag.
     */
    private boolean possibleTag(XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) {
            return false;
        }
        String tagName = tag.getName();
        String parentName = parentTag.getName();
        if ("columns".equals(parentName) && "column".equals(tagName)) {
            return false;
        }
        if ("fieldGroup".equals(parentName) || "column".equals(parentName)) {
            return !"field".equals(tagName);
        }
        return true;
    }
}
