/*
 * Marks view tags in views files when another view with the same name, for the same entity or a
 * replacing or replaced entity class, comes before or after them in the chain.
 * doCollectSlowLineMarker creates a GatheredViewContext and the search services for each call.
 * collectMarkerFromXmlTag keeps only named view tags in view files and passes every indexed view
 * of that name to checkViewWithSameName. That method resolves the entity class and uses the
 * context's chain order to choose the marker kind.
 */
package com.telsaria.studio.intellij.codeinsight.markerprovider.xml;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.codeinsight.GatheredViewContext;
import com.telsaria.studio.intellij.codeinsight.SimpleLineMarker;
import com.telsaria.studio.intellij.codeinsight.XmlTagLineMarkerProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewsMarkerProvider extends XmlTagLineMarkerProvider {
    @Override
    protected void doCollectSlowLineMarker(@NotNull XmlTag xmlTag, Collection<? super LineMarkerInfo<PsiElement>> result) {
        Project project = xmlTag.getProject();
        GatheredViewContext context = new GatheredViewContext(project);
        EntitySearch entitySearch = EntitySearch.getInstance(project);
        ViewSearch viewSearch = ViewSearch.getInstance(project);
        collectMarkerFromXmlTag(result, xmlTag, context, entitySearch, viewSearch);
    }

    private void collectMarkerFromXmlTag(Collection<? super LineMarkerInfo<PsiElement>> result, @NotNull XmlTag xmlTag,
                                         GatheredViewContext context, EntitySearch entitySearch, ViewSearch viewSearch) {
        if (!"view".equals(xmlTag.getName())) {
            return;
        }
        if (!CubaViews.inViewFile(xmlTag)) {
            return;
        }

        String viewName = xmlTag.getAttributeValue("name");
        if (StringUtils.isEmpty(viewName)) {
            return;
        }

        viewSearch.processViewsByName(viewName,
                CommonProcessors.processAll(item -> checkViewWithSameName(result, xmlTag, item, context, entitySearch)));
    }

    private void checkViewWithSameName(Collection<? super LineMarkerInfo<PsiElement>> result, XmlTag xmlTag,
                                       ViewItem viewItem, GatheredViewContext context, EntitySearch entitySearch) {
        if (xmlTag.isEquivalentTo(viewItem.getXmlTag())) {
            // Do not register replace marker for the same xml tag
            return;
        }
        String entityName = xmlTag.getAttributeValue("entity");
        // The entity is resolved from the class and entity attributes; if it cannot be resolved,
        // no marker is possible.
        PsiClass entityClass = entitySearch.find(xmlTag.getAttributeValue("class"), entityName);
        if (entityClass == null) {
            return;
        }

        // The other view must belong to this entity or to the class that replaces it. When this
        // tag comes first in the chain, a marker saying it is replaced by that view is added.
        if (viewItem.belongsTo(entityClass) || belongsToReplacingClass(viewItem, entityClass, entitySearch)) {
            if (context.isBeforeInChain(xmlTag, viewItem.getXmlTag())) {
                result.add(createReplacingViewMarker(xmlTag, viewItem));
            }
        }

        // This mirrors the check above, using the class this entity replaces. When the other view
        // comes first, this tag is marked as replacing it.
        if (viewItem.belongsTo(entityClass) || belongsToReplacedClass(viewItem, entityClass, entitySearch)) {
            if (context.isBeforeInChain(viewItem.getXmlTag(), xmlTag)) {
                result.add(createReplacedViewMarker(xmlTag, viewItem));
            }
        }
    }

    /**
     * Gives false when the entity has no replacing class.
     */
    private boolean belongsToReplacingClass(ViewItem viewItem, PsiClass entityClass, EntitySearch entitySearch) {
        PsiClass currentEntityClass = entitySearch.findReplacingClass(entityClass);
        return currentEntityClass != null && viewItem.belongsTo(currentEntityClass);
    }

    /**
     * Gives false when the entity replaces no class.
     */
    private boolean belongsToReplacedClass(ViewItem viewItem, PsiClass entityClass, EntitySearch entitySearch) {
        PsiClass replacedEntityClass = entitySearch.findReplacedClass(entityClass);
        return replacedEntityClass != null && viewItem.belongsTo(replacedEntityClass);
    }

    private LineMarkerInfo<PsiElement> createReplacingViewMarker(XmlTag viewTag, ViewItem replacedView) {
        XmlTag replacedTag = replacedView.getXmlTag();
        String tooltipText = String.format("Replaced by view in %s", replacedTag.getContainingFile().getName());
        // The first child's next sibling is, in XML PSI, the name token after "<", so the icon
        // sits on the tag name. The other view's tag is passed as the target.
        return SimpleLineMarker.create(viewTag.getFirstChild().getNextSibling(), replacedTag,
                AllIcons.Gutter.OverridenMethod, tooltipText);
    }

    @NotNull
    private LineMarkerInfo<PsiElement> createReplacedViewMarker(XmlTag viewTag, ViewItem replacingView) {
        XmlTag replacingViewXmlTag = replacingView.getXmlTag();
        String tooltipText = String.format("Replaces view from %s", replacingViewXmlTag.getContainingFile().getName());
        // This uses the same anchor as createReplacingViewMarker but the overriding-method icon
        // and "replaces" wording.
        return SimpleLineMarker.create(viewTag.getFirstChild().getNextSibling(),
                replacingViewXmlTag, AllIcons.Gutter.OverridingMethod, tooltipText);
    }
}
