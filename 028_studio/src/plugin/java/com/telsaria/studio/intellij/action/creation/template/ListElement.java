/*
 * A list cell that shows one template as an icon, its name in bold and a wrapped description.
 * Colors, width, height and the speed-search highlighting of the name all come from the owning tab
 * and its templatesList. The constructor builds the layout once, and update must then be called on
 * each render to recolor the parts and rebuild the highlighted title.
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
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

class ListElement extends JPanel {

    private final SimpleColoredComponent title;
    private final JLabel description;
    private final JPanel textPanel;
    private final JLabel imageContainer;
    private final CommonTemplate template;
    private final GalleryListTab tab;

    /**
     * Icons are looked up by the template's icon key; a key missing from the map makes Map.get
     * return null, so the label shows no icon.
     */
    ListElement(GalleryListTab tab, CommonTemplate template, Map<String, ImageIcon> icons) {
        super(new GridBagLayout());
        this.tab = tab;
        this.template = template;

        setBorder(JBUI.Borders.empty(4));
        imageContainer = new JLabel();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = JBUI.insets(8, 0, 8, 5);
        c.anchor = GridBagConstraints.PAGE_START;

        add(imageContainer, c);
        title = new SimpleColoredComponent();

        // Highlights the parts of the name that match the list's current speed-search text.
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tab.templatesList, template.getName(),
                SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);

        description = new JBLabel();
        ((JBLabel) description).setAllowAutoWrapping(true);
        ((JBLabel) description).setCopyable(false);
        description.setVerticalAlignment(JLabel.TOP);
        description.setVerticalTextPosition(JLabel.TOP);
        description.setAlignmentY(TOP_ALIGNMENT);
        // The body width of 100% lets the text wrap to the panel width, and the fixed height keeps
        // rows even.
        description.setText("<html><body style='width: 100%; height: 35px; text-align: top;'>"
                + template.getDescription());
        description.setFont(JBUI.Fonts.label(11.0F));

        textPanel = new JPanel(new BorderLayout());
        textPanel.add(title, BorderLayout.NORTH);
        textPanel.add(description, BorderLayout.CENTER);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.insets = JBUI.insets(4, 5, 4, 5);
        c2.fill = GridBagConstraints.BOTH;
        c2.weightx = 1.0;
        c2.weighty = 1.0;
        // With a blank description the text panel is anchored at the vertical middle of the line
        // start; otherwise it sits at the top-left corner.
        c2.anchor = StringUtils.isBlank(template.getDescription())
                ? GridBagConstraints.LINE_START : GridBagConstraints.FIRST_LINE_START;
        add(textPanel, c2);

        imageContainer.setIcon(icons.get(template.getIcon()));
    }

    public void update(boolean selected, boolean hasFocus) {
        // Selection colors depend on focus, so a selected row in an unfocused list is drawn
        // differently.
        Color listBg = selected ? UIUtil.getTreeSelectionBackground(hasFocus) : tab.templatesList.getBackground();
        setBackground(listBg);
        description.setBackground(listBg);
        textPanel.setBackground(listBg);
        title.setBackground(listBg);

        Color listFg = selected ? UIUtil.getTreeSelectionForeground() : UIUtil.getLabelForeground();
        title.setForeground(listFg);
        description.setForeground(listFg);

        // Fragments are appended, so without clearing, the name would repeat on every render.
        title.clear();

        SpeedSearchUtil.appendFragmentsForSpeedSearch(tab.templatesList, template.getName(),
                SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);
    }

    @Override
    public Dimension getPreferredSize() {
        // Height scales from 90 at a font height of 13; integer math happens after multiplying, so
        // a height of 15 gives 1350 / 13 = 103.
        return new Dimension(tab.templatesList.getWidth() - 60, 90 * tab.fontHeight / 13);
    }
}
