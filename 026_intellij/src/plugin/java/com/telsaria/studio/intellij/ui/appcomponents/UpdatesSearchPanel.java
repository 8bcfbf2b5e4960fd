/*
 * Answers a search query by scanning every cell of every group in the panel that the supplier
 * returns. Each app component whose name contains the query, ignoring case, is added to the
 * result.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.text.StringUtil;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Searches the Updates tab: the available updates whose name holds the query.
 */
class UpdatesSearchPanel extends SearchResultPanel {
    private final Supplier<? extends AppComponentsPanel> myUpdatesPanel;

    UpdatesSearchPanel(@NotNull Supplier<? extends AppComponentsPanel> updatesPanel,
                       @NotNull AppComponentsPanel panel,
                       int tabIndex,
                       int backTabIndex) {
        super(null, panel, tabIndex, backTabIndex);
        myUpdatesPanel = updatesPanel;
    }

    @Override
    protected void handleQuery(@NotNull String query, @NotNull AppComponentsGroup result) {
        // The supplier is read again on each query, so the search uses whichever panel exists at
        // that moment. A null panel adds nothing.
        AppComponentsPanel updates = myUpdatesPanel.get();
        if (updates == null) {
            return;
        }
        for (AppComponentsUIGroup group : updates.getGroups()) {
            for (AppComponentCell cell : group.appComponents) {
                // A query such as "core" matches a name such as "MyCore".
                if (StringUtil.containsIgnoreCase(cell.myAppComponent.getName(), query)) {
                    result.descriptors.add(cell.myAppComponent);
                }
            }
        }
    }
}
