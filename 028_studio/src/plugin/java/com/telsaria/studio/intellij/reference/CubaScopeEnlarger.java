/*
 * Widens the use scope of some fields and classes so that searches over their usages, such as find
 * usages or rename, also look at XML files. getAdditionalUseScope picks a rule by element kind,
 * and the two field predicates decide which fields qualify. Each widened scope is an
 * XmlPrivateFieldSearchScope wrapping the element's module-with-dependents scope, or the whole
 * project scope when no module is found. Elements that do not qualify get null, which adds no
 * scope.
 */
package com.telsaria.studio.intellij.reference;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UseScopeEnlarger;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaScopeEnlarger extends UseScopeEnlarger {
    @Nullable
    public SearchScope getAdditionalUseScope(@NotNull PsiElement element) {
        if (element instanceof PsiField) {
            return getScopeForField((PsiField) element);
        } else if (element instanceof PsiClass) {
            return getScopeForPsiClass((PsiClass) element);
        }
        return null;
    }

    /**
     * Only screen controllers that are not legacy ones qualify; any other class, including a
     * legacy controller, gets null.
     */
    private SearchScope getScopeForPsiClass(PsiClass pc) {
        if (CubaWindows.isScreenController(pc) && !CubaWindows.isLegacyScreenController(pc)) {
            return new XmlPrivateFieldSearchScope(this, getBestSearchScope(pc));
        }
        return null;
    }

    private SearchScope getScopeForField(PsiField field) {
        PsiClass containingClass = field.getContainingClass();

        // A field with no containing class cannot be checked against the entity or controller
        // rules, so it gains no extra scope.
        if (containingClass == null)
            return null;

        if (isSuitableFieldFromEntity(field, containingClass)
                || isSuitableFieldFromController(field, containingClass)) {

            GlobalSearchScope bestSearchScope = getBestSearchScope(field);
            return new XmlPrivateFieldSearchScope(this, bestSearchScope);
        }

        return null;
    }

    @NotNull
    private GlobalSearchScope getBestSearchScope(PsiElement psiClass) {
        Module module = ModuleUtilCore.findModuleForPsiElement(psiClass);
        GlobalSearchScope globalSearchScope = module == null ?
                GlobalSearchScope.allScope(psiClass.getProject()) :
                module.getModuleWithDependentsScope();
        return globalSearchScope;
    }

    private boolean isSuitableFieldFromController(PsiField field, PsiClass containingClass) {
        if (!CubaWindows.isScreenController(containingClass))
            return false;

        PsiModifierList modifierList = field.getModifierList();
        // A field without a modifier list is accepted outright, skipping the modifier and
        // annotation checks below.
        if (modifierList == null)
            return true;

        // A controller field qualifies only when it is private, carries at least one of the three
        // injection annotations, and is neither static nor final; a private @Inject field passes,
        // a public or static one does not.
        return modifierList.hasModifierProperty(PsiModifier.PRIVATE)
                && MetadataUtil.hasOneOfAnnotations(field, new String[] { "javax.inject.Inject", "javax.inject.Named", Resource.class.getName() } )
                && !modifierList.hasModifierProperty(PsiModifier.STATIC)
                && !modifierList.hasModifierProperty(PsiModifier.FINAL);
    }

    private boolean isSuitableFieldFromEntity(PsiField field, PsiClass containingClass) {
        if (!MetadataUtil.isEntity(containingClass)) {
            return false;
        }

        PsiModifierList modifierList = field.getModifierList();
        if (modifierList == null)
            return true;

        // Entity fields need no annotation: private, non-static and non-final is enough.
        return modifierList.hasModifierProperty(PsiModifier.PRIVATE)
                && !modifierList.hasModifierProperty(PsiModifier.STATIC)
                && !modifierList.hasModifierProperty(PsiModifier.FINAL);
    }

    // Limits the base scope to XML files only
    private static class XmlPrivateFieldSearchScope extends DelegatingGlobalSearchScope {
        final CubaScopeEnlarger enlarger;

        public XmlPrivateFieldSearchScope(CubaScopeEnlarger enlarger, @NotNull GlobalSearchScope baseScope) {
            super(baseScope);
            this.enlarger = enlarger;
        }

        @Override
        public boolean contains(@NotNull VirtualFile file) {
            // A file must pass both the base scope and the XML file-type test, so Java and other
            // files inside the module are left out.
            return super.contains(file)
                    && file.getFileType() == XmlFileType.INSTANCE;
        }
    }
}
