/*
 * Finds dataContainer and optionsContainer attributes in window descriptor XML, resolves the named
 * container tag and its view, and passes the component's column tags to the attribute visitor for
 * checking. The view comes either from an inline view subtag or from a named view on the
 * container's entity class. A component with a columns subtag is checked there; a form without one
 * has each of its column subtags checked.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AttributeNotExistsInViewVisitor extends XmlElementVisitor {
    private ProblemsHolder holder;

    AttributeNotExistsInViewVisitor(@NotNull ProblemsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void visitXmlAttribute(@NotNull XmlAttribute attribute) {
        // Required because checkDcAttribute later casts the containing file to XmlFile.
        if (!(attribute.getContainingFile() instanceof XmlFile)) {
            return;
        }
        if (!CubaWindows.isWindowDescriptor(attribute)) {
            return;
        }
        String name = attribute.getName();
        // Both attribute names link a component to a data container by its name.
        if ("dataContainer".equals(name) || "optionsContainer".equals(name)) {
            checkDcAttribute(attribute);
        }
    }

    @Nullable
    private View findView(@NotNull XmlAttribute attribute, @NotNull XmlTag dataContainer) {
        // Without a class attribute no entity can be resolved, so there is no view.
        String className = dataContainer.getAttributeValue("class");
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        // An inline view subtag takes precedence. A view attribute is looked up only when the
        // class resolves to a PsiClass; otherwise the result is null.
        XmlTag viewTag = dataContainer.findFirstSubTag("view");
        if (viewTag != null) {
            return CubaViews.createViewFromTag(viewTag, className, null);
        } else {
            XmlAttribute clazzAttr = dataContainer.getAttribute("view");
            PsiClass dcClass = MetadataUtil.getPsiClass(className, attribute.getProject());
            if (dcClass != null) {
                if (clazzAttr != null) {
                    String viewName = clazzAttr.getValue();
                    EntityPsi entity = EntityPsi.getInstance(dcClass);
                    return entity.getView(viewName);
                }
            }
        }
        return null;
    }

    private void checkDcAttribute(@NotNull XmlAttribute attribute) {
        String dcName = attribute.getValue();
        if (StringUtils.isBlank(dcName)) {
            return;
        }
        WindowDescriptorService windowDescriptorService = WindowDescriptorService.getInstance(holder.getProject());
        XmlTag dataContainer = windowDescriptorService.findDataContainer((XmlFile) attribute.getContainingFile(), dcName);
        if (dataContainer == null) {
            return;
        }
        View view = findView(attribute, dataContainer);
        if (view == null) {
            return;
        }

        // The component tag that carries the container attribute; its columns are what get
        // checked.
        XmlTag container = attribute.getParent();
        XmlTag columns = container.findFirstSubTag("columns");
        if (columns != null) {
            // The recursive visitor descends into each child of columns, so attributes on nested
            // tags are checked as well.
            columns.acceptChildren(new AttributeNotExistsInViewAttributeVisitor(view, holder, dataContainer));
        } else {
            // One visitor is shared across all column tags because it keeps no per-column state.
            if ("form".equals(container.getLocalName())) {
                XmlTag[] findColumns = container.findSubTags("column");

                AttributeNotExistsInViewAttributeVisitor attributeVisitor = new AttributeNotExistsInViewAttributeVisitor(view, holder, dataContainer);
                for (XmlTag column : findColumns) {
                    column.acceptChildren(attributeVisitor);
                }
            }

        }
    }
}
