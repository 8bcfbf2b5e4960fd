/*
 * Builds one grid tile for an app component: an icon beside a vertical info column, with a single
 * action button stacked under that column. The info column shows name, vendor and category, then
 * adds tags, a last-updated date and a free/commercial label only when the descriptor supplies
 * them, followed by a short description. A custom layout reads myCurrentButton on every pass, so
 * changeToApplyButton and updateButton can swap the button after construction and the next layout
 * places the new one. Tag components are kept only until setListeners binds each tag to a search
 * query.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.intellij.icons.AllIcons;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.AbstractLayoutManager;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentGridCell extends AppComponentCell {

    /**
     * Filled by createTagsPanel during construction and set to null by the first setListeners
     * call, so a second setListeners call does not bind the tags again.
     */
    private List<TagComponent> myTagComponents = new ArrayList<>(3);

    /**
     * The layout reads this field on each pass instead of keeping its own reference, so any swap
     * must both assign it and add the new button to the cell.
     */
    JButton myCurrentButton;

    AppComponentGridCell(@NotNull AppComponentDescriptor descriptor, @NotNull AddonsDialogController componentsManager,
                         @NotNull Runnable applyButtonAction) {
        super(descriptor, componentsManager, applyButtonAction);

        JPanel topPanel = new NonOpaquePanel(new BorderLayout(JBUI.scale(10), 0));
        add(topPanel);
        addIconComponent(topPanel, BorderLayout.WEST);

        JPanel infoPanel = new NonOpaquePanel(new VerticalLayout(JBUI.scale(5), JBUI.scale(181)));
        topPanel.add(infoPanel);
        addNameComponent(infoPanel);
        infoPanel.add(createVendorLabel(descriptor.getVendor()));
        infoPanel.add(new JBLabel(descriptor.getCategory()));

        JPanel tagsPanel = createTagsPanel(descriptor.getTags(), myTagComponents);
        if (tagsPanel != null) {
            infoPanel.add(tagsPanel);
        }

        JBLabel updatedLabel = createUpdatedLabel();
        if (updatedLabel != null) {
            infoPanel.add(updatedLabel);
        }

        addDescriptionComponent(infoPanel, getShortDescription(descriptor), 3);

        if (descriptor instanceof MarketplaceAppComponentDescriptor) {
            infoPanel.add(createCommercialComponent(((MarketplaceAppComponentDescriptor) descriptor).isCommercial()));
        }

        // Must be assigned before setLayout below, because both layout methods dereference
        // myCurrentButton.
        myCurrentButton = createButton();

        add(myCurrentButton);

        setOpaque(true);
        setBorder(JBUI.Borders.empty(10));

        // The layout is installed only after both children have been added, and it positions them
        // itself.
        setLayout(createLayout(topPanel, infoPanel));

        updateIcon(false);
        updateColors(EventHandler.SelectionType.NONE);
    }

    /**
     * Preferred width is the wider of the top panel and the button; preferred height stacks them
     * with a scaled 10px gap. For example, at scale 1 with 10px insets, a 300x120 top panel and a
     * 90x28 button give 320 wide and 10+120+10+28+10 = 178 tall.
     */
    private AbstractLayoutManager createLayout(JPanel topPanel, JPanel infoPanel) {
        return new AbstractLayoutManager() {

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                Insets insets = parent.getInsets();
                Dimension topPanelSize = topPanel.getPreferredSize();
                Dimension currentButtonSize = myCurrentButton.getPreferredSize();
                int gap = JBUI.scale(10);

                return new Dimension(Math.max(topPanelSize.width, currentButtonSize.width) + insets.left + insets.right,
                        topPanelSize.height + gap + currentButtonSize.height + insets.top + insets.bottom);
            }

            @Override
            public void layoutContainer(Container parent) {
                Insets insets = parent.getInsets();
                Dimension topPanelSize = topPanel.getPreferredSize();
                Dimension currentButtonSize = myCurrentButton.getPreferredSize();
                int gap = JBUI.scale(10);

                int width = parent.getWidth() - insets.left - insets.right;
                topPanel.setBounds(insets.left, insets.top, width, topPanelSize.height);
                // The top panel is laid out at once so that infoPanel.getX() already holds its
                // final offset when the button is positioned under it.
                topPanel.doLayout();

                // the button sits under the info column, aligned with its left edge
                myCurrentButton.setBounds(insets.left + infoPanel.getX(), insets.top + topPanelSize.height + gap,
                        currentButtonSize.width, currentButtonSize.height);
            }
        };
    }

    /**
     * A component pending install gets the apply-and-close button. Any other descriptor is cast to
     * MarketplaceAppComponentDescriptor, so it must be of that type. The factory receives
     * this::doLayout as a callback, so it can ask the cell to re-layout.
     */
    private JButton createButton() {
        if (myComponentsManager.isPendingForInstall(myAppComponent)) {
            return createApplyAndCloseButton();
        }
        MarketplaceItemButtonFactory factory = new MarketplaceItemButtonFactory(myComponentsManager);
        JButton primaryActionButton = factory.createPrimaryActionButton((MarketplaceAppComponentDescriptor) myAppComponent, false, this::doLayout);
        primaryActionButton.setVisible(true);
        primaryActionButton.setFocusable(false);
        return primaryActionButton;
    }

    /**
     * Free items get a single green label. Commercial items get a blue label wrapped in a
     * horizontal panel.
     */
    private JComponent createCommercialComponent(boolean isCommercial) {
        if (!isCommercial) {
            JBLabel freeLabel = new JBLabel("FREE");
            freeLabel.setForeground(new JBColor(0x59a869,0x499c54));
            return freeLabel;
        }
        JPanel panel = new NonOpaquePanel(new com.intellij.ui.components.panels.HorizontalLayout(5));
        JLabel commercialLabel = new JLabel("COMMERCIAL");
        commercialLabel.setForeground(new JBColor(0x40b6e0,0x40b6e0));
        panel.add(commercialLabel);
        return panel;
    }

    /**
     * Returns null when no last-updated date is available, so the constructor adds nothing.
     */
    @Nullable
    private JBLabel createUpdatedLabel() {
        String updatedDate = AppComponentUtils.getLastUpdatedDate(myAppComponent);
        return updatedDate != null ? new JBLabel(updatedDate, AllIcons.Actions.ForceRefresh, SwingConstants.CENTER) : null;
    }

    /**
     * A blank minimum becomes "unknown", and a blank end version is dropped together with the
     * dash. For example, ("1.2", "2.0") gives "Supported versions: 1.2-2.0", while ("1.2", "")
     * gives "Supported versions: 1.2".
     */
    private JBLabel createSupportedVersionsLabel(String minVersion, String endVersion) {
        String minVersionValue = StringUtils.defaultIfBlank(minVersion, "unknown");
        String endVersionValue = StringUtils.defaultIfBlank(endVersion, null);
        String result = endVersionValue == null ? minVersionValue : minVersionValue + "-" + endVersionValue;
        return new JBLabel("Supported versions: " + result);
    }

    /**
     * Returns null for a null or empty tag list. Otherwise each tag component is both added to the
     * panel and appended to createdTags, which is how myTagComponents gets filled.
     */
    @Nullable
    private JPanel createTagsPanel(@Nullable List<String> tags, @NotNull List<TagComponent> createdTags) {
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }
        NonOpaquePanel tagsPanel = new NonOpaquePanel(new HorizontalLayout(JBUI.scale(6)));

        for (String tag : tags) {
            TagComponent tagComponent = AppComponentsUiManager.createTagComponent(tag);
            tagsPanel.add(tagComponent);
            createdTags.add(tagComponent);
        }
        return tagsPanel;
    }

    /**
     * Always switches to the apply-and-close button, whatever the pending state. The old button is
     * removed before the new one is added, so the cell never holds two buttons.
     */
    void changeToApplyButton() {
        JButton prevButton = myCurrentButton;
        myCurrentButton = createApplyAndCloseButton();
        remove(prevButton);
        add(myCurrentButton);
        doLayout();
        fullRepaint();
    }

    private JComponent createVendorLabel(String vendor) {
        JLabel label = new JLabel(vendor);
        label.setForeground(AppComponentsUiManager.GRAY_COLOR);
        return label;
    }

    @Override
    public void setListeners(@NotNull LinkListener<AppComponentDescriptor> nameListener,
                             @NotNull LinkListener<String> searchListener,
                             @NotNull EventHandler eventHandler) {
        super.setListeners(nameListener, searchListener, eventHandler);
        // Clicking the description acts like clicking the name: it calls nameListener with a null
        // source and the same hover listener is attached.
        if (myDescription != null) {
            UIUtil.setCursor(myDescription, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            myDescription.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    nameListener.linkSelected(null, myAppComponent);
                }
            });
            myDescription.addMouseListener(myHoverNameListener);
        }
        if (myTagComponents != null) {
            for (TagComponent component : myTagComponents) {
                component.setListener(searchListener, SearchQueryParser.getTagQuery(component.getText()));
            }
            myTagComponents = null;
        }
    }

    @Override
    public void close() {
        myComponentsManager.appComponentsModel.removeComponent(this);
    }

    /**
     * Rebuilds the button from the current pending state through createButton, so a component now
     * pending install gets the apply-and-close button.
     */
    void updateButton() {
        remove(myCurrentButton);
        myCurrentButton = createButton();
        add(myCurrentButton);
        doLayout();
        revalidate();
        repaint();
    }
}
