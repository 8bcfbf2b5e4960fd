/*
 * Toggles DEBUG logging for the studio's log category through the IDE's debug-log category
 * settings. The menu label is recomputed on each update from the saved categories, so it reads
 * "enable" when no studio category is saved and "disable" when one is. Performing the action flips
 * that state: it adds the category at DEBUG level or removes the saved one, applies the new list
 * to the running loggers and saves it for later sessions.
 */
package com.telsaria.studio.intellij.action.log;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.intellij.diagnostic.DebugLogManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToggleLogDebugLevelAction extends CubaProjectAction {

    /**
     * Log category name; entries are matched by this exact string, whatever level they carry.
     */
    public static final String STUDIO_CATEGORY = "#com.telsaria.studio";

    /**
     * One manager per action instance, shared by update and doActionPerformed.
     */
    private final DebugLogManager debugLogManager;

    public ToggleLogDebugLevelAction() {
        super("");

        this.debugLogManager = new DebugLogManager();
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);

        // Reads the persisted list, not a field, so the label follows changes made elsewhere in
        // the IDE settings.
        List<DebugLogManager.Category> categories = debugLogManager.getSavedCategories();
        DebugLogManager.Category saved = findCubaDebugCategory(categories);
        if (saved == null) {
            e.getPresentation().setText(CubaResourceBundle.message("ToggleLogDebugLevelAction.enable"));
        } else {
            e.getPresentation().setText(CubaResourceBundle.message("ToggleLogDebugLevelAction.disable"));
        }
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        List<DebugLogManager.Category> categories = debugLogManager.getSavedCategories();
        // Resets the currently saved categories before the edited list is applied, so a removed
        // studio entry does not stay in force.
        debugLogManager.clearCategories(categories);

        // Edits a copy; the original list is still needed for the lookup below.
        List<DebugLogManager.Category> newCategories = new ArrayList<>(categories);

        DebugLogManager.Category saved = findCubaDebugCategory(categories);
        if (saved == null) {
            newCategories.add(new DebugLogManager.Category(STUDIO_CATEGORY, DebugLogManager.DebugLogLevel.DEBUG));
        } else {
            // The matched entry came from this list, so remove finds it whatever its level, for
            // example TRACE.
            newCategories.remove(saved);
        }

        // Applying changes the current session; saving keeps the change for the next label refresh
        // and restart.
        debugLogManager.applyCategories(newCategories);
        debugLogManager.saveCategories(newCategories);
    }

    /**
     * Returns the first entry whose name equals STUDIO_CATEGORY, or null when there is none or the
     * list is empty.
     */
    @Nullable
    private DebugLogManager.Category findCubaDebugCategory(List<DebugLogManager.Category> categories) {
        return StreamEx.of(categories)
                .findFirst(category -> STUDIO_CATEGORY.equals(category.getCategory()))
                .orElse(null);
    }
}
