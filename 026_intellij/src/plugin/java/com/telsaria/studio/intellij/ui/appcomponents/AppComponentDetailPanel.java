/*
 * Builds the panel once from the descriptor and the controller. The header stacks the name,
 * optional vendor, category, version and tag links, then the button row, and the scrollable
 * description fills the centre. Only the button row is rebuilt later: updateButtons refills it
 * from the controller's current state, and the marketplace buttons call it back after they act.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The details of one add-on in the add-ons dialog: name, vendor, category, version and tags (a tag
 * searches its add-ons), the add-on's buttons and its description. backTabIndex is the tab its
 * Back button returns to.
 */
public class AppComponentDetailPanel extends JPanel {
    /**
     * This field is not final and is package-visible, so other code in this package can change the
     * tab that Back returns to after the panel is built.
     */
    int backTabIndex;

    private final AppComponentDescriptor myDescriptor;
    private final AddonsDialogController myController;
    private final Runnable myApplyAction;
    /**
     * The button row stays the same instance in the header, so updateButtons can empty and refill
     * it without touching the header's layout. It uses left alignment, a 5 px horizontal gap and
     * no vertical gap.
     */
    private final JPanel myButtons = new NonOpaquePanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

    public AppComponentDetailPanel(@NotNull AppComponentDescriptor descriptor,
                                   @NotNull LinkListener<String> searchListener,
                                   @NotNull AddonsDialogController controller,
                                   @NotNull Runnable applyAction,
                                   int backTabIndex) {
        super(new BorderLayout());
        this.myDescriptor = descriptor;
        this.myController = controller;
        this.myApplyAction = applyAction;
        this.backTabIndex = backTabIndex;
        setBackground(AppComponentsUiManager.MAIN_BG_COLOR);

        JPanel header = new NonOpaquePanel(new VerticalLayout(JBUI.scale(5)));
        header.setBorder(JBUI.Borders.empty(15, 20, 10, 20));
        JLabel name = new JLabel(descriptor.getName());
        // The name is shown bold and 4 points larger than the label's default font, for example 13
        // becomes 17.
        name.setFont(name.getFont().deriveFont(Font.BOLD, name.getFont().getSize2D() + 4));
        header.add(name);
        if (!StringUtil.isEmptyOrSpaces(descriptor.getVendor())) {
            JLabel vendor = new JLabel(descriptor.getVendor());
            vendor.setForeground(AppComponentsUiManager.GRAY_COLOR);
            header.add(vendor);
        }
        if (!StringUtil.isEmptyOrSpaces(descriptor.getCategory())) {
            header.add(new JLabel(descriptor.getCategory()));
        }
        // An installed add-on shows its installed version and any other add-on shows its
        // marketplace version. When the controller returns null, no version line is shown.
        ArtifactVersion version = controller.isInstalledComponent(descriptor)
                ? controller.getInstalledAppComponentVersion(descriptor)
                : controller.getMarketplaceComponentVersion(descriptor);
        if (version != null) {
            // For example, a myValue of "1.2.0" is shown as "v1.2.0".
            header.add(new JLabel("v" + version.myValue));
        }
        List<String> tags = descriptor.getTags();
        if (tags != null && !tags.isEmpty()) {
            JPanel tagsPanel = new NonOpaquePanel(new HorizontalLayout(JBUI.scale(6)));
            for (String tag : tags) {
                TagComponent tagComponent = AppComponentsUiManager.createTagComponent(tag);
                // Clicking a tag hands the query from SearchQueryParser.getTagQuery to
                // searchListener, which searches for add-ons that carry that tag.
                tagComponent.setListener(searchListener, SearchQueryParser.getTagQuery(tag));
                tagsPanel.add(tagComponent);
            }
            header.add(tagsPanel);
        }
        // The buttons are filled before myButtons joins the header, so the header is first laid
        // out with the row already populated.
        updateButtons();
        header.add(myButtons);
        add(header, BorderLayout.NORTH);

        JEditorPane description = new JEditorPane();
        description.setEditorKit(UIUtil.getHTMLEditorKit());
        description.setEditable(false);
        description.setOpaque(false);
        description.setBorder(JBUI.Borders.empty(0, 20, 15, 20));
        String html = descriptor.getDescriptionHtml();
        // A non-blank HTML description takes priority. Otherwise the plain description is used,
        // and a null plain description becomes the empty string.
        description.setText(StringUtil.isEmptyOrSpaces(html) ? StringUtil.notNullize(descriptor.getDescription()) : html);
        JBScrollPane scrollPane = new JBScrollPane(description);
        scrollPane.setBorder(JBUI.Borders.empty());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * A pending add-on offers Apply; a marketplace add-on not installed, the buttons the
     * marketplace's rules give it (install, trial, buy or sign in).
     */
    private void updateButtons() {
        // The row is cleared first, so repeated calls replace the buttons instead of adding a
        // second set.
        myButtons.removeAll();
        // The pending check comes first, so a pending add-on shows only Apply, even a marketplace
        // one. An installed add-on that is not pending gets no buttons at all.
        if (myController.isPending(myDescriptor)) {
            JButton apply = new JButton("Apply");
            apply.addActionListener(e -> myApplyAction.run());
            myButtons.add(apply);
        } else if (myDescriptor instanceof MarketplaceAppComponentDescriptor && !myController.isInstalledComponent(myDescriptor)) {
            // Passing this::updateButtons lets the factory's buttons rebuild the row once their
            // action changes the add-on's state.
            new MarketplaceItemButtonFactory(myController)
                    .createDetailsPanelButtons((MarketplaceAppComponentDescriptor) myDescriptor, this::updateButtons)
                    .forEach(myButtons::add);
        }
        // Children changed after the panel was laid out, so the row is revalidated and repainted
        // to show the new buttons.
        myButtons.revalidate();
        myButtons.repaint();
    }
}
