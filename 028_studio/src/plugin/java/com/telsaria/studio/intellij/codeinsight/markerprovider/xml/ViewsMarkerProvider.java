/*
 * Adds gutter markers linking a named view tag in a views file to other views of the same name
 * that replace it or that it replaces. For each such tag, ViewSearch yields every view with that
 * name. Each one other than the tag itself is kept only if it belongs to the tag's entity class,
 * or to the class that EntitySearch reports as replacing or replaced by it. A GatheredViewContext
 * built once per pass orders the two tags, and that order picks the marker kind.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.codeinsight.GatheredViewContext;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.markerprovider.CubaLineMarkerProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewsMarkerProvider extends CubaLineMarkerProvider {

    @Override
    public void doCollectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<PsiElement>> result) {
        // The project comes from the first element, so an empty list would throw here.
        Project project = elements.get(0).getProject();
        GatheredViewContext context = new GatheredViewContext(project);
        EntitySearch entitySearch = EntitySearch.getInstance(project);
        ViewSearch viewSearch = ViewSearch.getInstance(project);

        for (PsiElement element : elements) {
            if (element instanceof XmlTag) {
                XmlTag xmlTag = (XmlTag) element;
                collectMarkerFromXmlTag(result, xmlTag, context, entitySearch, viewSearch);
            }
        }
    }

    private void collectMarkerFromXmlTag(Collection result, XmlTag xmlTag,
                                         GatheredViewContext context, EntitySearch entitySearch, ViewSearch viewSearch) {
        if ("view".equals(xmlTag.getName()) && CubaViews.inViewFile(xmlTag)) {
            String viewName = xmlTag.getAttributeValue("name");
            // A view without a name cannot be matched against others and gets no marker.
            if (StringUtils.isEmpty(viewName)) {
                return;
            }

            viewSearch.processViewsByName(viewName, viewItem -> {
                checkViewWithSameName(result, xmlTag, viewItem, context, entitySearch);
                return true;
            });
        }
    }

    private void checkViewWithSameName(Collection result, XmlTag tag,
                                       ViewItem viewItem, GatheredViewContext context, EntitySearch entitySearch) {
        // The search also returns the tag's own entry, which must not link to itself.
        if (tag.isEquivalentTo(viewItem.getXmlTag()))
            return;

        String entityName = tag.getAttributeValue("entity");
        String className = tag.getAttributeValue("class");
        PsiClass jpaClass = entitySearch.find(className, entityName);
        // When no entity class resolves from the class and entity attributes, no comparison is
        // possible.
        if (jpaClass == null) {
            return;
        }
        // Example: entity A is replaced by B; for a tag on A, a same-named view on B that comes
        // later in the chain yields a "Replaced by view" marker.
        if (viewItem.belongsTo(jpaClass) || belongsToReplacingClass(viewItem, jpaClass, entitySearch)) {
            if (context.isBeforeInChain(tag, viewItem.getXmlTag())) {
                result.add(createReplacingViewMarker(tag, viewItem));
            }
        }
        // This check runs independently of the first, so a view of the same class is tested in
        // both directions.
        if (viewItem.belongsTo(jpaClass) || belongsToReplacedClass(viewItem, jpaClass, entitySearch)) {
            if (context.isBeforeInChain(viewItem.getXmlTag(), tag)) {
                result.add(createReplacedViewMarker(tag, viewItem));
            }
        }
    }

    private boolean belongsToReplacingClass(ViewItem viewItem, PsiClass jpaClass, EntitySearch entitySearch) {
        PsiClass extendingClass = entitySearch.findReplacingClass(jpaClass);
        return extendingClass != null && viewItem.belongsTo(extendingClass);
    }

    private boolean belongsToReplacedClass(ViewItem viewItem, PsiClass jpaClass, EntitySearch entitySearch) {
        PsiClass originalClass = entitySearch.findReplacedClass(jpaClass);
        return originalClass != null && viewItem.belongsTo(originalClass);
    }

    private LineMarkerInfo createReplacingViewMarker(XmlTag xmlTag, ViewItem viewItem) {
        XmlTag nestedTag = viewItem.getXmlTag();
        String tooltip = String.format("Replaced by view in %s", nestedTag.getContainingFile().getName());
        // The anchor is the sibling after the tag's first child, which in an XmlTag is the name
        // token after "<"; the marker points at the other view's tag.
        return SimpleLineMarker.create(xmlTag.getFirstChild().getNextSibling(), nestedTag, AllIcons.General.OverridenMethod, tooltip);
    }

    private LineMarkerInfo createReplacedViewMarker(XmlTag xmlTag, ViewItem viewItem) {
        XmlTag sourceView = viewItem.getXmlTag();
        String tooltip = String.format("Replaces view from %s", sourceView.getContainingFile().getName());
        return SimpleLineMarker.create(xmlTag.getFirstChild().getNextSibling(), sourceView, AllIcons.General.OverridingMethod, tooltip);
    }
}
