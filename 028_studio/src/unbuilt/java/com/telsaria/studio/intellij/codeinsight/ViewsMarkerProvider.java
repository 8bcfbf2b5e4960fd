/*
 * Marks named view tags in view files with gutter icons that link them to same-named views of the
 * related entity defined elsewhere. For each view tag, every view found under its name is
 * compared. The tag's entity is resolved, the other view must belong to that entity or to the
 * class that replaces it or is replaced by it, and GatheredViewContext, built once per pass,
 * decides which tag is earlier in the chain. An earlier tag gets a "replaced by" marker and a
 * later one a "replaces" marker, both built by SimpleLineMarker.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.CommonProcessors;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewsMarkerProvider implements LineMarkerProvider {
    @Nullable
    @Override
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // Returns null for every element, so all view markers come from the slow pass below.
        return null;
    }

    @Override
    public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements, @NotNull Collection<? super LineMarkerInfo<?>> result) {
        // An empty batch returns at once. The project, context and search services all come from
        // the first element.
        if (elements.size() <= 0) {
            return;
        }
        Project project = elements.get(0).getProject();
        GatheredViewContext gatheredViewContext = new GatheredViewContext(project);
        EntitySearch entitySearch = EntitySearch.getInstance(project);
        ViewSearch viewSearch = ViewSearch.getInstance(project);

        for (PsiElement element : elements) {
            if (element instanceof XmlTag) {
                collectMarkerFromXmlTag(result, (XmlTag) element, gatheredViewContext, entitySearch, viewSearch);
            }
        }
    }

    private void collectMarkerFromXmlTag(Collection result, XmlTag xmlTag,
                                         GatheredViewContext gatheredViewContext,
                                         EntitySearch entitySearch,
                                         ViewSearch viewSearch) {
        if (!"view".equals(xmlTag.getName()) || !CubaViews.inViewFile(xmlTag)) {
            return;
        }

        String viewName = xmlTag.getAttributeValue("name");
        // A view without a name attribute, or with an empty one, is never compared.
        if (StringUtils.isEmpty(viewName)) {
            return;
        }

        // processAll visits every view with this name without stopping early, so one tag can gain
        // several markers.
        viewSearch.processViewsByName(viewName, CommonProcessors.processAll(viewItem -> {
            checkViewWithSameName(result, xmlTag, viewItem, gatheredViewContext, entitySearch);
        }));
    }

    private void checkViewWithSameName(Collection result, XmlTag xmlTag, ViewItem viewItem,
                                       GatheredViewContext gatheredViewContext,
                                       EntitySearch entitySearch) {

        // The search also returns this tag itself, which is skipped.
        if (xmlTag.isEquivalentTo(viewItem.getXmlTag())) {
            return;
        }

        String viewEntityFqn = xmlTag.getAttributeValue("entity");
        String entityFqn = xmlTag.getAttributeValue("class");

        // find gets the class attribute value first and the entity attribute value second. If no
        // entity resolves, no marker is added.
        PsiClass viewEntity = entitySearch.find(entityFqn, viewEntityFqn);
        if (viewEntity == null) {
            return;
        }

        // The two checks run independently. Example: this tag's view is on entity A, and a
        // same-named view is on B, which replaces A, and comes later in the chain. The first check
        // then adds a "Replaced by" marker.
        if (viewItem.belongsTo(viewEntity) || belongsToReplacingClass(viewItem, viewEntity, entitySearch)) {
            if (gatheredViewContext.isBeforeInChain(xmlTag, viewItem.getXmlTag())) {
                result.add(createReplacingViewMarker(xmlTag, viewItem));
            }
        }

        if (viewItem.belongsTo(viewEntity) || belongsToReplacedClass(viewItem, viewEntity, entitySearch)) {
            if (gatheredViewContext.isBeforeInChain(viewItem.getXmlTag(), xmlTag)) {
                result.add(createReplacedViewMarker(xmlTag, viewItem));
            }
        }
    }

    /**
     * False when the entity has no replacing class. Otherwise it tests whether the view belongs to
     * that class.
     */
    private boolean belongsToReplacingClass(ViewItem viewItem, PsiClass entity,
                                            EntitySearch entitySearch) {
        PsiClass replacingClass =  entitySearch.findReplacingClass(entity);

        return replacingClass != null && viewItem.belongsTo(replacingClass);
    }

    private boolean belongsToReplacedClass(ViewItem viewItem, PsiClass entity,
                                           EntitySearch entitySearch) {
        PsiClass replacedClass =  entitySearch.findReplacedClass(entity);

        return replacedClass != null && viewItem.belongsTo(replacedClass);
    }

    /**
     * Used when this tag is earlier in the chain. The tooltip reads "Replaced by view in" followed
     * by the other view's file name, and the marker targets the other view tag.
     */
    private LineMarkerInfo createReplacingViewMarker(XmlTag xmlTag, ViewItem viewItem) {
        XmlTag anotherViewTag = viewItem.getXmlTag();
        String anotherFileName = anotherViewTag.getContainingFile().getName();
        String tooltip = String.format("Replaced by view in %s", anotherFileName);

        return SimpleLineMarker.create(xmlTag, anotherViewTag, AllIcons.Gutter.OverridenMethod, tooltip);
    }

    /**
     * Used when the other view is earlier. The tooltip reads "Replaces view from" followed by the
     * other file's name, with the overriding-method icon.
     */
    private LineMarkerInfo createReplacedViewMarker(XmlTag xmlTag, ViewItem viewItem) {
        XmlTag anotherViewTag = viewItem.getXmlTag();
        String anotherFileName = anotherViewTag.getContainingFile().getName();
        String tooltip = String.format("Replaces view from %s", anotherFileName);

        return SimpleLineMarker.create(xmlTag, anotherViewTag, AllIcons.Gutter.OverridingMethod, tooltip);
    }
}
