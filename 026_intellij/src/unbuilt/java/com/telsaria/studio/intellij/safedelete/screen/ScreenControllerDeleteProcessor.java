/*
 * Extends Java safe delete for screen controller classes so that deleting a controller also
 * removes its screen menu items and, if chosen, its XML descriptors. findUsages runs the base Java
 * search into a separate list. It then adds one usage per menu item that deletes the whole item
 * with its caption, and keeps only the base usages that fall outside those menu tags.
 * getAdditionalElementsToDelete looks up the controller's descriptors and decides whether to add
 * them, asking the user at most once per pass through a ThreadLocal answer.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.safeDelete.JavaSafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.usageInfo.SafeDeleteReferenceSimpleDeleteUsageInfo;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenControllerDeleteProcessor extends JavaSafeDeleteProcessor {
    /**
     * Cached yes/no answer for the current delete pass; null means the user has not been asked yet
     * on this thread.
     */
    private ThreadLocal<Boolean> alsoDeleteDescriptorAnswer = new ThreadLocal<>();

    @Override
    public boolean handlesElement(PsiElement element) {
        // The PsiClass test comes first because the legacy check needs the cast.
        return element instanceof PsiClass
                && (CubaWindows.isScreenController(element)
                        || CubaWindows.isLegacyScreenController((PsiClass) element));
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                             @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {
        List<UsageInfo> baseUsages = new ArrayList<>();
        // Base usages go into their own list so the ones inside menu tags can be filtered out
        // before reaching result.
        super.findUsages(element, allElementsToDelete, baseUsages);
        if (element instanceof PsiClass) {
            List<UsageInfo> menuUsages = new ArrayList<>();
            List<XmlTag> menuTags = new ArrayList<>();
            StreamEx.of(MenuUtil.findScreenMenuItems(element))
                    .forEach(i -> {
                        final XmlTag it = i.getConfigItem().getXmlTag();
                        // A menu item without an XML tag gets no delete usage and adds no tag to
                        // filter by.
                        if (it == null)
                            return;
                        menuUsages.add(new SafeDeleteReferenceSimpleDeleteUsageInfo(it, element, true) {
                            // removes the menu item together with its caption
                            @Override
                            public void deleteElement() {
                                // The caption is removed while the menu item is still defined,
                                // before undefine drops it.
                                ScreenSafeDeleteUtils.removeMenuItemCaption(element.getProject(), i);
                                i.getConfigItem().undefine();
                            }
                        });
                        menuTags.add(it);
                    });
            result.addAll(menuUsages);
            // Usages inside a menu tag are dropped, since the menu usage above already deletes
            // that whole tag and would otherwise be reported twice.
            baseUsages.stream()
                    .filter(u -> !SafeDeleteUtils.isInside(u, menuTags))
                    .forEach(result::add);
        } else {
            result.addAll(baseUsages);
        }
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {
        // The cast relies on handlesElement having accepted only PsiClass elements.
        PsiClass controllerClass = (PsiClass) element;
        Set<PsiElement> deletedElements = new HashSet<>();
        WindowDescriptorService wds = WindowDescriptorService.getInstance(controllerClass.getProject());
        List<PsiElement> relatedDescriptors = new ArrayList<>();
        wds.findCorrespondingDescriptors(controllerClass, relatedDescriptors::add);

        // Descriptors already in the delete set need no prompt; if none remain, no dialog shows
        // and an empty set is returned.
        relatedDescriptors.removeAll(allElementsToDelete);
        if (!relatedDescriptors.isEmpty()) {
            boolean alsoDeleteDescriptors;
            if (alsoDeleteDescriptorAnswer.get() == null) {
                // When askUser is false the descriptors are deleted without asking.
                alsoDeleteDescriptors = !askUser
                        || Messages.showYesNoDialog(controllerClass.getProject(),
                                       "Also delete screen descriptor(s)?",
                                       "Screen Controller Removal",
                                       AllIcons.General.InformationDialog) == Messages.OK;
                alsoDeleteDescriptorAnswer.set(alsoDeleteDescriptors);
                // The cached answer is cleared on a later event, so controllers handled in the
                // same pass share one prompt while a later delete asks again.
                ApplicationManager.getApplication().invokeLater(alsoDeleteDescriptorAnswer::remove);
            } else {
                alsoDeleteDescriptors = alsoDeleteDescriptorAnswer.get().booleanValue();
            }
            if (alsoDeleteDescriptors) {
                deletedElements.addAll(relatedDescriptors);
            }
        }
        return deletedElements;
    }
}
