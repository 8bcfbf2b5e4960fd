/*
 * Opens the add-on details view when a name link is clicked. It selects a card keyed by the
 * descriptor and the tab to return to, which is expected to store the new details panel in the
 * model. It then puts a Back button into the west area of the tab row. Back closes the details
 * view and returns to the search results if a search is active, or else to the remembered tab, and
 * moves the header selection to that tab.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

class MyNameLinkListener implements LinkListener<AppComponentDescriptor> {

    final AppComponentsUiManager uiManager;

    MyNameLinkListener(AppComponentsUiManager uiManager) {
        this.uiManager = uiManager;
    }

    @Override
    public void linkSelected(LinkLabel source, AppComponentDescriptor componentDescriptor) {
        int backTabIndex = -1;
        if (source == null) {
            AppComponentDetailPanel detailPanel = uiManager.controller.appComponentsModel.detailPanel;
            if (detailPanel != null) {
                backTabIndex = detailPanel.backTabIndex;
            }
            uiManager.removeDetailsPanel();
        }

        // No details panel may be open past this point.
        assert uiManager.controller.appComponentsModel.detailPanel == null;
        JButton backButton = new JButton("Back");
        configureBackButton(backButton);

        // Without an inherited back tab, Back returns to the tab currently selected in the header.
        int backIndex = backTabIndex == -1 ? uiManager.myTabHeaderComponent.getSelectionTab() : backTabIndex;

        backButton.addActionListener(
                it -> {
                    // Back closes the details view, then shows the search card if a query is
                    // active and the back tab otherwise; the header and the stored tab always
                    // follow the back tab.
                    uiManager.removeDetailsPanel();
                    uiManager.myIgnoreFocusFromBackButton = true;
                    uiManager.myCardPanel.select(uiManager.myCurrentSearchPanel.isEmpty() ?
                            backIndex :
                            uiManager.myCurrentSearchPanel.tabIndex, true);
                    AppComponentsUiManager.storeSelectionTab(backIndex);
                    uiManager.myTabHeaderComponent.setSelection(backIndex);
                });
        // Selecting this Pair key shows the details card; the next line relies on that call having
        // stored the new panel in the model.
        uiManager.myCardPanel.select(Pair.create(componentDescriptor, backIndex), true);
        uiManager.controller.appComponentsModel.detailPanel.backTabIndex = backIndex;
        JPanel backButtonPanel = new NonOpaquePanel(backButton) {
            @Override
            public Dimension getPreferredSize() {
                Dimension dim = backButton.getPreferredSize();
                dim.width = AppComponentsUiManager.getParentWidth(uiManager.myTabHeaderComponent);
                return dim;

            }
        };
        backButtonPanel.setBorder(JBUI.Borders.empty(0, 3));
        uiManager.myWestTabPanel.add(backButtonPanel);
    }

    private void configureBackButton(@NotNull JButton backButton) {
        // Wraps the stock Back icon, delegating painting and size to it.
        backButton.setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                AllIcons.Actions.Back.paintIcon(c, g, x, y);
            }

            @Override
            public int getIconWidth() {
                return AllIcons.Actions.Back.getIconWidth();
            }

            @Override
            public int getIconHeight() {
                return AllIcons.Actions.Back.getIconHeight();
            }
        });
        backButton.setHorizontalAlignment(SwingConstants.LEFT);
        Dimension buttonPreferredSize = backButton.getPreferredSize();
        // Narrows the button by 15 scaled pixels from its computed preferred width.
        buttonPreferredSize.width -= JBUI.scale(15);
        backButton.setPreferredSize(buttonPreferredSize);
    }
}
