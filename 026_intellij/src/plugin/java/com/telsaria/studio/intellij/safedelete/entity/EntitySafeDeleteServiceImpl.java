/*
 * Extends safe delete for entity classes: the search finds the usual Java usages and also the
 * places where the entity appears outside Java code. findUsages runs a Java safe-delete processor
 * into its own list, then adds usages for the entity's view XML tags, its register tag,
 * full-text-search config entries naming its class, message properties found by MessageUtils, and
 * role-permission annotations. Base usages that fall inside any of these are then dropped. All
 * other delegate methods pass straight through to the same Java processor, so conflicts, extra
 * elements and the search options behave as they do for a plain Java class.
 */
package com.telsaria.studio.intellij.safedelete.entity;

import com.telsaria.studio.backend.ed.EntityRegisterService;
import com.telsaria.studio.backend.fts.FtsConfigsHolder;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.role.RoleAccessType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.safedelete.CubaPropertyUsage;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.xml.DomElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UAnnotationUtils;
import org.jetbrains.uast.UClassLiteralExpression;
import org.jetbrains.uast.UastContextKt;
import org.jetbrains.uast.UastUtils;

public class EntitySafeDeleteServiceImpl extends SafeDeleteProcessorDelegateBase implements EntitySafeDeleteService {
    /**
     * One Java processor per instance; findUsages takes both the code usages and the returned
     * non-code search info from it.
     */
    private final JavaSafeDeleteProcessor myBaseHandler = new JavaSafeDeleteProcessor();

    @Nullable
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                @Nullable Module module,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        // The elements to search are the same as for a plain Java class.
        return myBaseHandler.getElementsToSearch(element, module, allElementsToDelete);
    }

    @Override
    public boolean handlesElement(PsiElement element) {
        // Non-class elements, and classes that MetadataUtil does not treat as entities, are left
        // to other delegates.
        return element instanceof PsiClass && MetadataUtil.isEntity((PsiClass) element);
    }

    @Override
    public @Nullable NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                                       @NotNull PsiElement[] allElementsToDelete,
                                                       @NotNull List<UsageInfo> result) {
        // Base usages are collected in a separate list instead of result so they can be checked
        // against the entity-specific usages before they are added.
        List<UsageInfo> baseUsages = new ArrayList<>();
        NonCodeUsageSearchInfo nonCodeSearchInfo = myBaseHandler
                .findUsages(element, allElementsToDelete, baseUsages);
        // When the Java processor returns null, that null is passed on and no entity-specific
        // usages are collected.
        if (nonCodeSearchInfo == null) return null;

        List<UsageInfo> advancedUsages = new ArrayList<>();

        // The casts to PsiClass in this method rely on handlesElement having accepted only
        // PsiClass elements.
        EntityPsi entityPsi = EntityPsi.getInstance((PsiClass) element);
        // This fully qualified name is compared with the entity class value of each FTS config
        // entry below.
        String fqn = entityPsi.getFqn();

        //views
        StreamEx.of(entityPsi.getViews())
                .select(ViewPsi.class)
                .map(psi -> psi.getConfigItem().getXmlTag())
                .nonNull()
                .map(tag -> new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true))
                .forEach(advancedUsages::add);

        //persistence
        Project project = element.getProject();
        // Only the register entry found for this class is added, and only when that entry has an
        // XML tag.
        EntityRegisterService registerService = EntityRegisterService.getInstance(project);
        MetadataUtil.EntityRegisterInfo registerInfo = registerService.findRegister((PsiClass) element, null);
        if (registerInfo != null) {
            XmlTag tag = registerInfo.getTag();
            if (tag != null) {
                advancedUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true));
            }
        }

        //fts
        StreamEx.ofValues(FtsConfigsHolder.getInstance(project).getConfigs())
                .flatMap(StreamEx::of)
                .flatCollection(config -> config.getEntities().getEntities())
                .filter(entity -> fqn.equals(entity.getEntityClass().getValue()))
                .map(DomElement::getXmlTag)
                .nonNull()
                .map(tag -> new SafeDeleteReferenceSimpleDeleteUsageInfo(tag, element, true))
                .forEach(advancedUsages::add);

        //cuba properties
        MessageUtils.searchEntityProperties(((PsiClass) element), true, true)
                .forEach(prop -> advancedUsages.add(new CubaPropertyUsage(prop, element)));

        // A base usage gets an extra role usage only when it sits in a class literal inside an
        // EntityPermissions or EntityAttributePermissions annotation. For example, a class literal
        // argument of the EntityPermissions annotation passes, but the same literal in any other
        // annotation, or outside any annotation, is skipped.
        for (UsageInfo baseUsage : baseUsages) {
            PsiElement usageElement = baseUsage.getElement();
            if (usageElement == null) continue;

            // Goes from the PSI usage to its UAST form, up to the enclosing class literal
            // expression, then to the annotation containing it; if any step is missing, the result
            // is null.
            PsiAnnotation annotation = Optional.ofNullable(UastContextKt.toUElement(usageElement))
                    .map(uElement -> UastUtils.<UClassLiteralExpression>getParentOfType(uElement, UClassLiteralExpression.class))
                    .map(UAnnotationUtils::getContainingAnnotationEntry)
                    .map(Pair::getFirst)
                    .orElse(null);

            String annotationFqn = annotation != null ? annotation.getQualifiedName() : null;
            if (!RoleAccessType.EntityAttributePermissions.getAnnotationFqn().equals(annotationFqn)
                    && !RoleAccessType.EntityPermissions.getAnnotationFqn().equals(annotationFqn)) {
                continue;
            }

            // No role usage is added when there is no factory for the usage element.
            RoleUsageFactory factory = RoleUsageFactory.Companion.getInstance(usageElement);
            if (factory != null) {
                advancedUsages.add(factory.createEntityUsage(usageElement, element));
            }
        }

        // Entity-specific usages go in first. Their elements form the set used to drop any base
        // usage that SafeDeleteUtils.isInside places within them, so the same spot is not listed
        // twice.
        result.addAll(advancedUsages);
        Set<PsiElement> insideElements = StreamEx.of(advancedUsages)
                .map(UsageInfo::getElement)
                .nonNull()
                .toSet();

        baseUsages.stream()
                .filter(baseUsage -> !SafeDeleteUtils.isInside(baseUsage, insideElements))
                .forEach(result::add);

        // The Java processor's non-code search info is returned unchanged.
        return nonCodeSearchInfo;
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {
        // This and the methods below hand the call to the Java processor unchanged.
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
