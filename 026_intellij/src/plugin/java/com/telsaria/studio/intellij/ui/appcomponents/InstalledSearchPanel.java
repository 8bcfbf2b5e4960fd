/*
 * Filters the add-ons already shown in the Installed tab by a search query. handleQuery parses the
 * query and walks every cell of every group in the installed panel. It applies the attribute
 * filters the parser found, then a case-insensitive name match, and adds each descriptor that
 * passes to the result group.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AbstractAppComponentDescriptor;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InstalledSearchPanel extends SearchResultPanel {

    final AppComponentsUiManager uiManager;

    InstalledSearchPanel(AppComponentsUiManager uiManager,
                         @Nullable SearchPopupController controller,
                         @NotNull AppComponentsPanel panel,
                         int tabIndex,
                         int backTabIndex) {
        super(controller, panel, tabIndex, backTabIndex);
        this.uiManager = uiManager;
    }

    @Override
    protected void handleQuery(@NotNull String query, @NotNull AppComponentsGroup result) {
        SearchQueryParser.Installed parser = new SearchQueryParser.Installed(query);
        for (AppComponentsUIGroup group : uiManager.myInstalledPanel.getGroups()) {
            for (AppComponentCell cell : group.appComponents) {
                // When the query holds attributes, every filter the parser set must match or the
                // cell is skipped: enabled state, errors, deleted flag and available updates.
                if (parser.attributes) {
                    if (parser.enabled != null && parser.enabled != uiManager.controller.appComponentsModel.isEnabled(cell.myAppComponent)) {
                        continue;
                    } else if (parser.invalid != null && parser.invalid != uiManager.controller.hasErrors(cell.myAppComponent)) {
                        continue;
                    } else if (parser.deleted != null && (cell.myAppComponent instanceof AbstractAppComponentDescriptor ?
                            parser.deleted != ((AbstractAppComponentDescriptor) cell.myAppComponent).isDeleted() :
                            parser.deleted)) {
                        continue;
                    } else if (parser.needUpdate != null && parser.needUpdate != uiManager.controller.hasUpdates(cell.myAppComponent)) {
                        continue;
                    }
                }

                // A null search text keeps every cell that passed the filters; otherwise the name
                // must contain it in any case, e.g. "report" matches "Reports".
                if (parser.searchQuery != null && !StringUtil.containsIgnoreCase(cell.myAppComponent.getName(), parser.searchQuery)) {
                    continue;
                }

                result.descriptors.add(cell.myAppComponent);
            }
        }
    }
}
