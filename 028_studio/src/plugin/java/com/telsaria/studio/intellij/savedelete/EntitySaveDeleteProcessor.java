/*
 * Handles safe deletion of classes that MetadataUtil reports as entities. Most steps go straight
 * to the platform's Java safe-delete processor, with two additions. findUsages drops usages that
 * are the entity's registration tag or the entity attributes of its views, so these don't block
 * the delete. prepareForDeletion then removes the same things: it deletes the registration tag,
 * undefines the views and saves their configs, and only then lets the Java processor prepare.
 * Whatever findUsages hides is expected to be removed in prepareForDeletion, so the two methods
 * have to change together.
 */
package com.telsaria.studio.intellij.savedelete;

import com.telsaria.studio.backend.model.CubaConfigImpl;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.xml.GenericAttributeValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntitySaveDeleteProcessor extends SafeDeleteProcessorDelegateBase {

    /**
     * Java processor that does the usage search, conflict checks and search-flag storage; one
     * instance serves every call on this handler.
     */
    private final JavaSafeDeleteProcessor myBaseHandler = new JavaSafeDeleteProcessor();

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element, @Nullable Module module, @NotNull Collection<PsiElement> allElementsToDelete) {
        return myBaseHandler.getElementsToSearch(element, module, allElementsToDelete);
    }

    @Override
    public boolean handlesElement(PsiElement element) {
        // The PsiClass casts in findUsages and prepareForDeletion rely on this check.
        return element instanceof PsiClass && MetadataUtil.isEntity((PsiClass) element);
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete, @NotNull List<UsageInfo> result) {
        ArrayList<UsageInfo> localResult = new ArrayList<>();
        // Usages go into a private list first, so some can be filtered out before they reach the
        // caller's result list.
        NonCodeUsageSearchInfo info = myBaseHandler.findUsages(element, allElementsToDelete, localResult);
        // A null info from the Java processor is passed on unchanged, and result receives no
        // usages at all.
        if (info == null) {
            return null;
        }
        // Each ViewPsi adds up to two attribute values, entity-by-name and entity-by-class; the
        // nonNull steps drop missing attributes and missing XML values, so the list may be empty.
        EntityPsi entityPsi = EntityPsi.getInstance(((PsiClass) element));
        //exclude views from usages
        List<XmlAttributeValue> viewValues = StreamEx.of(entityPsi.getViews())
                .select(ViewPsi.class)
                .map(ViewPsi::getConfigItem)
                .flatArray(it ->
                        new GenericAttributeValue[] {it.getEntityByName(), it.getEntityByClass()})
                .nonNull()
                .map(GenericAttributeValue::getXmlAttributeValue)
                .nonNull()
                .toList();
        // A null registerInfo means no registration was found, and only the view filter then
        // applies.
        MetadataUtil.EntityRegisterInfo registerInfo = MetadataUtil.findRegister(((PsiClass) element), null);
        for (UsageInfo usageInfo : localResult) {
            PsiElement ue = usageInfo.getElement();
            // Matching uses isEquivalentTo on the PSI element rather than equals.
            if (registerInfo != null &&
                    registerInfo.getTag().isEquivalentTo(ue)) {
                continue;
            }
            boolean skip = false;
            // Every usage is checked against every view attribute value, so the cost grows with
            // usages times view attributes.
            for (XmlAttributeValue value : viewValues) {
                if (value.isEquivalentTo(ue)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                result.add(usageInfo);
            }
        }
        // The Java processor's info is returned as is, so non-code usage search behaves as it
        // would for a plain class.
        return info;
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element, @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
        return myBaseHandler.getAdditionalElementsToDelete(element, allElementsToDelete, askUser);
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        return myBaseHandler.findConflicts(element, allElementsToDelete);
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        return myBaseHandler.preprocessUsages(project, usages);
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
        MetadataUtil.EntityRegisterInfo registerInfo = MetadataUtil.findRegister(((PsiClass) element), null);
        if (registerInfo != null) {
            // Deleting the tag changes PSI, so it runs inside a write action, before any view or
            // base-handler work.
            WriteAction.run(() -> registerInfo.getTag().delete());
        }

        EntityPsi entityPsi = EntityPsi.getInstance(((PsiClass) element));

        removeViews(entityPsi);

        // The Java processor prepares last, after all registration and view cleanup is done.
        myBaseHandler.prepareForDeletion(element);
    }

    private void removeViews(EntityPsi entityPsi) {
        WriteAction.run(() -> {
            // A set keeps each ViewConfig once, so a config shared by several views is saved once,
            // after all of its items are undefined; for example, three views spread over two
            // configs give two saves.
            Set<ViewConfig> mctSet = new HashSet<>();
            entityPsi.getViews().forEach(view -> {
                // Views that are not ViewPsi are left alone, and their configs are not saved.
                if (view instanceof ViewPsi) {
                    mctSet.add(view.getViewConfig());
                    ((ViewPsi) view).getConfigItem().undefine();
                }
            });
            // The saves run inside the same write action as the undefine calls.
            mctSet.forEach(CubaConfigImpl::save);
        });
    }

    /**
     * All four search-flag methods forward to the Java processor, so it holds the state for both
     * the getters and the setters.
     */
    @Override
    public boolean isToSearchInComments(PsiElement element) {
        return myBaseHandler.isToSearchInComments(element);
    }

    @Override
    public void setToSearchInComments(PsiElement element, boolean enabled) {
        myBaseHandler.setToSearchInComments(element, enabled);
    }

    @Override
    public boolean isToSearchForTextOccurrences(PsiElement element) {
        return myBaseHandler.isToSearchForTextOccurrences(element);
    }

    @Override
    public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
        myBaseHandler.setToSearchForTextOccurrences(element, enabled);
    }
}
