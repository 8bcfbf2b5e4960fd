/*
 * Shows a wizard step where the user edits, per locale, the texts of the template's localizable
 * messages. Only messages that have a "default" value are listed. Each one is wrapped in a
 * LocContainer that holds its evaluated key, its evaluated default text and the texts typed for
 * it. Changing the selection saves the text areas into the previously shown container and then
 * loads the newly selected one. On finish, every container writes its non-blank texts and its
 * resolved key back into its message. _init must run before _commit, because _init builds the
 * list, the text areas and the containers.
 */
package com.telsaria.studio.intellij.action.creation.template;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.model.TemplateProperty.PropertyType;
import com.telsaria.studio.backend.template.TemplateUtils;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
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
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class LocMessagesStep extends CreateFromTemplateWizardStep {
    private static final Logger log = Logger.getInstance(LocMessagesStep.class);

    /**
     * Marks a message's base text. It is also the locale key whose caption has no suffix and whose
     * text area receives the computed default text.
     */
    private static final String DEFAULT = "default";

    private CreateFromTemplateWizard wizard;
    /**
     * Holds one container per listed message, in message order. These are the same objects as the
     * list model, and _commit writes each of them back.
     */
    private List<LocContainer> locContainers = new ArrayList<>();
    private JBPanel<?> centerPanel;
    private TemplateEngine templateEngine;

    /**
     * Container currently shown in the text areas. It stays null until the first selection, so
     * updateEditedLocale has nothing to save on that first call.
     */
    private LocContainer editedItem;
    private JList<LocContainer> localesList;
    /**
     * Text areas keyed by the locale keys from LocMessageLoader. Saving and loading both iterate
     * this map, so only these locales are ever stored for a message.
     */
    private Map<String, JTextArea> jTextAreas = new HashMap<>();

    public LocMessagesStep(CreateFromTemplateWizard wizard) {
        this.wizard = wizard;
        this.templateEngine = TemplateEngine.getInstance();
    }

    @Override
    public void _init() {
        super._init();

        centerPanel = new StudioMigPanel(new LC().insets("0px", "unrel/2px", "0px", "0px").fill());

        JBLabel headLabel = new JBLabel("Localizable messages");
        JBFont font = JBFont.create(JBUI.Fonts.label(16)).asBold();
        headLabel.setFont(font);
        centerPanel.add(headLabel, new CC().wrap());

        CommonTemplate template = wizard.getModel().getTemplate();
        List<TemplateLocMessage> locMessages = new ArrayList<>(template.getMessages());

        JPanel listPanel = createLocalesListPanel(locMessages);
        centerPanel.add(listPanel, new CC().height("100%").width(":50%:"));

        JBScrollPane localesPanel = createLocalesPanel();
        centerPanel.add(localesPanel, new CC().height("100%").width(":50%:"));

        // Runs only after both panels exist, so the listener fired by this selection has text
        // areas to fill. On an empty list, index 0 is out of range, nothing is selected and
        // getSelectedValue returns null. Otherwise the explicit updateValues call first saves the
        // areas back into the same item and then reloads them, which leaves the shown text
        // unchanged.
        localesList.setSelectedIndex(0);
        LocContainer locContainer = localesList.getSelectedValue();
        if (locContainer != null) {
            updateValues(locContainer);
        }
    }

    private JPanel createLocalesListPanel(List<TemplateLocMessage> locMessages) {
        DefaultListModel<LocContainer> defaultListModel = new DefaultListModel<>();
        for (TemplateLocMessage message : locMessages) {
            Set<Map.Entry<String, String>> valueSet = message.getValues().entrySet();
            for (Map.Entry<String, String> messageEntry : valueSet) {
                // A message without a "default" entry gets no container, so it is never shown and
                // never written back in _commit.
                if (messageEntry.getKey().equals(DEFAULT)) {
                    LocContainer locContainer =
                            new LocContainer(message, calculateLocKey(message), calculateLocMessage(messageEntry));
                    locContainers.add(locContainer);
                    defaultListModel.addElement(locContainer);
                    break;
                }
            }
        }
        localesList = new JBList<>(defaultListModel);
        localesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        localesList.addListSelectionListener(listSelectionEvent -> {
            // Skips intermediate events while the selection is still changing, so the
            // save-and-load happens once per final selection.
            if (listSelectionEvent.getValueIsAdjusting()) {
                return;
            }
            LocContainer selected = localesList.getSelectedValue();
            if (selected != null) {
                updateValues(selected);
            }
        });

        // The decorator supplies the standard frame, but the add, edit, remove and move actions
        // are all switched off, so the set of messages is fixed.
        return ToolbarDecorator.createDecorator(this.localesList)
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
        JBPanel locMessagesPanel = new StudioMigPanel(new LC().insets("0px", "unrel/2px", "0px", "unrel/2px"));
        // Creates one labelled text area per available locale. The entry key becomes the
        // jTextAreas key, and the entry value fills the parentheses in the caption.
        for (Map.Entry<String, String> entry : LocMessageLoader.getInstance(wizard.getProject())
                .getAvailableLocales().entrySet()) {
            JBPanel panel = new StudioMigPanel();
            JBLabel label = new JBLabel(getLocaleCaption(entry));
            label.setFont(JBFont.create(JBUI.Fonts.label(12)));

            JTextArea textArea = new JTextArea(5, 80);
            textArea.setLineWrap(true);
            textArea.setBorder(JBUI.Borders.empty(4));

            panel.add(label, new CC().wrap());
            panel.add(wrapInScrollPanel(textArea));

            locMessagesPanel.add(panel, new CC().wrap());

            jTextAreas.put(entry.getKey(), textArea);
        }
        return wrapInScrollPanel(locMessagesPanel);
    }

    @NotNull
    private JBScrollPane wrapInScrollPanel(Component component) {
        JBScrollPane scrollPane = new JBScrollPane(component);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    private void updateValues(LocContainer locContainer) {
        // The outgoing item has to be saved before editedItem is reassigned, otherwise the edits
        // made to it would be lost.
        updateEditedLocale();

        editedItem = locContainer;

        // After an item has been shown once, its map holds every locale key, so its stored text
        // wins even when it is empty. On the first display only the default area gets the computed
        // text, and every other area starts empty.
        jTextAreas.forEach((locKey, textArea) -> {
            if (editedItem.fieldsValueMap.containsKey(locKey)) {
                textArea.setText(editedItem.fieldsValueMap.get(locKey));
            } else {
                String defaultText = locKey.equals(DEFAULT) ? editedItem.defaultText : "";
                textArea.setText(defaultText);
            }
        });
    }

    private void updateEditedLocale() {
        if (editedItem != null) {
            // The map is cleared and then refilled from every area, so it mirrors the areas
            // exactly, empty strings included. fillLocMessage later drops the blank ones.
            editedItem.fieldsValueMap.clear();
            jTextAreas.forEach((localeKey, textArea) ->
                    editedItem.fieldsValueMap.put(localeKey, textArea.getText()));
        }
    }

    private String calculateLocKey(TemplateLocMessage locMessage) {
        String expressionKey = locMessage.getExpressionKey();
        String simpleKey = locMessage.getKey();
        // An expression key with neither a "$" nor a "<%"/"%>" pair is ignored, and the plain key
        // is returned instead.
        if (StringUtil.isEmpty(expressionKey) || !containsCodeInset(expressionKey)) {
            return simpleKey;
        }

        Map<String, Object> binding = createBinding();

        CommonTemplate template = wizard.getModel().getTemplate();
        List<TemplateProperty> templateProperties = template.getProperties();

        // Keys see everything createBinding provides, plus the values of class-name and
        // descriptor-name properties under their property codes.
        for (TemplateProperty property : templateProperties) {
            PropertyType propertyType = property.getPropertyType();
            if (propertyType == PropertyType.CLASS_NAME
                    || propertyType == PropertyType.DESCRIPTOR_NAME) {
                binding.put(property.getCode(), property.getValue());
            }
        }

        try {
            return templateEngine.processString(expressionKey, binding);
        } catch (Exception e) {
            log.warn("Cannot processed localize template message key. Key: " + simpleKey +
                    ", expression key: " + expressionKey, e);
            return simpleKey;
        }
    }

    private String calculateLocMessage(Map.Entry<String, String> localeEntry) {
        String locMsg = localeEntry.getValue();
        // Blank or plain text is returned unchanged. If evaluation fails, the raw text is kept and
        // the failure is logged only at debug level.
        if (StringUtils.isBlank(locMsg) || !containsCodeInset(locMsg)) {
            return localeEntry.getValue();
        }

        Map<String, Object> binding = createBinding();
        try {
            return templateEngine.processString(locMsg, binding);
        } catch (Exception e) {
            log.debug("Cannot processed prompt value for template message. Key: " + localeEntry.getKey() +
                    "; Value: " + locMsg);
            return localeEntry.getValue();
        }
    }

    @NotNull
    private Map<String, Object> createBinding() {
        // A new map is built on each call, so the entries calculateLocKey adds do not carry over.
        // It holds the project, a utilities instance, the template id and the value of each ENTITY
        // property under its code.
        Map<String, Object> binding = new HashMap<>();
        binding.put("project", wizard.getProject());
        binding.put("studioUtils", new StudioUtils());
        binding.put("id", TemplateUtils.getTemplateId(wizard.getModel().getTemplate()));

        List<TemplateProperty> properties = wizard.getModel().getTemplate().getProperties();
        for (TemplateProperty property : properties) {
            if (property.getPropertyType() == PropertyType.ENTITY) {
                binding.put(property.getCode(), property.getValue());
            }
        }
        return binding;
    }

    private boolean containsCodeInset(@NotNull String source) {
        // Any "$" counts as a code inset; for example, "Price $5" matches. "<%" counts only when
        // "%>" also appears somewhere in the string, in any position.
        return source.contains("$") || (source.contains("<%") && source.contains("%>"));
    }

    @Override
    public void _commit(boolean finishChosen) {
        // Messages are written only when the wizard finishes. Any other commit saves nothing, not
        // even the current areas into editedItem.
        if (!finishChosen) {
            return;
        }
        // The item on display is saved first, because items are otherwise saved only when the
        // selection changes.
        updateEditedLocale();
        locContainers.forEach(LocContainer::fillLocMessage);
    }

    @Override
    public JComponent getComponent() {
        return centerPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return centerPanel;
    }

    private String getLocaleCaption(Map.Entry<String, String> entry) {
        // For example, key "de" with value "German" gives "messages_de.properties (German)", while
        // the default key gives "messages.properties (...)".
        String postfix = "_" + entry.getKey();
        if (entry.getKey().equals(DEFAULT)) {
            postfix = "";
        }
        return String.format("messages%s.properties (%s)", postfix, entry.getValue());
    }

    /**
     * Pairs a template message with its evaluated key, its computed default text and the
     * per-locale texts edited for it. toString supplies the list label.
     */
    static class LocContainer {

        private final TemplateLocMessage message;
        final Map<String, String> fieldsValueMap = new HashMap<>();
        private String processedKey;
        final String defaultText;

        LocContainer(TemplateLocMessage message, String processedKey, String defaultText) {
            this.message = message;
            this.processedKey = processedKey;
            this.defaultText = defaultText;
        }

        @Override
        public String toString() {
            return processedKey;
        }

        /**
         * Only non-blank texts are put, so an emptied area leaves that locale's existing value in
         * the message. An item that was never displayed has an empty map, so only its expression
         * key changes.
         */
        void fillLocMessage() {
            Set<Map.Entry<String, String>> fillValues = fieldsValueMap.entrySet();
            for (Map.Entry<String, String> entry : fillValues) {
                String value = entry.getValue();
                if (StringUtils.isNotBlank(value)) {
                    message.getValues().put(entry.getKey(), value);
                }
            }
            // The evaluated key replaces the expression key on the message.
            message.setExpressionKey(processedKey);
        }
    }
}
