/*
 * Edits one localized message in a dialog with a text area per configured locale. openPackMessage
 * and openMessageInPack load the pack's messages into a key-sorted map and make current a copy of
 * the stored or newly created entry, while openMessageWithDefault loads just that message;
 * rebuildLayout then redraws the grid. switchButton, contentLayout and saveButton must already
 * exist from initContentLayout and createWindowButtons. updateSaveButton enables Save while
 * current differs from its stored entry, and commit saves, hands the prefixed key to the consumer
 * and closes. switchMessageSource flips between owner pack and main pack, keeping the other map
 * for the way back.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.MessageRepository;
import com.telsaria.studio.backend.properties.ProjectProperties;
import com.telsaria.studio.backend.properties.PropertiesScope;
import com.telsaria.studio.common.CaptionKeys;
import com.telsaria.studio.common.CollectionUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.MainModule;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.MessagePackOwner;
import com.telsaria.studio.common.model.PromptedMessage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class LocMessageEditor extends AbstractEditWindow {

    /**
     * Set by openPackMessage and openMessageInPack; when present, commit hands it the prefixed
     * key, and the key row shows editable controls instead of a label.
     */
    private MessageConsumer messageConsumer;

    /**
     * Package-visible so the key listeners and callbacks can swap it with an inline field; only
     * createKeyControls creates it.
     */
    ComboBox keySelect;
    private Button saveButton;
    private Button switchButton;
    /**
     * Chooses the main pack over the owner's on open and on switching, and picks the prefix in
     * keyUrl and the switch button caption.
     */
    private boolean mainMessage;
    /**
     * Set by resolveIcon; while true, a new message's default text is the raw icon value held in
     * fontIcon.
     */
    private boolean iconMode;
    private String fontIcon;
    /**
     * When true, saveMessage copies every text area into current before saving.
     */
    boolean valueEdited;

    boolean updating;

    // Current window parameters

    private Module module;
    private String messagePack;
    private String previousMessagePack;
    private String key;
    /**
     * Set only by openPackMessage; with it, a non-main message is loaded and saved through the
     * owner instead of by module and pack.
     */
    @Nullable
    private MessagePackOwner messageSource;

    // Current and other messages
    LocMessage current;
    TreeMap<String, LocMessage> messages;
    /**
     * The other source's map after a switch, reused on switching back instead of reloading.
     */
    private TreeMap<String, LocMessage> otherMessages;

    private MessageRepository repository;
    /**
     * Insertion-ordered, so locale rows keep the order parseLocales gives; keys are locale codes
     * including "default".
     */
    private Map<String, String> locales = new LinkedHashMap<>();
    Map<String, TextArea> textAreas = new HashMap<>();
    private List<Component> keyButtons = new ArrayList<>();
    private VerticalLayout contentLayout;

    private App app;

    private Notifier notifier;

    /**
     * When true, an open keeps a current already in place, and saveMessage updates current from
     * the areas without writing to the repository.
     */
    private boolean keyFixed = false;

    public LocMessageEditor(App app, MessageRepository messageRepository,
                            Messages messages, ProjectProperties config,
                            Notifier notifier) {
        super(app, messages.getMessage("LocMessageEditor.title"));

        mainMessage = false;
        iconMode = false;
        valueEdited = false;

        this.app = app;

        this.notifier = notifier;

        this.repository = messageRepository;

        setResizable(false);
        setHeightUndefined();

        setLocales(config.getProperty(PropertiesScope.GLOBAL, "cuba.availableLocales"));
        // A read-only app never gets an enabled OK button; setEditable keeps the same rule.
        getOkButton().setEnabled(!app.isReadOnly());

        ComponentIds.assignId(getOkButton(), "localizableSubmitBtn");
    }

    public void setLocales(String localeString) {
        locales.clear();
        locales.putAll(MessageRepository.parseLocales(localeString, true));
    }

    public boolean openModuleMessage(Module module, String key) {
        return openMessageByKey(module, repository.getMainMessagePack(module), key, null);
    }

    public boolean openMessageWithHandler(Module module, String key, MessageConsumer consumer) {
        if (key.startsWith("msg://")) {
            notifier.showNotification("'msg://' prefix not allowed for main message");
            return false;
        }

        return openMessageInPack(module, repository.getMainMessagePack(module), key, true, false, consumer);
    }

    public boolean openPackMessage(MessagePackOwner source, String key, MessageConsumer consumer) {
        // The consumer is stored before validation, so a rejected call still replaces the previous
        // one.
        this.messageConsumer = consumer;

        String messagesPack = source.getMessagesPack();

        if (!validateMessage(messagesPack, key, false)) {
            return false;
        }

        messageSource = source;
        module = source.getModule();

        parseKey(key, false);

        switchButton.setVisible(StringUtils.isNotBlank(messagesPack));

        if (mainMessage) {
            this.messagePack = repository.getMainMessagePack(module);
            messages = repository.loadMessages(module, messagePack);
        } else {
            this.messagePack = messagesPack;
            messages = repository.loadOwnerMessages(source);
        }

        ensureMessage();

        return true;
    }

    private void parseKey(String value, boolean isMainMsg) {
        iconMode = false;
        if (value.startsWith("msg://")) {
            key = value.substring("msg://".length());
        } else if (value.startsWith("mainMsg://")) {
            key = value.substring("mainMsg://".length());
            mainMessage = true;
        } else {
            if (resolveIcon(value)) {
                // do nothing
            } else {
                key = value;
                mainMessage = isMainMsg;
            }
        }
        saveButton.setVisible(true);
    }

    /**
     * Yields "icon." plus a name: "font-icon:SAVE" gives "icon.save", and a path such as
     * "images/icons/add-item.png" gives "icon.add-item" from the base name in group 2. Returns
     * false and leaves key untouched when neither form matches.
     */
    private boolean resolveIcon(String value) {
        String iconPrefix = "icon.";
        if (value.startsWith("font-icon:")) {
            this.key = iconPrefix + value.substring("font-icon:".length()).toLowerCase();
            iconMode = true;
            fontIcon = value;
        } else {
            Matcher iconMatcher = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}").matcher(value);
            if (iconMatcher.find()) {
                key = iconPrefix + iconMatcher.group(2);

                iconMode = true;
                fontIcon = value;
            }
        }
        return iconMode;
    }

    /**
     * With an empty key no current is made, yet the layout is still rebuilt. current is a copy, so
     * edits do not touch the map until saveMessage runs.
     */
    private void ensureMessage() {
        if (!Strings.isNullOrEmpty(key)) {
            if (mainMessage) {
                // If can find message in the main pack, load it
                LocMessage mainMessage = repository.findMainMessage(module, key, false);
                if (mainMessage != null) {
                    messages.put(key, mainMessage);
                }
            }

            LocMessage message = messages.get(key);

            // A key absent from the pack gets a new entry marked new, with text from defaultValue,
            // so findCurrentMessage has a stored entry to compare Save against.
            if (message == null) {
                message = new LocMessage(key);
                message.setIsNew(true);
                message.getValues().put("default", defaultValue());
                messages.put(key, message);
            }

            current = LocMessage.copyOf(message);

            updateSaveButton();
        }
        rebuildLayout();
    }

    /**
     * For an icon the default is the raw reference such as "font-icon:SAVE"; otherwise it is a
     * caption derived from the key.
     */
    private String defaultValue() {
        if (iconMode) {
            return fontIcon;
        }

        return CollectionUtils.keyToCaption(key);
    }

    public LocMessage getMessage() {
        return current;
    }

    public void setKeyFixed(boolean keyFixed) {
        this.keyFixed = keyFixed;
    }

    public boolean openMessageByKey(Module module, String messagePack, String key, @Nullable String defaultMessage) {
        return openMessageWithDefault(module, messagePack, key, LocMessage.create(key, defaultMessage));
    }

    /**
     * Uses the given object as current without copying, so edits land in it directly; module, pack
     * and the message map are left unchanged.
     */
    public boolean selectMessage(LocMessage message) {
        key = message.getKey();
        current = message;

        rebuildLayout();

        return true;
    }

    public boolean openMessageWithDefault(Module module, String messagePack, String key,
                                          @Nullable LocMessage defaultMessage) {

        if (!validateMessage(messagePack, key, true)) {
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;

        this.key = key.startsWith("mainMsg://") ? key.substring("mainMsg://".length())
                : key.substring("msg://".length());

        // With keyFixed, a current already in place survives the reopen and the repository is not
        // consulted.
        if (!keyFixed || current == null) {
            current = repository.loadMessage(module, messagePack, this.key);
        }

        // Defaults apply only when the loaded message has no default text, and then every locale
        // the default message carries is overwritten.
        if (defaultMessage != null && current.getValues().get("default") == null) {
            for (Map.Entry<String, String> entry : defaultMessage.getValues().entrySet()) {
                current.getValues().put(entry.getKey(), entry.getValue());
            }
        }

        rebuildLayout();

        return true;
    }

    private boolean validateMessage(String messagePack, String key, boolean isOpenByKey) {
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(key, "mainMsg://")) {
            notifier.showNotification("Empty message pack name");
            return false;
        }

        if (isOpenByKey) {
            if (Strings.isNullOrEmpty(key)) {
                notifier.showNotification("Empty message key");
                return false;
            }

            if (!key.startsWith("msg://") && !key.startsWith("mainMsg://")) {
                notifier.showNotification("Message key should begin with the 'msg://' prefix");
                return false;
            }
        }

        return true;
    }

    public boolean openMessageInPack(Module module,
                                     String messagePack, String key, boolean isMainMsg,
                                     boolean switchVisible, MessageConsumer consumer) {

        this.messageConsumer = consumer;

        if (Strings.isNullOrEmpty(messagePack)) {
            notifier.showNotification("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;

        messages = repository.loadMessages(module, messagePack);

        parseKey(key, isMainMsg);

        switchButton.setVisible(switchVisible);

        ensureMessage();

        return true;
    }

    /**
     * Throws the old grid away and builds a new one from current state. Path and pack rows appear
     * only when module and pack are known, then the key row, then one row per locale. With three
     * locales and a module that gives rows 0 to 5, with the key on row 2. Fresh text areas replace
     * the textAreas entries under the same locale codes.
     */
    private void rebuildLayout() {
        String captionKey = mainMessage ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchButton.setCaption(msg.getMessage(captionKey));

        GridLayout layout = new GridLayout();
        layout.setWidth("100%");
        layout.setColumns(2);
        layout.setColumnExpandRatio(0, 1);
        layout.setColumnExpandRatio(1, 100);
        layout.setRows(3 + locales.size());
        layout.setSpacing(true);
        layout.setMargin(new MarginInfo(false, false, true, false));

        contentLayout.removeAllComponents();
        contentLayout.addComponent(layout);

        int line = 0;
        if (module != null && messagePack != null) {
            Label pathLabel = new Label(msg.getMessage("LocMessageEditor.path"));
            pathLabel.setWidth("-1px");
            layout.addComponent(pathLabel, 0, line);
            layout.setComponentAlignment(pathLabel, Alignment.MIDDLE_RIGHT);

            Path modulePath = Paths.get(module.getProject().getPath());
            Path packPath = getMessagesPath();

            Label pathValueLabel = new Label(modulePath.relativize(packPath).toString());
            layout.addComponent(pathValueLabel, 1, line);
            line++;

            Label messagePackLabel = new Label(msg.getMessage("LocMessageEditor.messagePack"));
            messagePackLabel.setWidth("-1px");
            layout.addComponent(messagePackLabel, 0, line);
            layout.setComponentAlignment(messagePackLabel, Alignment.MIDDLE_RIGHT);

            Label messagePackValueLabel = new Label(messagePack);
            layout.addComponent(messagePackValueLabel, 1, line);
            line++;
        }

        Label keyLabel = new Label(msg.getMessage("LocMessageEditor.key"));
        keyLabel.setWidth("-1px");
        layout.addComponent(keyLabel, 0, line);
        layout.setComponentAlignment(keyLabel, Alignment.MIDDLE_RIGHT);

        // Without a consumer the key is plain text; with one it becomes a combo box with Add, Edit
        // and Delete buttons.
        if (messageConsumer == null) {
            Label keyValueLabel = new Label(key);
            layout.addComponent(keyValueLabel, 1, line);
        } else {
            Component view = createKeyControls();
            layout.addComponent(view, 1, line);
        }

        int i = 0;
        for (Map.Entry<String, String> entry : locales.entrySet()) {
            line++;

            String localeLabelText;

            String localeKey = entry.getKey();
            // The label names the file each row maps to: "default" is messages.properties, and a
            // code such as "en" is messages_en.properties. HTML mode renders the line break.
            if (localeKey.equals("default")) {
                localeLabelText = entry.getValue() + " (default)<br/>messages.properties";
            } else {
                localeLabelText = entry.getValue() + "<br/>messages_" + localeKey + ".properties";
            }
            Label localeLabel = new Label(localeLabelText);
            localeLabel.setContentMode(ContentMode.HTML);
            localeLabel.setWidth("-1px");
            layout.addComponent(localeLabel, 0, line);
            layout.setComponentAlignment(localeLabel, Alignment.MIDDLE_LEFT);

            TextArea right = new TextArea();
            ComponentIds.assignId(right, "localizableTextArea_" + i++);
            right.setWidth("100%");
            right.setRows(3);

            if (current == null) {
                right.setEnabled(false);
            } else {
                right.setValue(Strings.nullToEmpty(current.getValues().get(localeKey)));
                if (current instanceof PromptedMessage) {
                    String inputPrompt = ((PromptedMessage) current).getPromptValues().get(localeKey);
                    right.setInputPrompt(inputPrompt);
                }
            }

            right.addValueChangeListener(new AreaValueListener(this, localeKey));
            layout.addComponent(right, 1, line);

            textAreas.put(localeKey, right);
        }

        updateFieldStyles();
    }

    /**
     * For a message from an owner outside the main module, the path points into the main module
     * when the owner's pack there already has a messages.properties. Otherwise the current module
     * is used.
     */
    private Path getMessagesPath() {
        Module module = this.module;
        if (this.module != null && !(this.module instanceof MainModule)
                && messageSource != null && !mainMessage) {

            MainModule mainModule = this.module.getProject().getModule(MainModule.class);
            Path path = MessageRepository.getPackPath(mainModule, messageSource.getMessagesPack(), true);

            if (Files.exists(Paths.get(path.toString(), "messages.properties"))) {
                module = mainModule;
            }
        }

        return MessageRepository.getPackPath(module, messagePack, true);
    }

    /**
     * Builds the key row: a combo box of all messages in key order, then Add, Edit and Delete link
     * buttons whose listeners swap the combo box inside this row. It relies on messages being
     * loaded, which both consumer-setting open methods do before rebuilding.
     */
    private Component createKeyControls() {
        HorizontalLayout line1 = new HorizontalLayout();
        line1.setSpacing(true);

        // Key select
        keySelect = new ComboBox();
        ComponentIds.assignId(keySelect, "localizableKeySelect");
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(true);
        keySelect.setWidth("250px");
        for (LocMessage next : messages.values()) {
            keySelect.addItem(next);
        }
        // The initial selection is set before the listener is added, so it does not trigger
        // KeySelectListener.
        keySelect.setValue(findCurrentMessage());
        keySelect.addValueChangeListener(new KeySelectListener(this));
        line1.addComponent(keySelect);
        line1.setExpandRatio(keySelect, 1);

        Button addButton = new StudioButton("Add");
        keyButtons.add(addButton);
        addButton.setStyleName("link");
        addButton.addClickListener(new AddKeyListener(this, line1));
        line1.addComponent(addButton);

        Button editButton = new StudioButton("Edit");
        keyButtons.add(editButton);
        editButton.setStyleName("link");
        editButton.addClickListener(new EditKeyListener(this, line1));
        line1.addComponent(editButton);

        Button deleteButton = new StudioButton("Delete");
        keyButtons.add(deleteButton);
        deleteButton.setStyleName("link");
        deleteButton.addClickListener(new DeleteListener(this));
        line1.addComponent(deleteButton);

        return line1;
    }

    final void setEditable(boolean enabled) {
        for (Component button : keyButtons) {
            button.setEnabled(enabled);
        }
        for (TextArea textArea : textAreas.values()) {
            textArea.setEnabled(enabled);
        }
        getOkButton().setEnabled(enabled && !app.isReadOnly());
    }

    final void refreshKeyItems() {
        keySelect.removeAllItems();
        for (LocMessage next : messages.values()) {
            keySelect.addItem(next);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout headerLayout, HorizontalLayout footerLayout) {
        switchButton = new StudioButton();
        switchButton.setStyleName("link");
        switchButton.setWidth(220, Sizeable.Unit.PIXELS);
        switchButton.setVisible(false);
        switchButton.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> switchMessageSource());

        headerLayout.addComponent(switchButton);
        headerLayout.setComponentAlignment(switchButton, Alignment.TOP_RIGHT);

        contentLayout = new VerticalLayout();

        headerLayout.setHeightUndefined();
        headerLayout.addComponent(contentLayout);
        headerLayout.setSpacing(false);
        headerLayout.setMargin(new MarginInfo(false, true, true, true));
        footerLayout.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(headerLayout, footerLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout layout = super.createWindowButtons();
        saveButton = new StudioButton(msg.getMessage(CaptionKeys.SAVE));
        saveButton.setWidth("75px");
        saveButton.setEnabled(false);
        saveButton.setVisible(false);
        saveButton.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> saveMessage());
        layout.addComponent(saveButton, 1);

        return layout;
    }

    /**
     * Save is enabled only while current differs from the stored entry; if the key has no stored
     * entry, the button keeps its state.
     */
    final void updateSaveButton() {
        LocMessage otherMessage = findCurrentMessage();
        if (otherMessage != null) {
            saveButton.setEnabled(current.differsFrom(otherMessage));
        }
    }

    private LocMessage findCurrentMessage() {
        if (current != null && MapUtils.isNotEmpty(messages) &&
                messages.containsKey(current.getKey())) {
            return messages.get(current.getKey());
        }
        return null;
    }

    void clearValues(LocMessage message) {
        message.getValues().clear();
        for (String localeKey : locales.keySet()) {
            message.getValues().put(localeKey, null);
        }
    }

    public void setValueEdited(boolean valueEdited) {
        this.valueEdited = valueEdited;
    }

    public boolean getValueEdited() {
        return valueEdited;
    }

    /**
     * Does nothing without a current message. Area text is copied as the area holds it, without
     * turning empty text into null. With keyFixed the method stops there and nothing is persisted.
     */
    private void saveMessage() {
        if (current == null) {
            return;
        }
        if (valueEdited) {
            for (Map.Entry<String, TextArea> entry : textAreas.entrySet()) {
                current.getValues().put(entry.getKey(), entry.getValue().getValue());
            }
        }
        if (keyFixed) {
            return;
        }

        // Owner messages go through the owner; main-pack messages, or any message without an
        // owner, go to module and pack.
        if (messageSource != null && !mainMessage) {
            repository.saveOwnerMessage(messageSource, current);
        } else {
            repository.saveMessage(module, messagePack, this.current);
        }

        if (messages != null) {
            LocMessage newMessage = current;

            // The saved object becomes the stored entry and current becomes a fresh copy, so later
            // edits are compared against what was just saved.
            messages.put(newMessage.getKey(), newMessage);

            current = LocMessage.copyOf(newMessage);
            updateSaveButton();
        }
    }

    @Override
    protected void commit() {
        saveMessage();

        if (current != null && messageConsumer != null) {
            messageConsumer.accept(keyUrl());
        }

        close();
    }

    @Override
    public void close() {
        keyButtons.clear();
        textAreas.clear();
        messages = null;
        otherMessages = null;
        previousMessagePack = null;
        messageSource = null;
        current = null;

        messageConsumer = null;

        keyFixed = false;
        mainMessage = false;
        switchButton.setVisible(false);

        super.close();
    }

    private String keyUrl() {
        String prefix = mainMessage ? "mainMsg://" : "msg://";
        return prefix + current.getKey();
    }

    /**
     * Only locales with an inherited value get a style: "inherited" when the value equals it, and
     * "modified" otherwise, including a null value. For example, ancestor "Name" with value "Name"
     * is inherited, and with "Title" it is modified.
     */
    protected void updateFieldStyles() {
        if (current == null) {
            return;
        }

        for (String localeKey : textAreas.keySet()) {
            final String value = current.getValues().get(localeKey);
            final String ancestorValue = current.getAncestorValues().get(localeKey);

            final Field field = textAreas.get(localeKey);

            field.removeStyleName("modified");
            field.removeStyleName("inherited");

            if (ancestorValue != null) {
                if (!Objects.equals(value, ancestorValue)) {
                    field.addStyleName("modified");
                } else {
                    field.addStyleName("inherited");
                }
            }
        }

        updateSaveButton();
    }

    @Override
    public void focus() {
        if (!textAreas.isEmpty()) {
            // textAreas is a HashMap, so the first area need not be the first locale row. It is
            // focused only when it has no input prompt; otherwise the window takes focus.
            String key = textAreas.keySet().iterator().next();

            TextArea textArea = textAreas.get(key);
            if (textArea != null && StringUtils.isBlank(textArea.getInputPrompt())) {
                textArea.focus();
                return;
            }
        }

        super.focus();
    }

    /**
     * Swaps between owner pack and main pack. The first switch from owner pack P computes main
     * pack M and loads its messages, keeping P and its map. Switching back restores P and that
     * map, and each later switch swaps the two again.
     */
    private void switchMessageSource() {
        mainMessage = !mainMessage;

        String tmpPack = messagePack;
        TreeMap<String, LocMessage> tmpMessages = messages;

        messagePack = previousMessagePack != null ?
                previousMessagePack :
                mainMessage ? repository.getMainMessagePack(module) :
                        (messageSource != null ?
                                messageSource.getMessagesPack() :
                                this.messagePack);
        previousMessagePack = tmpPack;

        messages = otherMessages != null ?
                otherMessages :
                (!mainMessage && messageSource != null ?
                        repository.loadOwnerMessages(messageSource) :
                        repository.loadMessages(module, messagePack));
        otherMessages = tmpMessages;

        if (current != null) {
            String messageKey = current.getKey();
            LocMessage message = messages.get(messageKey);

            // A key missing from the new source gets a new entry carrying the values it had in the
            // previous map, so switching does not lose its text.
            if (message == null) {
                message = new LocMessage(messageKey);
                message.setIsNew(true);
                if (otherMessages != null) {
                    message.getValues().putAll(otherMessages.get(messageKey).getValues());
                } else {
                    message.getValues().put("default", CollectionUtils.keyToCaption(messageKey));
                }

                messages.put(messageKey, message);
            }

            current = LocMessage.copyOf(message);

            updateSaveButton();
        }

        rebuildLayout();
    }

}
