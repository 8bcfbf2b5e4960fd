/*
 * Shows the templates as a scrollable, single-selection list, sorted first, with thumbnail cards,
 * speed search by name token, and double-click or Enter to advance the wizard. TemplateRenderer
 * lazily builds and caches one ListElement per template and one scaled icon per icon path. It then
 * recolors and re-highlights the cached card on every paint. Card height comes from the measured
 * height of an 11-point label, so rows scale with the UI font. When there are no templates, a text
 * label replaces the list in the viewport.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.model.CommonTemplate;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.speedSearch.SpeedSearchUtil;
import com.intellij.util.IconUtil;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class GalleryListTab {
    private JBScrollPane scrollPane = new JBScrollPane(20, 31);
    /**
     * Measured once in the constructor, this is used to scale each card's preferred height.
     */
    final int fontHeight;
    JBList<CommonTemplate> templatesList;

    public GalleryListTab(final CreateFromTemplateWizard wizard, List<CommonTemplate> templates) {
        // Sorts the caller's list in place, using CommonTemplate's natural order.
        Collections.sort(templates);

        this.fontHeight = getFontHeight();

        templatesList = new JBList<>(templates);
        templatesList.setCellRenderer(new TemplateRenderer());
        templatesList.setBorder(JBUI.Borders.empty(2));
        templatesList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Creating the search object is enough. It attaches itself to the list, so no reference is
        // kept.
        new TemplateSpeedSearch(templatesList);

        new DoubleClickListener() {
            @Override
            protected boolean onDoubleClick(MouseEvent e) {
                // Only advances when the click lands on a row; locationToIndex gives -1 when there
                // is none.
                if (templatesList.locationToIndex(new Point(e.getX(), e.getY())) != -1) {
                    wizard.doNextAction();
                }
                return false;
            }
        }.installOn(templatesList);

        templatesList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter with a selection advances the wizard, and the event is consumed.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedTemplate() != null) {
                    wizard.doNextAction();
                    e.consume();
                }

                super.keyPressed(e);
            }
        });

        // The list is built even when it is empty, so the selection and focus methods still have a
        // component to work with.
        if (templates.isEmpty()) {
            scrollPane.setViewportView(new JLabel("No templates found"));
        } else {
            scrollPane.setViewportView(templatesList);
        }
        // Preselects the first sorted template, so Next is already available when the wizard
        // opens.
        templatesList.setSelectedIndex(0);

        // The width is a fixed 640, while only the height of 480 is passed through JBUI.scale.
        scrollPane.setPreferredSize(new Dimension(640, JBUI.scale(480)));
        scrollPane.setMinimumSize(new Dimension(640, JBUI.scale(480)));
    }

    @Nullable
    CommonTemplate getSelectedTemplate() {
        return templatesList.getSelectedValue();
    }


    public JComponent getComponent() {
        return scrollPane;
    }

    public JComponent getPreferredFocusedComponent() {
        return templatesList;
    }

    /**
     * Measures a label in the 11-point UI label font by packing it into a throwaway frame. It then
     * disposes of the frame and returns the label's pixel height.
     */
    @SuppressWarnings("deprecation")
    private int getFontHeight() {
        JFrame frame = new JFrame();
        frame.setLayout(new BorderLayout());
        JLabel label = new JLabel("Test");
        label.setFont(JBUI.Fonts.label(11));
        frame.add(label);
        frame.pack();

        int height = (int) label.getSize().getHeight();
        frame.dispose();
        return height;
    }

    static class TemplateSpeedSearch extends ListSpeedSearch {
        TemplateSpeedSearch(JBList list) {
            super(list);
            setComparator(new SpeedSearchComparator());
        }

        @Override
        protected boolean isMatchingElement(Object elem, String pattern) {
            if (elem instanceof CommonTemplate) {
                String templateName = ((CommonTemplate) elem).getName();
                List<String> tokens = new ArrayList<>();

                Collections.addAll(tokens, templateName.split("[ -]"));
                Collections.addAll(tokens, templateName.split("-"));
                Collections.addAll(tokens, templateName.split(" "));

                for (String token : tokens) {
                    if (compare(token, pattern)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Card panel for one template: the thumbnail is on the left, anchored to the top, and the bold
     * title and wrapped description fill the rest.
     */
    class ListElement extends JPanel {
        private final SimpleColoredComponent title;
        private final JLabel description;
        private final JPanel textPanel;
        private final JLabel imageContainer;
        private final CommonTemplate template;

        ListElement(CommonTemplate template, Map thumbs) {
            super(new GridBagLayout());
            this.template = template;

            setBorder(JBUI.Borders.empty(4));

            imageContainer = new JLabel();
            GridBagConstraints iconConstraints = new GridBagConstraints();
            iconConstraints.insets = JBUI.insets(8, 0, 8, 5);
            iconConstraints.anchor = GridBagConstraints.PAGE_START;
            add(imageContainer, iconConstraints);

            title = new SimpleColoredComponent();
            SpeedSearchUtil.appendFragmentsForSpeedSearch(templatesList, template.getDisplayName(),
                    SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);
            description = new JBLabel();
            ((JBLabel) description).setAllowAutoWrapping(true);
            ((JBLabel) description).setCopyable(false);
            description.setVerticalAlignment(SwingConstants.TOP);
            description.setVerticalTextPosition(SwingConstants.TOP);
            description.setAlignmentY(0f);
            // The HTML body fixes the description box at 35px high, keeping every card the same
            // height.
            description.setText("<html><body style='width: 100%; height: 35px; text-align: top;'>" + template.getDescription());
            description.setFont(JBUI.Fonts.label(11));

            textPanel = new JPanel(new BorderLayout());
            textPanel.add(title, BorderLayout.NORTH);
            textPanel.add(description, BorderLayout.CENTER);

            GridBagConstraints textConstraints = new GridBagConstraints();
            textConstraints.insets = JBUI.insets(4, 5, 4, 5);
            textConstraints.fill = GridBagConstraints.BOTH;
            textConstraints.weightx = 1.0f;
            textConstraints.weighty = 1.0f;
            // A blank description centres the text block vertically. Otherwise it is pinned to the
            // top-left.
            textConstraints.anchor = StringUtils.isBlank(template.getDescription()) ? GridBagConstraints.LINE_START : GridBagConstraints.FIRST_LINE_START;
            add(textPanel, textConstraints);

            imageContainer.setIcon((Icon) thumbs.get(template.getIcon()));
        }

        /**
         * Cards are cached and reused, so each paint has to reset the colors for the current
         * selection state. The title is cleared and rebuilt so that speed-search highlighting
         * follows the current pattern.
         */
        public void update(boolean isSelected, boolean cellHasFocus) {
            Color background = isSelected ? UIUtil.getTreeSelectionBackground(cellHasFocus) : templatesList.getBackground();
            setBackground(background);
            description.setBackground(background);
            textPanel.setBackground(background);
            title.setBackground(background);

            Color foreground = isSelected ? UIUtil.getTreeSelectionForeground() : UIUtil.getLabelForeground();
            title.setForeground(foreground);
            description.setForeground(foreground);

            title.clear();
            SpeedSearchUtil.appendFragmentsForSpeedSearch(templatesList, this.template.getDisplayName(),
                    SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES, false, title);
        }

        @Override
        public Dimension getPreferredSize() {
            // Width follows the list minus 60. Height is 90 scaled by fontHeight/13 with integer
            // division; for example 13 gives 90 and 16 gives 1440/13 = 110.
            return new Dimension(templatesList.getWidth() - 60, 90 * fontHeight / 13);
        }
    }

    class TemplateRenderer extends DefaultListCellRenderer {
        private final Map<String, Icon> thumbs;
        private final Map<CommonTemplate, ListElement> elements;


        TemplateRenderer() {
            // FactoryMap builds a value on the first get of a key and keeps it. Each icon path is
            // loaded once and each template gets one ListElement.
            thumbs = FactoryMap.create(path -> loadThumb(path));
            elements = FactoryMap.create(t -> new ListElement(t, thumbs));
        }

        private Icon loadThumb(String path) {
            if (path == null) {
                return null;
            }
            // Drops the first 11 characters of the path and resolves the rest as a class-path
            // resource.
            path = path.substring(11);

            URL url = GalleryListTab.class.getClassLoader().getResource(path);
            if (url != null) {
                Icon origIcon = IconLoader.findIcon(url);
                if (origIcon != null) {
                    // Found icons are returned at twice their size; a path with no resource gives
                    // no icon.
                    return IconUtil.scale(origIcon, null, 2);
                }
            }
            return null;
        }


        @Override
        public Component getListCellRendererComponent(JList<?> list, Object obj, int i, boolean isSelected, boolean cellHasFocus) {
            if (obj instanceof CommonTemplate) {
                ListElement element = elements.get(obj);
                element.update(isSelected, cellHasFocus);
                return element;
            } else {
                // Values that are not templates fall back to the default label rendering.
                return super.getListCellRendererComponent(list, obj, i, isSelected, cellHasFocus);
            }
        }
    }
}
