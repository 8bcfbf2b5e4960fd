/*
 * Menu action that switches debug logging for the studio log category on or off. Each update sets
 * the label to "enable" or "disable" depending on whether the saved categories already hold that
 * category. Performing the action clears the saved categories, adds the category at DEBUG or
 * removes it, then applies and saves the resulting list.
 */
package com.telsaria.studio.intellij.action.log;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToggleLogDebugLevelAction extends CubaProjectAction {
    public static final String STUDIO_CATEGORY = "#com.telsaria.studio";

    private final DebugLogManager debugLogManager;

    public ToggleLogDebugLevelAction() {
        // The text is left empty here because update sets it from the saved state every time.
        super("");

        debugLogManager = new DebugLogManager();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);

        List<DebugLogManager.Category> categories = debugLogManager.getSavedCategories();

        if (findCubaDebugCategory(categories) == null) {
            e.getPresentation().setText(CubaResourceBundle.message("ToggleLogDebugLevelAction.enable"));
        }
        else {
            e.getPresentation().setText(CubaResourceBundle.message("ToggleLogDebugLevelAction.disable"));
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update reads saved categories and sets presentation text, and it is run on the EDT.
        return ActionUpdateThread.EDT;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        List<DebugLogManager.Category> stagedCategories = debugLogManager.getSavedCategories();
        // The saved categories are cleared first; the merged list is then applied and saved, so
        // applied and saved state end as the same list.
        debugLogManager.clearCategories(stagedCategories);

        // The edits go to a copy, so stagedCategories keeps the original list.
        List<DebugLogManager.Category> mergedCategories = new ArrayList<>(stagedCategories);

        DebugLogManager.Category cubaDebugCategory = findCubaDebugCategory(stagedCategories);
        if (cubaDebugCategory == null)
            mergedCategories.add(new DebugLogManager.Category(STUDIO_CATEGORY, DebugLogManager.DebugLogLevel.DEBUG));
        else
            mergedCategories.remove(cubaDebugCategory);

        debugLogManager.applyCategories(mergedCategories);
        debugLogManager.saveCategories(mergedCategories);
    }

    @Nullable
    private DebugLogManager.Category findCubaDebugCategory(List<DebugLogManager.Category> stagedCategories) {
        return StreamEx.of(stagedCategories)
                .findFirst(category -> STUDIO_CATEGORY.equals(category.getCategory()))
                .orElse(null);
    }
}
