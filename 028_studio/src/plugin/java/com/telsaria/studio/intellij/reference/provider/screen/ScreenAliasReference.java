/*
 * A multi-target reference from an element's value text to the screens registered under an alias.
 * Resolution asks ScreenSearch for each screen with that alias and collects either the id member
 * of its controller's UiController annotation or, when there is no single controller class, the
 * screen's file. Completion lists the screens of the studio project and of all its base projects,
 * filtered by the screen type predicate. The unresolved message is built from the same predicate,
 * with the alias formatted into it.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.screen.ScreenTypePredicate;
import com.telsaria.studio.backend.screen.UiControllerUtils;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.ResolveResult;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ScreenAliasReference extends PsiReferenceBase.Poly<PsiElement> implements EmptyResolveMessageProvider {
    /**
     * Only completion variants and the unresolved message use this predicate; multiResolve accepts
     * every screen that matches the alias.
     */
    private final ScreenTypePredicate screenFilter;
    protected String alias;

    public ScreenAliasReference(String alias, PsiElement element, boolean soft, ScreenTypePredicate screenFilter) {
        // The range is the element's value text as given by its manipulator; soft references are
        // not reported as errors when they resolve to nothing.
        super(element, ElementManipulators.getValueTextRange(element), soft);
        this.alias = alias;
        this.screenFilter = screenFilter;
    }

    public ScreenAliasReference(String alias, PsiElement element, boolean soft) {
        super(element, ElementManipulators.getValueTextRange(element), soft);
        this.alias = alias;
        // Without an explicit predicate, every screen type is offered and the generic pattern is
        // used.
        this.screenFilter = ScreenTypePredicate.ALL;
    }

    @NotNull
    @Override
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // A null or empty alias resolves to nothing, without querying the screen index.
        if (StringUtils.isEmpty(alias)) {
            return ResolveResult.EMPTY_ARRAY;
        }

        ScreenSearch screenSearch = ScreenSearch.getInstance(myElement.getProject());
        List<PsiElement> list = new ArrayList<>(3);

        // The processor always returns true, so every screen with the alias is visited and several
        // targets may be returned.
        screenSearch.processScreensWithAlias(alias, (Screen s) -> {
            // A screen with a single controller class resolves to the id member of its
            // UiController annotation. If that annotation has no id, the screen adds no target at
            // all.
            PsiClass screenClass = s.getSingleUiControllerClass();
            if (screenClass != null) {
                PsiAnnotation controllerAnnotation = screenClass.getAnnotation("com.telsaria.cuba.gui.screen.UiController");
                PsiAnnotationMemberValue ref = UiControllerUtils.findIdParameter(controllerAnnotation);
                if (ref != null) {
                    list.add(ref);
                }
            } else {
                // Screens without a single controller class resolve to their containing file
                // instead.
                PsiFile screenFile = s.getContainingFile();
                list.add(screenFile);
            }
            return true;
        });

        return PsiElementResolveResult.createResults(list);
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        StudioProject studioProject = StudioProject.getInstance(myElement.getProject());
        List<LookupElement> variants = new ArrayList<>();

        // The project's own screens come first and base project screens follow; duplicates are not
        // removed.
        StreamEx.of(studioProject.getScreens())
                .filter(screenFilter)
                .map(CubaLookupElements::element)
                .forEach(variants::add);

        StreamEx.of(studioProject)
                .flatCollection(StudioProject::allBaseProjects)
                .flatCollection(BaseProject::getScreens)
                .filter(screenFilter)
                .map(CubaLookupElements::element)
                .forEach(variants::add);

        return variants.toArray(LookupElement.EMPTY_ARRAY);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // The predicate's pattern must hold one placeholder for the alias.
        return String.format(screenFilter.getUnresolvedMessagePattern(), alias);
    }
}
