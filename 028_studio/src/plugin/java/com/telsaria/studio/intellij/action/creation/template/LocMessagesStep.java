/*
 * Wizard step that lists the selected template's localizable messages on the left and shows one
 * text area per available locale on the right. At init, each message with a "default" value
 * becomes a LocContainer whose default text is first rendered through the template engine if it
 * contains template code. Messages without that value are not listed. Selecting a row stores the
 * areas into the previously edited container and then loads the new one. On commit, the open areas
 * are stored and every container copies its non-blank values back into its message. The container
 * list and the locale-keyed map of text areas are the state shared by these paths.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocMessagesStep extends CreateFromTemplateWizardStep {

    /**
     * Locale key for a message's base values: only messages that have it are listed, its area also
     * shows the rendered default text, and its caption gets no locale suffix.
     */
    private static final String DEFAULT = "default";
    private static final Logger log = Logger.getInstance(LocMessagesStep.class);

    private CreateFromTemplateWizard wizard;
    /**
     * One container per listed message, in list order; _commit writes each of them back.
     */
    private List<LocContainer> locContainers = new ArrayList<>();
    private JBPanel centerPanel;
    private TemplateEngine templateEngine;

    /**
     * Container whose values the text areas show; null until the first updateValues call, and null
     * again if that call gets no item.
     */
    private LocContainer editedItem;
    private JList<LocContainer> localesList;

    /**
     * Locale key to its text area, filled by createLocalesPanel; updateValues and
     * updateEditedLocale walk it to load and store values.
     */
    private Map<String, JTextArea> jTextAreas = new HashMap<>();

    public LocMessagesStep(CreateFromTemplateWizard wizard) {
        this.wizard = wizard;
        this.templateEngine = TemplateEngine.getInstance();
    }

    @Override
    public void _init() {
        super._init();
        centerPanel = new JBPanel(new StudioMigLayout(new LC().insets("0px",
                "unrel/2px",
                "0px",
                "0px").fill()));

        JBLabel label = new JBLabel("Localizable messages");
        label.setFont(JBFont.create(JBUI.Fonts.label(16.0F)).asBold());

        centerPanel.add(label, new CC().wrap());

        // The wizard must already hold a template here; TemplateGalleryStep._commit sets it.
        CommonTemplate template = wizard.getSelectedTemplate();

        // Only the list is copied; the message objects are shared, so rendering and committed
        // edits still reach the template's own messages.
        List<TemplateLocMessage> msgs = new ArrayList<>(template.getMessages());


        centerPanel.add(createLocalesListPanel(msgs),
                new CC()
                        .height("100%")
                        .width(":50%:"));
        centerPanel.add(createLocalesPanel(),
                new CC()
                        .height("100%")
                        .width(":50%:"));

        // Selecting the row already fires the listener, which loads it. The direct call also
        // covers an empty list: there no row can be selected, the value is null, and the areas are
        // cleared.
        localesList.setSelectedIndex(0);
        updateValues(localesList.getSelectedValue());
    }

    private JPanel createLocalesListPanel(List<TemplateLocMessage> msgs) {
        DefaultListModel<LocContainer> listModel = new DefaultListModel<>();
        for (TemplateLocMessage msg : msgs) {
            // Only the default entry matters; the break ends the search there, so each message is
            // added at most once.
            for (Map.Entry<String, String> values : msg.getValues().entrySet()) {
                // all properties files must contain default locale
                if (values.getKey().equals(DEFAULT)) {
                    // process prompt in default locale value if it has Freemarker template code inset
                    LocContainer container = new LocContainer(msg, calculateLocMessage(values, msg));

                    this.locContainers.add(container);
                    listModel.addElement(container);
                    break;
                }
            }
        }
        localesList = new JBList<>(listModel);
        // One row at a time: the text areas edit a single message.
        localesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        localesList.addListSelectionListener(e -> {
            // Reload only once the selection has settled, not on every intermediate event while
            // dragging.
            // A cleared selection keeps the last edited message in the areas.
            if (e.getValueIsAdjusting() || localesList.getSelectedValue() == null) {
                return;
            }
            updateValues(localesList.getSelectedValue());
        });

        // All toolbar actions are disabled, so the list is read-only; the width is 400 and the
        // height is left to the layout.
        return ToolbarDecorator.createDecorator(localesList)
                .setPreferredSize(new Dimension(400, -1))
                .setVisibleRowCount(5)
                .disableUpDownActions()
                .setAddAction(null)
                .setEditAction(null)
                .setRemoveAction(null)
                .createPanel();
    }

    @NotNull
    private JBScrollPane createLocalesPanel() {

        JBPanel container = new JBPanel(new StudioMigLayout(new LC().insets("0px",
                "unrel/2px",
                "0px",
                "unrel/2px")));

        // Keys are locale codes used to key the areas; values only appear in captions.
        Map<String, String> availableLocales = LocMessageLoader.getInstance(wizard.getProject()).getAvailableLocales();
        for (Map.Entry<String, String> locale : availableLocales.entrySet()) {
            JBPanel panel = new JBPanel(new StudioMigLayout(new LC().insets("0px")));

            JBLabel localeLabel = new JBLabel(getLocaleCaption(locale));
            localeLabel.setFont(JBFont.create(JBUI.Fonts.label(12.0F)));

            // Five rows by eighty columns with wrapping; wrapInScrollPanel turns off horizontal
            // scrolling, so long text wraps instead of scrolling sideways.
            JTextArea textArea = new JTextArea(5, 80);
            textArea.setLineWrap(true);
            textArea.setBorder(JBUI.Borders.empty(4));
            panel.add(localeLabel, new CC().wrap());
            panel.add(wrapInScrollPanel(textArea));

            container.add(panel, new CC().wrap());
            jTextAreas.put(locale.getKey(), textArea);
        }

        return wrapInScrollPanel(container);
    }

    @NotNull
    private JBScrollPane wrapInScrollPanel(Component container) {
        JBScrollPane scrollPane = new JBScrollPane(container);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    /**
     * Stores the areas into the previously edited item before switching. Swapping these steps
     * would save the old text into the new item. A null item clears the areas.
     */
    private void updateValues(LocContainer item) {
        updateEditedLocale();
        editedItem = item;
        // Per locale, a stored value wins, then the rendered default for the default locale, else
        // empty. For example, on a first visit "default" shows defaultText and "ru" is empty.
        // After leaving, every locale is stored, empty strings included, so later visits use the
        // stored values.
        jTextAreas.forEach((s, textArea) -> {
            if (editedItem == null) {
                textArea.setText("");
            } else if (editedItem.fieldsValueMap.containsKey(s)) {
                textArea.setText(editedItem.fieldsValueMap.get(s));
            } else {
                textArea.setText(s.equals(DEFAULT) ? editedItem.defaultText : "");
            }
        });
    }

    /**
     * Replaces the container's stored values with the current text of every area, empty ones
     * included; fillLocMessage drops blank values later.
     */
    private void updateEditedLocale() {
        if (editedItem != null) {
            editedItem.fieldsValueMap.clear();
            jTextAreas.forEach((s, textArea) -> {
                String newValue = editedItem.fieldsValueMap.put(s, textArea.getText());
            });
        }
    }

    /**
     * For a non-blank value with template code, renders it with the project, a StudioUtils
     * instance, the template id and the values of ENTITY properties as parameters. On success it
     * returns the rendered text; on any exception it logs at debug level and returns the raw
     * value.
     */
    private String calculateLocMessage(Map.Entry<String, String> values, TemplateLocMessage msg) {
        String value = values.getValue();
        // we should process only Freemarker inset cause are processing happens at the end when all
        // templates parameters are being known

        if (StringUtils.isNotBlank(value) && containsCodeInset(value)) {
            Project project = wizard.getProject();

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("project", project);
            parameters.put("studioUtils", new StudioUtils());
            parameters.put("id", TemplateUtils.getTemplateId(wizard.getSelectedTemplate()));

            for (TemplateProperty property : wizard.getSelectedTemplate().getProperties()) {
                if (property.getPropertyType() == TemplateProperty.PropertyType.ENTITY) {
                    parameters.put(property.getCode(), property.getValue());
                }
            }
            try {
                String processed = templateEngine.processString(value, parameters);

                // Overwrites the message's stored default, so later readers of the template see
                // the rendered text instead of the code.
                msg.getValues().put(DEFAULT, processed);
                return processed;
            } catch (Exception e) {
                log.debug("Cannot processed prompt value for template message. Key: " + values.getKey() + "; Value: " + value);
            }
        }
        return values.getValue();
    }

    private boolean containsCodeInset(@NotNull String source) {
        // Any "$" counts, even one without a brace, as in "Price $5"; "<%" counts only when "%>"
        // also appears.
        return (source.contains("$")) || (source.contains("<%") && source.contains("%>"));
    }

    @Override
    public void _commit(boolean finish) {
        // The last edited message is only held in the areas until this store, so skipping it would
        // lose those edits.
        updateEditedLocale();
        locContainers.forEach(LocContainer::fillLocMessage);
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return centerPanel;
    }

    private String getLocaleCaption(Map.Entry<String, String> locale) {
        // For example, key "ru" with value "Russian" gives "messages_ru.properties (Russian)", and
        // the default key gives "messages.properties (...)".
        String subfix = "_" + locale.getKey();
        if (locale.getKey().equals(DEFAULT))
            subfix = "";

        return String.format("messages%s.properties (%s)", subfix, locale.getValue());
    }

    /**
     * List item pairing a message with its rendered default text and the per-locale values last
     * taken from the areas; toString gives the key shown in the list.
     */
    private static class LocContainer {

        private final TemplateLocMessage message;
        final Map<String, String> fieldsValueMap = new HashMap<>();
        final String defaultText;

        private LocContainer(TemplateLocMessage msg, String processed) {
            this.message = msg;
            this.defaultText = processed;
        }

        @Override
        public String toString() {
            return message.getKey();
        }

        void fillLocMessage() {
            for (Map.Entry<String, String> entry : fieldsValueMap.entrySet()) {
                String value = entry.getValue();
                // Blank values are skipped, so clearing an area leaves that locale's existing
                // value in the message unchanged.
                if (StringUtils.isNotBlank(value)) {
                    message.getValues().put(entry.getKey(), value);
                }
            }
        }
    }
}
