/*
 * Gives attribute values in window descriptors a component id reference tied to the screen's
 * controller classes. No reference is made when no controller is found, when the tag is a column
 * under columns or a field under fieldGroup or column, or when no path can be built. getPathValue
 * qualifies the value by where it sits: an action gets the owning component's id as a prefix,
 * unless it belongs to the window itself, and a tab gets its tabSheet's id. Values anywhere else
 * pass through unchanged.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.reference.SPsiReferenceProvider;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ProcessingContext;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentIdReferenceProvider extends SPsiReferenceProvider {

    @Override
    @NotNull
    protected PsiReference[] doGetReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext processingContext) {
        // Only attribute values inside window descriptor files are handled.
        if (element instanceof XmlAttributeValue && CubaWindows.isWindowDescriptor(element)) {
            WindowDescriptorService service = WindowDescriptorService.getInstance(element.getProject());
            XmlAttributeValue value = (XmlAttributeValue) element;

            List<PsiClass> classes = service.getAllControllers(value);

            // Without a controller class there is nothing to link the id against.
            if (classes.isEmpty()) {
                return PsiReference.EMPTY_ARRAY;
            }

            XmlTag containingTag = XmlHelper.getContainingTag(value);

            if (containingTag != null && possibleTag(containingTag)) {
                // A null path means the owning component could not be identified.
                String path = getPathValue(containingTag, value.getValue());
                if (path == null)
                    return PsiReference.EMPTY_ARRAY;

                return new PsiReference[]{
                        new ComponentIdReference(value, classes, path)
                };
            }

            return PsiReference.EMPTY_ARRAY;
        }
        return PsiReference.EMPTY_ARRAY;
    }

    @Nullable
    private String getPathValue(XmlTag containingTag, String value) {
        String tagName = containingTag.getName();
        // An action under actions in the window gives the bare value; under a component with id
        // users, value edit gives "users.edit".
        if ("action".equals(tagName)) {
            XmlTag actionsTag = containingTag.getParentTag();
            if (actionsTag == null || !"actions".equals(actionsTag.getLocalName())) {
                return null;
            }
            XmlTag target = actionsTag.getParentTag();
            if (target == null) {
                return null;
            }
            if ("window".equals(target.getName())) {
                return value;
            }
            String id = target.getAttributeValue("id");
            // An action whose holder has no id cannot be addressed, so no path is built.
            if (StringUtils.isEmpty(id)) {
                return null;
            }
            return id + "." + value;
        } else if ("tab".equals(tagName)) {
            XmlTag tabSheetTag = containingTag.getParentTag();
            if (tabSheetTag == null || !"tabSheet".equals(tabSheetTag.getLocalName())) {
                return null;
            }
            String tabSheetId = tabSheetTag.getAttributeValue("id");

            return StringUtils.isBlank(tabSheetId) ? null : tabSheetId + "." + value;
        }

        return value;
    }

    private boolean possibleTag(XmlTag context) {
        XmlTag parentTag = context.getParentTag();
        // A tag without a parent, such as the root, gets no reference.
        if (parentTag == null)
            return false;

        String name = context.getName();
        String parentName = parentTag.getName();

        // A column under columns and a field under fieldGroup or column are excluded, so their
        // values get no component id reference.
        if ("columns".equals(parentName) && "column".equals(name)) {
            return false;
        }

        if (("fieldGroup".equals(parentName) || "column".equals(parentName)) && "field".equals(name)) {
            return false;
        }

        return true;
    }
}
