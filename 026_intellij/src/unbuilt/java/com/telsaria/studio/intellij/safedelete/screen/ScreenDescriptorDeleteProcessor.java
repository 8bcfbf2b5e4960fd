/*
 * Safe delete support for screen descriptor XML files, covering their menu entries, screen config
 * entries, properties and controllers. findUsages starts from the generic usage search and adds
 * property usages for the login and main screen id properties and for messages to delete. It then
 * drops generic usages that point at attribute values of screen config or menu items, because
 * prepareForDeletion removes those entries itself inside a write action.
 * getAdditionalElementsToDelete mirrors the controller processor: it finds the descriptor's
 * controllers and asks once per pass, caching the answer in a ThreadLocal. The other overrides
 * pass usages through unchanged, report no conflicts and read and write the shared refactoring
 * settings for comment and text search.
 */
package com.telsaria.studio.intellij.safedelete.screen;

import com.telsaria.studio.backend.dom.menu.MenuConfigItem;
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService;
import com.telsaria.studio.intellij.safedelete.CubaPropertyUsage;
import com.telsaria.studio.intellij.safedelete.SafeDeleteUtils;
import com.telsaria.studio.intellij.util.MenuUtil;
import com.intellij.icons.AllIcons;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegateBase;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.xml.DomElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScreenDescriptorDeleteProcessor extends SafeDeleteProcessorDelegateBase {
    /**
     * Cached yes/no answer for the current delete pass; null means not yet asked on this thread.
     */
    private ThreadLocal<Boolean> alsoDeleteControllerAnswer = new ThreadLocal<>();

    @Override
    public boolean handlesElement(PsiElement element) {
        return element instanceof XmlFile && CubaWindows.isWindowDescriptor(element);
    }

    @Nullable
    @Override
    public NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element,
                                             @NotNull PsiElement[] allElementsToDelete,
                                             @NotNull List<UsageInfo> result) {

        List<UsageInfo> baseUsages = new ArrayList<>();
        // The generic search is used because the element is an XML file, not Java code.
        SafeDeleteProcessor.findGenericElementUsages(element, baseUsages, allElementsToDelete);
        if (element instanceof XmlFile) {
            // XML attribute values of the screen config items found for this descriptor; base
            // usages pointing at them are filtered out below.
            Set<? extends PsiElement> screenElements = StreamEx.of(ScreenSafeDeleteUtils.findScreenConfigItems(element))
                    .map(it -> it.getScreen().getXmlAttributeValue())
                    .toSet();
            Set<? extends PsiElement> menuElements = StreamEx.of(MenuUtil.findScreenMenuItems(element))
                    .map(it -> ((MenuConfigItem) it.getConfigItem()).getScreen().getXmlAttributeValue())
                    .toSet();
            // A null screen skips both property checks.
            Screen screen = Screen.fromDescriptor(((XmlFile) element));
            AppPropertiesFacade facade = AppPropertiesFacade.getInstance(element.getProject());
            IProperty mainScreenProperty = null;
            if (screen != null && screen.isLogin()) {
                // A property counts only if its key matches and its value equals the screen id.
                IProperty loginScreenProperty = findPropertyWithKeyAndValue(element.getProject(), "cuba.web.loginScreenId", screen, facade);
                if (loginScreenProperty != null) {
                    result.add(new CubaPropertyUsage(loginScreenProperty, element));
                }
            }
            // If a screen is both login and main, both properties are reported.
            if (screen != null && screen.isMain()) {
                mainScreenProperty = findPropertyWithKeyAndValue(element.getProject(), "cuba.web.mainScreenId", screen, facade);
            }
            // mainScreenProperty is non-null only when the isMain branch above found a match.
            if (mainScreenProperty != null) {
                result.add(new CubaPropertyUsage(mainScreenProperty, element));
            }

            // Only the PsiFile elements of the delete set are passed to the messages lookup.
            List<PsiFile> psiFiles = StreamEx.of(allElementsToDelete)
                    .select(PsiFile.class)
                    .toList();
            StreamEx.of(ScreenSafeDeleteUtils.findXmlFileMessagesToDelete((XmlFile) element, psiFiles))
                    .forEach(p -> result.add(new CubaPropertyUsage(p, element)));
            for (UsageInfo baseUsage : baseUsages) {
                PsiElement baseUsageElement = baseUsage.getElement();
                // Usages with no element are kept; usages on a screen config or menu attribute are
                // dropped because prepareForDeletion removes those entries.
                if (baseUsageElement == null || (!screenElements.contains(baseUsageElement) && !menuElements.contains(baseUsageElement))) {
                    result.add(baseUsage);
                }
            }
        } else {
            result.addAll(baseUsages);
        }
        return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
    }

    @Override
    public void prepareForDeletion(PsiElement element) {
        // undefine changes the DOM, so the whole removal runs inside a write action.
        WriteAction.run(() -> {
            if (element instanceof XmlFile) {
                MenuUtil.findScreenMenuItems(element)
                        .forEach(mi -> {
                            // Caption first, while the menu item is still defined.
                            ScreenSafeDeleteUtils.removeMenuItemCaption(element.getProject(), mi);
                            mi.getConfigItem().undefine();
                        });
                ScreenSafeDeleteUtils.findScreenConfigItems(element)
                        .forEach(DomElement::undefine);
            }
        });
    }

    @Nullable
    @Override
    public Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
                                                                @NotNull Collection<PsiElement> allElementsToDelete,
                                                                boolean askUser) {
        if (element instanceof XmlFile) {
            Set<PsiElement> result = new HashSet<>();
            WindowDescriptorService wds = WindowDescriptorService.getInstance(element.getProject());
            List<PsiClass> relatedControllers = new ArrayList<>(wds.getAllControllers((XmlFile) element));
            // Controllers already being deleted are removed here; deleting a descriptor together
            // with its only controller leaves the list empty and shows no dialog.
            relatedControllers.removeAll(allElementsToDelete);

            if (!relatedControllers.isEmpty()) {
                boolean alsoDeleteControllers;
                if (alsoDeleteControllerAnswer.get() == null) {
                    // When askUser is false the controllers are deleted without asking.
                    alsoDeleteControllers = !askUser ||
                            Messages.showYesNoDialog(element.getProject(),
                                    "Also delete screen controller(s)?",
                                    "Screen Descriptor Removal",
                                    AllIcons.General.InformationDialog) == Messages.OK;
                    alsoDeleteControllerAnswer.set(alsoDeleteControllers);
                    // Cleared on a later event so descriptors deleted in the same pass reuse this
                    // answer and a later delete asks again.
                    ApplicationManager.getApplication().invokeLater(alsoDeleteControllerAnswer::remove);
                } else {
                    alsoDeleteControllers = alsoDeleteControllerAnswer.get().booleanValue();
                }

                if (alsoDeleteControllers) {
                    result.addAll(relatedControllers);
                }
            }
            return SafeDeleteUtils.resolveNavigationalElements(result);
        }
        // Non-XmlFile elements get an empty list rather than null.
        return Collections.emptyList();
    }

    @Nullable
    @Override
    public UsageInfo[] preprocessUsages(Project project, UsageInfo[] usages) {
        // Usages are returned unchanged; no extra processing is done.
        return usages;
    }

    @Nullable
    @Override
    public Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement[] allElementsToDelete) {
        // No conflicts are ever reported for a descriptor.
        return Collections.emptyList();
    }

    @Override
    public boolean isToSearchInComments(PsiElement element) {
        // These settings are global, so the setters below change them for every safe delete, not
        // just for this element.
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
    }

    @Override
    public boolean isToSearchForTextOccurrences(PsiElement element) {
        return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
    }

    @Override
    public void setToSearchInComments(PsiElement element, boolean enabled) {
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
    }

    @Override
    public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
        RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
    }

    @Nullable
    @Override
    public Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                @Nullable Module module,
                                                                @NotNull Collection<PsiElement> allElementsToDelete) {
        // The search covers the whole delete set, not only this element, and ignores the module.
        return allElementsToDelete;
    }

    private IProperty findPropertyWithKeyAndValue(Project project, String key, Screen s, AppPropertiesFacade facade) {
        // A screen without an id has no property to match, so null is returned without a lookup.
        if (s.getId() == null) {
            return null;
        }
        // Returns the first property in the web module's main module with this key whose value
        // equals the id, or null.
        return StreamEx.of(facade.getPsiProperties(CubaModule.WEB.getMain(project), key))
                .findFirst(p -> s.getId().equals(p.getValue()))
                .orElse(null);
    }
}
