/*
 * Safe-delete delegate for entity classes that wraps JavaSafeDeleteProcessor and adds entity
 * metadata to the usages it finds. Apart from handlesElement and findUsages, every method forwards
 * to the Java processor unchanged. findUsages runs the Java search first. It then collects the XML
 * tags of the entity's views, its registration tag, full-text search entity entries and message
 * properties. These are listed ahead of the Java usages that do not fall inside them.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.dom.fts.FtsEntityItem;
import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.fts.FtsConfigHolder;
import com.telsaria.studio.backend.model.ConfigHolderBase;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.MetadataUtil.EntityRegisterInfo;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntitySaveDeleteProcessor extends SafeDeleteProcessorDelegateBase {

    /**
     * One Java processor per delegate instance; the search-in-comments and text-occurrence
     * settings are held by it through the accessors below.
     */
    private final JavaSafeDeleteProcessor myBaseHandler = new JavaSafeDeleteProcessor();

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                @Nullable Module module,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        return myBaseHandler.getElementsToSearch(element, module, allElementsToDelete);
    }

    @Override
    public boolean handlesElement(PsiElement element) {
        // Only classes that MetadataUtil recognizes as entities are handled; any other element
        // returns false here.
        return element instanceof PsiClass && MetadataUtil.isEntity((PsiClass) element);
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                             @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {
        List<UsageInfo> baseResult = new ArrayList<>();
        // Java usages go into a separate list so they can be filtered against the entity usages
        // before reaching result.
        NonCodeUsageSearchInfo info = myBaseHandler.findUsages(element, allElementsToDelete, baseResult);
        // When the Java search returns null, nothing is added to result and null is passed back.
        if(info == null) {
            return null;
        }

        List<UsageInfo> entityUsages = new ArrayList<>();

        //1 views
        EntityPsi entityPsi = EntityPsi.getInstance((PsiClass) element);
        // The fully qualified name is captured here because the full-text search step below
        // matches entity entries by comparing their entity class value with it.
        String entityFqn = entityPsi.getFqn();
        // Only views of type ViewPsi that have an XML tag contribute, and each such tag becomes a
        // usage deleted as a whole.
        StreamEx.of(entityPsi.getViews())
                .select(ViewPsi.class)
                .map(viewPsi -> viewPsi.getConfigItem().getXmlTag())
                .nonNull()
                .map(tag -> new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true))
                .forEach(entityUsages::add);

        //2 entity registration
        EntityRegisterInfo registerInfo = EntityRegisterService.getInstance(element.getProject())
                .findRegister((PsiClass) element, null);
        // Registration is optional: without register info or its tag, no usage is added.
        if (registerInfo != null) {
            XmlTag xmlTag = registerInfo.getTag();
            if (xmlTag != null) {
                entityUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(xmlTag, element, true));
            }
        }

        //3 full-text search
        StreamEx.of(FtsConfigHolder.getAllHolders(element.getProject(), FtsConfigHolder.class))
                .flatCollection(ConfigHolderBase::getConfigs)
                .flatCollection(config -> config.getEntities().getEntities())
                .filter(entityItem -> entityFqn.equals(entityItem.getEntityClass().getValue()))
                .map(FtsEntityItem::getXmlTag)
                .nonNull()
                .map(tag -> new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true))
                .forEach(entityUsages::add);

        //4 messages
        MessageUtils.searchEntityProperties((PsiClass) element, true, true)
                        .forEach(property -> entityUsages.add(new EntityMessageUsage(property, element)));

        // Entity usages are added first, including each EntityMessageUsage, which may also remove
        // an emptied properties file.
        result.addAll(entityUsages);
        // The elements of the entity usages, with nulls dropped, form the set used to filter the
        // Java usages.
        Set<PsiElement> entityUsageElements = StreamEx.of(entityUsages)
                .map(UsageInfo::getElement)
                .nonNull()
                .toSet();

        // Java usages that SafeDeleteUtils.isInside reports as lying within one of those elements
        // are dropped, so a reference inside, for example, a view tag deleted whole is not listed
        // again.
        baseResult.stream()
                .filter(usageInfo -> !SafeDeleteUtils.isInside(usageInfo, entityUsageElements))
                .forEach(result::add);
        // The Java processor's search info is returned unchanged.
        return info;
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {
        // Additional elements, conflicts, preprocessing and preparation all come from the Java
        // processor, so entity classes get the standard Java class handling for these steps.
        return myBaseHandler.getAdditionalElementsToDelete(element, allElementsToDelete, askUser);
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element,
                                            @NotNull PsiElement[] allElementsToDelete) {
        return myBaseHandler.findConflicts(element, allElementsToDelete);
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        return myBaseHandler.preprocessUsages(project, usages);
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
        myBaseHandler.prepareForDeletion(element);
    }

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
