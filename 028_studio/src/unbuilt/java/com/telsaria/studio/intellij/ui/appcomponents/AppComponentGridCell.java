/*
 * Builds one grid cell of the app component browser: an icon on the left, a vertical stack of
 * name, vendor, category, optional tags, optional update date, description and a FREE or
 * COMMERCIAL marker, and an action button placed below that stack. The constructor assembles the
 * panels, then installs a custom layout that sizes the inner container at its preferred size and
 * puts the button underneath it. updateButton and changeToApplyButton swap the button by replacing
 * myCurrentButton, which the layout reads on every pass. Tag components gathered during
 * construction are wired to the search listener once, in setListeners.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.AppComponentsManager;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.AbstractLayoutManager;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentGridCell extends AppComponentCell {

    /**
     * Filled by createTagsPanel during construction; setListeners sets it to null after wiring, so
     * a later setListeners call does not wire the tags again.
     */
    private List<TagComponent> myTagComponents = new ArrayList<>(3);

    /**
     * The layout reads this on every pass, so it must be assigned before setLayout runs and stay
     * in sync with the child actually added to the cell.
     */
    JButton myCurrentButton;

    AppComponentGridCell(@NotNull AppComponentDescriptor descriptor,
                         @NotNull AppComponentsManager componentsManager,
                         @NotNull Runnable applyButtonAction) {
        super(descriptor, componentsManager, applyButtonAction);

        JPanel container = new NonOpaquePanel(new BorderLayout(JBUI.scale(10), 0));
        add(container);
        addIconComponent(container, BorderLayout.WEST);

        JPanel centerPanel = new NonOpaquePanel(new VerticalLayout(JBUI.scale(5), JBUI.scale(181)));
        container.add(centerPanel);

        addNameComponent(centerPanel);

        centerPanel.add(createVendorLabel(descriptor.getVendor()));
        centerPanel.add(new JBLabel(descriptor.getCategory()));

        JPanel tagsPanel = createTagsPanel(descriptor.getTags(), myTagComponents);
        if (tagsPanel != null) {
            centerPanel.add(tagsPanel);
        }

        JBLabel updatedLabel = createUpdatedLabel();
        if (updatedLabel != null) {
            centerPanel.add(updatedLabel);
        }
        addDescriptionComponent(centerPanel, getShortDescription(descriptor), 3);

        if (descriptor instanceof MarketplaceAppComponentDescriptor) {
            boolean commercial = ((MarketplaceAppComponentDescriptor) descriptor).isCommercial();
            centerPanel.add(createCommercialComponent(commercial));
        }

        // Assigned inline because createLayout's size methods dereference myCurrentButton, and
        // setLayout below may trigger a layout.
        add(myCurrentButton = createButton());

        setOpaque(true);
        setBorder(JBUI.Borders.empty(10));

        // Children are already added; the custom layout only positions the container and the
        // button, so anything else added to the cell later would not be placed.
        setLayout(createLayout(container, centerPanel));

        updateIcon(false);
        updateColors(EventHandler.SelectionType.NONE);
    }

    private AbstractLayoutManager createLayout(JPanel container, JPanel centerPanel) {
        return new AbstractLayoutManager() {
            @Override
            public Dimension preferredLayoutSize(Container parent) {
                // Preferred height is container height plus a 5-unit gap plus button height, plus
                // insets; width comes from the container alone. For example, a 250x120 container,
                // a 30-high button, scale 1 and 10-pixel insets give 270x175.
                Dimension preferredSize = container.getPreferredSize();
                preferredSize.height += JBUI.scale(5);
                preferredSize.height += myCurrentButton.getPreferredSize().height;
                JBInsets.addTo(preferredSize, parent.getInsets());
                return preferredSize;
            }

            @Override
            public void layoutContainer(Container parent) {
                Insets insets = parent.getInsets();

                Dimension preferredSize = container.getPreferredSize();
                Rectangle bounds = new Rectangle(insets.left, insets.top, preferredSize.width, preferredSize.height);
                container.setBounds(bounds);
                // Lays out the container immediately so centerPanel's location, read next,
                // reflects these bounds.
                container.doLayout();

                // align the button's visible edge with the center panel, compensating for its border
                Point location = centerPanel.getLocation();
                Dimension buttonSize = myCurrentButton.getPreferredSize();
                Border buttonBorder = myCurrentButton.getBorder();
                int buttonOffsetX = buttonBorder == null ? 0 : buttonBorder.getBorderInsets(myCurrentButton).left;
                // The button sits 5 scaled units below the container and is never wider than the
                // container, so a long button label is clipped rather than widening the cell.
                myCurrentButton.setBounds(bounds.x + location.x - buttonOffsetX,
                        bounds.y + JBUI.scale(5) + bounds.height,
                        Math.min(buttonSize.width, preferredSize.width),
                        buttonSize.height);
            }
        };
    }

    /**
     * A component pending install gets the apply-and-close button, returned early so the
     * visibility and focus settings below are skipped. Otherwise the descriptor is read as a
     * marketplace descriptor: free components install on click, commercial ones install only after
     * the confirmation dialog returns YES.
     */
    private JButton createButton() {
        JButton button;
        if (myComponentsManager.isPendingForInstall(myAppComponent)) {
            return createApplyAndCloseButton();
        } else {
            if (!((MarketplaceAppComponentDescriptor) myAppComponent).isCommercial()) {
                button = new InstallButton(false);
                button.addActionListener(event -> {
                    myComponentsManager.installMarketplaceAppComponent(myAppComponent);
                    doLayout();
                });
            } else {
                button = new InstallButton(false, "Install...");
                button.addActionListener(event -> {
                    int res = AppComponentsUiManager.showConfirmInstallCommercialAddonDialog();
                    if (res == Messages.YES) {
                        myComponentsManager.installMarketplaceAppComponent(myAppComponent);
                        doLayout();
                    }
                });
            }
            // Installed components keep the install button but disabled, so the cell still shows
            // the action without allowing a repeat install.
            boolean installed = myComponentsManager.isInstalledComponent(myAppComponent);
            button.setEnabled(!installed);
        }

        button.setVisible(true);
        button.setFocusable(false);
        return button;
    }

    /**
     * Free components get a single green label with separate light and dark theme colours;
     * commercial ones get the label inside a horizontal panel.
     */
    private JComponent createCommercialComponent(boolean commercial) {
        if (!commercial) {
            JBLabel label = new JBLabel("FREE");
            label.setForeground(new JBColor(0x59A869, 0x499C54));
            return label;
        } else {
            JPanel panel = new NonOpaquePanel(new com.intellij.ui.components.panels.HorizontalLayout(5));
            JLabel label = new JLabel("COMMERCIAL");
            label.setForeground(new JBColor(0x40B6E0, 0x40B6E0));
            panel.add(label);
            return panel;
        }
    }

    /**
     * Returns null when no last-updated date is known, which makes the constructor leave the row
     * out.
     */
    @Nullable
    private JBLabel createUpdatedLabel() {
        String lastUpdatedDate = AppComponentUtils.getLastUpdatedDate(myAppComponent);
        JBLabel updatedLabel;
        if (lastUpdatedDate != null) {
            updatedLabel = new JBLabel(lastUpdatedDate, AllIcons.Plugins.Updated, SwingConstants.CENTER);
            return updatedLabel;
        }
        return null;
    }

    /**
     * A blank first version becomes "unknown" and a blank second version drops the range. For
     * example, "2.1" and "3.0" give "Supported versions: 2.1-3.0", while "2.1" and "" give
     * "Supported versions: 2.1".
     */
    private JBLabel createSupportedVersionsLabel(String sccV, String sclV) {
        sccV = StringUtils.defaultIfBlank(sccV, "unknown");
        sclV = StringUtils.defaultIfBlank(sclV, null);
        String version;
        if (sclV == null) {
            version = sccV;
        } else {
            version = sccV + "-" + sclV;
        }
        return new JBLabel("Supported versions: " + version);
    }

    @Nullable
    private JPanel createTagsPanel(@Nullable List<String> tags,
                                   @NotNull List<TagComponent> createdTags) {
        // Null or empty tags yield null, so the constructor adds no tag row; otherwise each tag
        // component is also appended to createdTags for later listener wiring.
        if (CollectionUtils.isEmpty(tags)) {
            return null;
        }

        JPanel panel = new NonOpaquePanel(new HorizontalLayout(JBUI.scale(6)));
        for (String tag : tags) {
            TagComponent component = AppComponentsUiManager.createTagComponent(tag);
            panel.add(component);
            createdTags.add(component);
        }
        return panel;
    }

    /**
     * The old button is held in a local so it can be removed after the field already points at the
     * replacement; the relayout and full repaint show the new button right away.
     */
    void changeToApplyButton() {
        JButton currentButton = myCurrentButton;
        myCurrentButton = createApplyAndCloseButton();
        remove(currentButton);
        add(myCurrentButton);
        doLayout();
        fullRepaint();
    }

    private JComponent createVendorLabel(String vendorName) {
        JLabel label = new JLabel(vendorName);
        label.setForeground(AppComponentsUiManager.GRAY_COLOR);
        return label;
    }

    /**
     * Besides the base wiring, the description becomes clickable: a left click acts like selecting
     * the name link, and the name's hover listener is attached so hovering the description
     * highlights the name too.
     */
    @Override
    public void setListeners(@NotNull LinkListener<AppComponentDescriptor> nameListener,
                             @NotNull LinkListener<String> searchListener,
                             @NotNull EventHandler eventHandler) {
        super.setListeners(nameListener, searchListener, eventHandler);
        if (myDescription != null) {
            UIUtil.setCursor(myDescription, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            myDescription.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        nameListener.linkSelected(myName, myAppComponent);
                    }
                }
            });
            myDescription.addMouseListener(myHoverNameListener);
        }
        if (myTagComponents != null) {
            for (TagComponent component : myTagComponents) {
                // Each tag gets a search query built from its own text, so clicking a tag runs a
                // tag search through searchListener.
                component.setListener(searchListener, SearchQueryParser.getTagQuery(component.getText()));
            }
            myTagComponents = null;
        }
    }

    @Override
    public void close() {
        // Unregisters this cell from the components model held by the manager.
        myComponentsManager.appComponentsModel.removeComponent(this);
    }

    /**
     * Rebuilds the button from the manager's current pending and installed state, for example
     * after an install elsewhere changes it; unlike changeToApplyButton it relayouts without
     * forcing a full repaint.
     */
    void updateButton() {
        remove(myCurrentButton);
        myCurrentButton = createButton();
        add(myCurrentButton);
        doLayout();
    }
}
