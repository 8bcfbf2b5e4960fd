/*
 * Links a view name written in XML to the name attribute of the matching view definition for one
 * entity class, and supplies completion variants, an error message and quick fixes. resolve goes
 * through the IDE resolve cache with a shared resolver that calls back into resolveInner, which
 * asks ViewSearch for the view. An optional excluded view tag stops a view from resolving to or
 * suggesting itself. System view names never resolve, but isSoft marks them soft so they are not
 * reported as unresolved.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.backend.view.indexing.ViewSearch;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.inspection.fix.CreateViewFix;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixProvider;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.BooleanFunction;
import com.intellij.xml.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityViewReference extends PsiReferenceBase<PsiElement> implements EmptyResolveMessageProvider, LocalQuickFixProvider {
    private PsiClass entityClass;
    private String viewName;
    /**
     * Tag of a view to skip in both resolution and completion; null means no view is skipped.
     */
    private XmlTag excludeView;

    public EntityViewReference(PsiClass entityClass, @Nullable String viewName, PsiElement element,
                               boolean soft,@Nullable XmlTag excludeView) {
        // The reference spans the value text of the element, so for an attribute the quotes are
        // outside the range.
        super(element, ElementManipulators.getValueTextRange(element), soft);
        this.entityClass = entityClass;
        this.viewName = viewName;
        this.excludeView = excludeView;
    }

    public EntityViewReference(PsiClass entityClass, @Nullable String viewName, PsiElement element, boolean soft) {
        this(entityClass, viewName, element, soft, null);
    }

    @Nullable
    public PsiElement resolve() {
        ResolveCache cache = ResolveCache.getInstance(getElement().getProject());
        // The resolver holds no state of its own; the cache keys the result by this reference, so
        // repeated resolves can reuse it instead of searching again.
        return cache.resolveWithCaching(this, MyResolver.INSTANCE, false, false);
    }

    @Nullable
    PsiElement resolveInner() {
        if (StringUtils.isEmpty(viewName) || CubaViews.isSystem(viewName)) {
            return null; // empty name or system view
        }

        BooleanFunction<ViewItem> condition = null;
        if (excludeView != null) {
            // During resolution the excluded view is matched by PSI equivalence of its tag.
            condition = viewItem -> !excludeView.isEquivalentTo(viewItem.getXmlTag());
        }

        ViewItem view = ViewSearch.getInstance(myElement.getProject())
                .findView(entityClass, viewName, condition);

        // Returning the value element of the view's name attribute makes navigation land on the
        // name itself; a view whose name does not come from an XmlAttribute yields null.
        if (view != null && view.getName() != null && view.getName().getXmlElement() instanceof XmlAttribute)
            return ((XmlAttribute) view.getName().getXmlElement()).getValueElement();
        else
            return null;
    }

    @NotNull
    public Object[] getVariants() {
        ViewSearch viewSearch = ViewSearch.getInstance(myElement.getProject());
        List<Object> variants = new ArrayList<>();

        viewSearch.processEntityViews(entityClass, viewItem -> {
            XmlTag xmlTag = viewItem.getXmlTag();

            // During completion the excluded view is matched by file and text offset through
            // theSameTags rather than by PSI equivalence; returning true keeps the iteration
            // going.
            if (excludeView != null && theSameTags(excludeView, xmlTag))
                return true;

            variants.add(CubaLookupElements.viewElement(viewItem));
            return true;
        });

        // System views are added after the entity's own views, whatever the excluded tag is.
        variants.addAll(CubaLookupElements.systemViews());

        return variants.toArray(new Object[0]);
    }

    private boolean theSameTags(XmlTag xmlTag, XmlTag xmlTag2) {
        if (!theSameFiles(XmlUtil.getContainingFile(xmlTag), XmlUtil.getContainingFile(xmlTag2)))
            return false;

        return xmlTag.getTextOffset() == xmlTag2.getTextOffset();
    }

    private boolean theSameFiles(@Nullable XmlFile file1, @Nullable XmlFile file2) {
        if (file1 == null || file2 == null)
            return false;

        // getOriginalFile maps a copy of a file, such as the one built for completion, back to the
        // physical file, so tags from the copy and the original compare as the same file.
        return file1.getOriginalFile().isEquivalentTo(file2.getOriginalFile());
    }


    @Override
    public boolean isSoft() {
        // For a system view name resolveInner returns null, and treating the reference as soft
        // keeps that from being shown as an error.
        return mySoft || viewName != null && CubaViews.isSystem(viewName);
    }

    @NotNull
    public String getUnresolvedMessagePattern() {
        String entityName = MetadataUtil.getEntityName(entityClass);
        if (entityName == null) {
            // Falls back to the class's short name when the metadata gives no entity name.
            entityName = entityClass.getName();
        }

        return String.format("View definition not found for entity %s, name \"%s\"", entityName, viewName);
    }

    @Nullable
    @Override
    public LocalQuickFix[] getQuickFixes() {
        // No fix is offered for an empty view name or an element that is no longer valid.
        if (StringUtils.isEmpty(viewName) || !myElement.isValid()) {
            return null;
        }

        if (CubaViews.inViewFile(myElement)) {
            // Inside a view file the fix is built around the top-level view tag that contains the
            // reference; in a window descriptor it is built around the element itself; anywhere
            // else there is no fix.
            XmlTag viewTag = findTopmostViewTag();
            if (viewTag != null) {
                XmlFile viewFile = (XmlFile) viewTag.getContainingFile();

                CreateViewFix createViewFix = new CreateViewFix(entityClass, viewName, viewFile, viewTag);
                return new LocalQuickFix[]{createViewFix};
            }
        } else if (CubaWindows.isWindowDescriptor(myElement)) {
            CreateViewFix createViewFix = new CreateViewFix(entityClass, viewName, myElement);
            return new LocalQuickFix[]{createViewFix};
        }

        return null;
    }

    @Nullable
    private XmlTag findTopmostViewTag() {
        if (!(myElement instanceof XmlElement)) {
            return null;
        }

        XmlTag myTag = XmlHelper.getContainingTag((XmlElement) myElement);
        if (myTag == null) {
            return null;
        }

        XmlTag prevTag = myTag;
        XmlFile psiFile = (XmlFile) myTag.getContainingFile();
        XmlTag rootTag = psiFile.getRootTag();
        if (rootTag == null) {
            return null;
        }

        // walk up to the tag placed directly under the root tag
        XmlTag tst = myTag.getParentTag();

        // A tag directly under the root skips the loop and is returned itself; deeper tags climb
        // until the parent is the root; if the reference is in the root tag itself, tst starts as
        // null and the result is null.
        while (tst != null && !tst.equals(rootTag)) {
            prevTag = tst;
            tst = prevTag.getParentTag();
        }

        return rootTag.equals(tst) ? prevTag : null;
    }



    private static class MyResolver implements ResolveCache.Resolver {
        static final MyResolver INSTANCE = new MyResolver();

        public PsiElement resolve(@NotNull PsiReference r, boolean incompleteCode) {
            // The cast holds because this private resolver is passed only by
            // EntityViewReference.resolve.
            EntityViewReference reference = (EntityViewReference)r;
            return reference.resolveInner();
        }
    }
}
