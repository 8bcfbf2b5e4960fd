/*
 * Builds one row of a template gallery list as a Swing panel, with an icon on the left and a bold
 * name above a wrapping description. The row keeps its template and owning tab, and reads the
 * tab's list for speed-search highlighting, background and width, and the tab's font height for
 * row height. update recolours the row for the selection state and rebuilds the highlighted name.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

class ListElement extends JPanel {
    private final SimpleColoredComponent title;
    private final JLabel description;
    private final JPanel textPanel;
    private final CommonTemplate template;
    final GalleryListTab tab;

    ListElement(GalleryListTab tab, CommonTemplate template, Map<Object, Icon> icons) {
        super(new GridBagLayout());

        this.tab = tab;
        this.template = template;

        setBorder(JBUI.Borders.empty(4));
        JLabel iconPanel = new JLabel();
        GridBagConstraints iconConstraints = new GridBagConstraints();
        // Spacing sets the icon apart from the text, and PAGE_START pins it to the top of the row
        // instead of centring it.
        iconConstraints.insets = JBUI.insets(8, 0, 8, 5);
        iconConstraints.anchor = GridBagConstraints.PAGE_START;
        add(iconPanel, iconConstraints);

        title = new SimpleColoredComponent();
        // Adds the display name in bold, split so that parts matching the list's current
        // speed-search text are highlighted.
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tab.templatesList, template.getDisplayName(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);

        description = new JBLabel();
        ((JBLabel) description).setAllowAutoWrapping(true);
        ((JBLabel) description).setCopyable(false);

        description.setVerticalAlignment(SwingConstants.TOP);
        description.setVerticalTextPosition(JLabel.TOP);

        description.setAlignmentY(Component.TOP_ALIGNMENT);
        // The HTML body fixes the text block at 35px high, while the full width lets wrapping
        // follow the panel's width.
        description.setText("<html><body style='width: 100%; height: 35px; text-align: top;'>" + template.getDescription());
        description.setFont(JBUI.Fonts.label(11));
        textPanel = new JPanel(new BorderLayout());
        textPanel.add(title, BorderLayout.NORTH);
        textPanel.add(description, BorderLayout.CENTER);

        GridBagConstraints c = new GridBagConstraints();

        c.insets = JBUI.insets(4, 5, 4, 5);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0F;
        c.weighty = 1.0F;
        // With a blank description the title sits at the vertical middle of the leading edge;
        // otherwise it starts at the top-left above the description.
        c.anchor = StringUtils.isBlank(template.getDescription())
                ? GridBagConstraints.LINE_START
                : GridBagConstraints.FIRST_LINE_START;

        add(textPanel, c);
        // A key with no entry in the map yields null, leaving the row without an icon.
        iconPanel.setIcon(icons.get(template.getIcon()));
    }

    public void update(boolean isSelected, boolean cellHasFocus) {
        Color bg = isSelected ? UIUtil.getTreeSelectionBackground(cellHasFocus) : tab.templatesList.getBackground();
        setBackground(bg);
        description.setBackground(bg);
        textPanel.setBackground(bg);
        title.setBackground(bg);

        Color fg = isSelected ? UIUtil.getTreeSelectionForeground() : UIUtil.getLabelForeground();
        title.setForeground(fg);
        description.setForeground(fg);
        // Without clearing first, each update would append the name again after the old fragments.
        title.clear();
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tab.templatesList, template
                .getDisplayName(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);
    }

    @Override
    public Dimension getPreferredSize() {
        tab.log.debug("Preferred item size: (Width: "  + (tab.templatesList.getWidth() - 60) + " Height: " + 90 * tab.fontHeight/13 + ") fontHeight:" + tab.fontHeight + " scale: " + JBUI.scale(1) + "scaled height: " + JBUI.scale(90 * tab.fontHeight/13));
        // The multiply comes before the integer divide, so fontHeight 13 gives 90 and 16 gives
        // 1440/13 = 110.
        return new Dimension(tab.templatesList.getWidth() - 60, 90 * tab.fontHeight/13);
    }
}
