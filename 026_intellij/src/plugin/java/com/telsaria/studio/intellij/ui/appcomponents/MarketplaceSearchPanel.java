/*
 * Runs marketplace searches for the search card. The query is parsed and passed to the
 * controller's search for the current platform version with a cap of 1000 names. Each name is then
 * resolved against the add-ons available for the selected version. If the search fails, the
 * panel's empty text shows a connection hint instead.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.util.ui.StatusText;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MarketplaceSearchPanel extends SearchResultPanel {
    final AppComponentsUiManager uiManager;

    MarketplaceSearchPanel(AppComponentsUiManager uiManager,
                           @Nullable SearchPopupController controller,
                           @NotNull AppComponentsPanel panel,
                           int tabIndex,
                           int backTabIndex) {
        super(controller, panel, tabIndex, backTabIndex);
        this.uiManager = uiManager;
    }

    @Override
    protected void handleQuery(@NotNull String query, @NotNull AppComponentsGroup result) {
        try {
            Map<String, ? extends AppComponentDescriptor> availableDescriptors = uiManager.controller
                    .getAvailableMarketplaceComponentsMap(uiManager.mySelectedPlatformVersion);
            SearchQueryParser.Marketplace parser = new SearchQueryParser.Marketplace(query);
            // Names with no entry in the available map for the selected version are dropped.
            uiManager.controller.searchDescriptors(uiManager.controller.currPlatformVersion(), parser.getUrlQuery(), 1000)
                    .stream()
                    .map(availableDescriptors::get)
                    .filter(Objects::nonNull)
                    .forEach(result.descriptors::add);
        } catch (Exception e) {
            // Any failure replaces the panel's empty text with a connection hint, posted to the UI
            // thread with ModalityState.any() so it shows while the dialog is open.
            ApplicationManager.getApplication().invokeLater(() -> {
                        StatusText statusText = myPanel.getEmptyText().setText("Search result are not loaded.");
                        statusText.appendSecondaryText("Check the internet connection.",
                                StatusText.DEFAULT_ATTRIBUTES,
                                null);
                    }, ModalityState.any()
            );
        }

    }
}
