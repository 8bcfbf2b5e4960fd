/*
 * Dialog for editing one localized message in every configured locale, optionally with the rest of
 * its messages pack, which can be a screen's pack, a module pack or the module's main pack. The
 * open methods set the module, pack and key and load the pack into messages; refresh then picks or
 * creates the entry and puts an editable copy in message. rebuildLayout draws one text area per
 * locale for that copy. save writes the copy through DataStore and stores it back into messages,
 * and the save button is enabled only while the copy differs from the stored entry. switchMode
 * swaps between the two packs and caches the one it leaves, and close resets state so the dialog
 * can be reused.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DataStore;
import com.telsaria.studio.backend.config.AppPropertyKeys;
import com.telsaria.studio.backend.config.ConfigStorage;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.MessagePack;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable.Unit;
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

public class LocMessageEditor extends AbstractEditor {

    /**
     * Set by openScreenKey and openMessagePack; when present, the key row becomes a selectable
     * combo and commit passes the chosen key reference back to it.
     */
    private MessageEditorCallback callback;

    boolean ready;
    /**
     * Created only by createKeyRow, so it exists only when a callback was supplied.
     */
    ComboBox keySelect;

    private Button saveButton;

    private Button switchButton;
    private boolean mainMsgMode = false;
    /**
     * Set by parseFontIcon; when true, a new message defaults to the original icon reference
     * instead of a default message text.
     */
    private boolean fontIconMode = false;
    private String fontIconSource;

    private Module module;
    private String messagesPack;
    /**
     * Pack shown before the last switchMode, restored by the next switch.
     */
    private String previousPack;

    private String key;

    @Nullable
    private Screen screen;

    // working copy of the current message
    LocalizedMessage message;
    /**
     * Stored entries of the current pack keyed by message key; message is a copy of one of them
     * and is compared against it to enable saving.
     */
    TreeMap<String, LocalizedMessage> messages;
    /**
     * Entries of the pack left by the last switchMode, reused on the next switch instead of being
     * loaded again.
     */
    private TreeMap<String, LocalizedMessage> otherMessages;

    private DataStore messagesService;
    /**
     * Locale code to display name, in insertion order; this order sets the row order and the
     * localizableTextArea_N ids, and the "default" code maps to messages.properties.
     */
    private Map<String, String> locales = new LinkedHashMap<>();
    /**
     * Text areas of the current layout keyed by locale code, replaced on every rebuildLayout.
     */
    Map<String, TextArea> valueAreas = new HashMap<>();
    /**
     * Add, Edit and Delete buttons of the key row, cleared on close.
     */
    private List<Component> actionComponents = new ArrayList<>();
    private VerticalLayout contentLayout;
    private App app;
    private Notifier notifications;

    private boolean readOnly = false;

    public LocMessageEditor(App app,
                            DataStore messagesService,
                            Messages messageSource,
                            ConfigStorage configStorage,
                            Notifier notifications) {
        super(app, messageSource.getMessage("LocMessageEditor.title"));

        this.app = app;
        this.notifications = notifications;
        this.messagesService = messagesService;

        setResizable(false);
        setHeightUndefined();
        setLocales(configStorage.getProperty(AppPropertyKeys.CATEGORY, "cuba.availableLocales"));

        // OK is disabled while the app is locked.
        getOkButton().setEnabled(!app.isLocked());

        ComponentRegistry.register(getOkButton(), "localizableSubmitBtn");
    }

    /**
     * Replaces the previous locales; the new set takes effect at the next rebuildLayout.
     */
    public void setLocales(String availableLocales) {
        locales.clear();
        locales.putAll(DataStore.parseLocales(availableLocales, true));
    }

    public boolean openKey(Module module, String key) {
        return openWithValue(module, messagesService.getDefaultMessagesPack(module), key, null);
    }

    public boolean openScreenKey(Screen screen, String key, MessageEditorCallback callback) {
        this.callback = callback;
        if (!validateInput(screen.getMessagesPack(), key, false)) {
            return false;
        }
        this.screen = screen;
        this.module = screen.getModule();
        parseKey(key);
        switchButton.setVisible(true);
        if (mainMsgMode) {
            this.messagesPack = messagesService.getDefaultMessagesPack(module);
            this.messages = messagesService.loadMessages(module, messagesPack);
        } else {
            this.messagesPack = screen.getMessagesPack();
            this.messages = messagesService.loadMessages(screen);
        }
        refresh();
        return true;
    }

    /**
     * Extracts the message key from a msg://, mainMsg:// or icon reference
     */
    private void parseKey(String fullKey) {
        fontIconMode = false;
        if (fullKey.startsWith("msg://")) {
            key = fullKey.substring("msg://".length());
        } else if (fullKey.startsWith("mainMsg://")) {
            key = fullKey.substring("mainMsg://".length());
            mainMsgMode = true;
        } else if (!parseFontIcon(fullKey)) {
            key = fullKey;
        }
        saveButton.setVisible(true);
    }

    /**
     * Example: "font-icon:SAVE" gives key "icon.save". An image path such as
     * "images/edit-item.png" matches the pattern (one or more word/ segments, a hyphenated name
     * and a three-letter extension), and group 2 gives "icon.edit-item". Because find is used, the
     * pattern may match inside a longer string. parseKey reset fontIconMode beforehand, so a false
     * result means neither form matched.
     */
    private boolean parseFontIcon(String fullKey) {
        String prefix = "icon.";
        if (fullKey.startsWith("font-icon:")) {
            key = prefix + fullKey.substring("font-icon:".length()).toLowerCase();
            fontIconMode = true;
            fontIconSource = fullKey;
        } else {
            Matcher matcher = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}")
                    .matcher(fullKey);
            if (matcher.find()) {
                key = prefix + matcher.group(2);
                fontIconMode = true;
                fontIconSource = fullKey;
            }
        }
        return fontIconMode;
    }

    private void refresh() {
        // With an empty key nothing is selected, and only the layout is redrawn.
        if (!Strings.isNullOrEmpty(key)) {
            if (mainMsgMode) {
                // In main mode the single message is reloaded from the module, and that value
                // replaces the pack's entry.
                LocalizedMessage existingMessage = messagesService.loadMessage(module, key);
                if (existingMessage != null) {
                    messages.put(key, existingMessage);
                }
            }

            LocalizedMessage message = messages.get(key);
            // A missing key gets a new stored entry holding only a default value, so
            // getCurrentMessage finds it and the save button has something to compare against.
            if (message == null) {
                message = new LocalizedMessage(key);
                message.setIsNew(true);
                message.getValues().put("default", defaultValue());
                messages.put(key, message);
            }

            // Edits go to a copy, so the stored entry keeps the saved state until save puts the
            // copy back.
            this.message = LocalizedMessage.copyOf(message);

            updateSaveButton();
        }
        rebuildLayout();
    }

    private String defaultValue() {
        return fontIconMode ? fontIconSource : DefaultMessages.getDefaultMessage(key);
    }

    /**
     * Message being edited
     */
    public LocalizedMessage getMessage() {
        return message;
    }

    /**
     * Disallow saving the edited message
     */
    public void setMessageReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Open the key of the messages pack with the provided default value
     */
    public boolean openWithValue(Module module, String messagesPack, String key, String value) {
        // Wraps the plain value as a message, which becomes the defaults for the key.
        return openMessageWithDefaults(module, messagesPack, key, LocalizedMessage.create(key, value));
    }

    /**
     * Open the provided message
     */
    public boolean openMessage(LocalizedMessage defaultValues) {
        // Uses the given object itself as the working copy; module, messagesPack and messages keep
        // whatever values they already had.
        key = defaultValues.getKey();
        message = defaultValues;
        rebuildLayout();
        return true;
    }

    /**
     * Open the key of the messages pack, initialized from defaultValues if the message has no default value
     */
    public boolean openMessageWithDefaults(Module module,
                                           String messagesPack,
                                           String key,
                                           @Nullable LocalizedMessage defaultValues) {
        if (!validateInput(messagesPack, key, true)) {
            return false;
        }

        this.module = module;
        this.messagesPack = messagesPack;
        this.key = key.substring("msg://".length());
        // In read-only mode, a message that is already set is kept instead of being recreated from
        // the pack.
        if (!readOnly || message == null) {
            message = messagesService.createMessage(module, messagesPack, this.key);
        }

        // Defaults are applied only when the created message has no default value, and then every
        // locale entry in the defaults overwrites the created one.
        if (defaultValues != null && message.getValues().get("default") == null) {
            for (Map.Entry<String, String> entry : defaultValues.getValues().entrySet()) {
                message.getValues().put(entry.getKey(), entry.getValue());
            }
        }
        rebuildLayout();
        return true;
    }

    private boolean validateInput(String messagesPack, String key, boolean validateKey) {
        // Null and empty pack names are both rejected, with a notification.
        if (Strings.isNullOrEmpty(messagesPack)) {
            notifications.show("Empty message pack name");
            return false;
        }
        if (validateKey) {
            if (Strings.isNullOrEmpty(key)) {
                notifications.show("Empty message key");
                return false;
            }
            if (!key.startsWith("msg://")) {
                notifications.show("Message key should begin with the 'msg://' prefix");
                return false;
            }
        }
        return true;
    }

    /**
     * Open the editor with the messages of the pack
     *
     * @param key          reference to the initial message
     * @param enableSwitch show the button switching between the pack and the main messages pack
     */
    public boolean openMessagePack(Module module, String messagesPack, String key, boolean enableSwitch,
                                   MessageEditorCallback callback) {
        // Unlike openScreenKey, this does not assign screen, and the key may be given in any form
        // parseKey accepts.
        this.callback = callback;
        if (Strings.isNullOrEmpty(messagesPack)) {
            notifications.show("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagesPack = messagesPack;

        messages = messagesService.loadMessages(module, messagesPack);

        parseKey(key);
        switchButton.setVisible(enableSwitch);

        refresh();

        return true;
    }

    private void rebuildLayout() {
        // The caption names the mode the button switches to, not the current one.
        String msgId = mainMsgMode ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchButton.setCaption(msg.getMessage(msgId));

        GridLayout contentLayout = new GridLayout();
        contentLayout.setWidth("100%");
        contentLayout.setColumns(2);
        contentLayout.setColumnExpandRatio(0, 1);
        contentLayout.setColumnExpandRatio(1, 100);
        // Rows: up to two path rows, one key row, and one row per locale.
        contentLayout.setRows(3 + locales.size());
        contentLayout.setSpacing(true);
        contentLayout.setMargin(new MarginInfo(false, false, true, false));

        // The whole grid is rebuilt each time, so new text areas replace the old ones in
        // valueAreas for each locale key.
        this.contentLayout.removeAllComponents();
        this.contentLayout.addComponent(contentLayout);

        int currentRow = 0;

        // The path and pack rows appear only when both are known, for example not after a bare
        // openMessage.
        if (module != null && messagesPack != null) {
            Label label = new Label(msg.getMessage("LocMessageEditor.path"));
            label.setWidth("-1px");
            contentLayout.addComponent(label, 0, currentRow);
            contentLayout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

            Path modulePath = Paths.get(module.getProject().getPath());
            Path messagesPackPath = getMessagesPath();
            // Shown relative to the project, so a project at /p with the pack at
            // /p/modules/web/src/x shows modules/web/src/x.
            contentLayout.addComponent(new Label(modulePath.relativize(messagesPackPath).toString()), 1, currentRow);

            currentRow++;

            label = new Label(msg.getMessage("LocMessageEditor.messagePack"));
            label.setWidth("-1px");
            contentLayout.addComponent(label, 0, currentRow);
            contentLayout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

            contentLayout.addComponent(new Label(messagesPack), 1, currentRow);

            currentRow++;
        }

        Label keyLabel = new Label(msg.getMessage("LocMessageEditor.key"));
        keyLabel.setWidth("-1px");
        contentLayout.addComponent(keyLabel, 0, currentRow);
        contentLayout.setComponentAlignment(keyLabel, Alignment.MIDDLE_RIGHT);

        if (callback == null) {
            contentLayout.addComponent(new Label(key), 1, currentRow);
        } else {
            contentLayout.addComponent(createKeyRow(), 1, currentRow);
        }

        int areaIndex = 0;
        for (Map.Entry<String, String> entry : locales.entrySet()) {
            currentRow++;

            String caption;
            // Example: a locale "ru" named "Russian" gets the caption
            // "Russian<br/>messages_ru.properties"; HTML mode renders the line break.
            if (entry.getKey().equals("default")) {
                caption = entry.getValue() + " (default)<br/>messages.properties";
            } else {
                caption = entry.getValue() + "<br/>messages_" + entry.getKey() + ".properties";
            }

            Label locCaption = new Label(caption);
            locCaption.setContentMode(ContentMode.HTML);
            locCaption.setWidth("-1px");
            contentLayout.addComponent(locCaption, 0, currentRow);
            contentLayout.setComponentAlignment(locCaption, Alignment.MIDDLE_LEFT);

            TextArea valueArea = new TextArea();
            ComponentRegistry.register(valueArea, "localizableTextArea_" + areaIndex);
            areaIndex++;
            valueArea.setWidth("100%");
            valueArea.setRows(3);
            // Without a working copy the areas are disabled, but they are still created and
            // registered.
            if (message == null) {
                valueArea.setEnabled(false);
            } else {
                valueArea.setValue(Strings.nullToEmpty(message.getValues().get(entry.getKey())));
            }
            valueArea.addValueChangeListener(new LocaleValueChangeListener(this, entry));
            contentLayout.addComponent(valueArea, 1, currentRow);
            valueAreas.put(entry.getKey(), valueArea);
        }
        // Runs after the areas exist, because it styles them through valueAreas.
        updateStyles();
    }

    /**
     * For a screen's own pack, outside main mode, in a module that is not itself a MessagePack,
     * the project's MessagePack facet is used when it has messages.properties for the screen's
     * pack. Otherwise the path is resolved in the current module.
     */
    private Path getMessagesPath() {
        Module target = module;
        if (module != null && !(module instanceof MessagePack) && screen != null && !mainMsgMode) {
            //Look for the messages pack in the global messages module
            MessagePack messagePack = module.getProject().getFacet(MessagePack.class);
            Path messagePackPath = DataStore.resolveMessagesPath(messagePack, screen.getMessagesPack(), true);
            if (Files.exists(Paths.get(messagePackPath.toString(), "messages.properties"))) {
                target = messagePack;
            }
        }
        return DataStore.resolveMessagesPath(target, messagesPack, true);
    }

    /**
     * The combo items are the stored LocalizedMessage objects, and the selection starts on the
     * stored entry for the current key.
     */
    private Component createKeyRow() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        keySelect = new ComboBox();
        ComponentRegistry.register(keySelect, "localizableKeySelect");
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(true);
        keySelect.setWidth("250px");
        for (LocalizedMessage message : messages.values()) {
            keySelect.addItem(message);
        }
        keySelect.setValue(getCurrentMessage());
        keySelect.addValueChangeListener(new KeySelectChangeListener(this));
        layout.addComponent(keySelect);
        layout.setExpandRatio(keySelect, 1);

        Button addKey = new StudioButton("Add");
        actionComponents.add(addKey);
        addKey.setStyleName("link");
        addKey.addClickListener(new AddKeyClickListener(this, layout));
        layout.addComponent(addKey);

        Button editKey = new StudioButton("Edit");
        actionComponents.add(editKey);
        editKey.setStyleName("link");
        editKey.addClickListener(new EditKeyClickListener(this, layout));
        layout.addComponent(editKey);

        Button deleteKey = new StudioButton("Delete");
        actionComponents.add(deleteKey);
        deleteKey.setStyleName("link");
        deleteKey.addClickListener(new DeleteKeyClickListener(this));
        layout.addComponent(deleteKey);

        return layout;
    }

    private void setEditable(boolean editable) {
        for (Component component : actionComponents) {
            component.setEnabled(editable);
        }
        for (TextArea textArea : valueAreas.values()) {
            textArea.setEnabled(editable);
        }
        getOkButton().setEnabled(editable && !app.isLocked());
    }

    /**
     * Reloads the combo items from messages after keys have been added or removed.
     */
    final void refreshKeys() {
        keySelect.removeAllItems();
        for (LocalizedMessage message : messages.values()) {
            keySelect.addItem(message);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        switchButton = new StudioButton();
        switchButton.setStyleName("link");
        switchButton.setWidth(220f, Unit.PIXELS);
        // Stays hidden until an open method makes it visible; close hides it again.
        switchButton.setVisible(false);
        switchButton.addClickListener((Button.ClickListener) clickEvent -> switchMode());
        contentLayout.addComponent(switchButton);
        contentLayout.setComponentAlignment(switchButton, Alignment.TOP_RIGHT);

        this.contentLayout = new VerticalLayout();
        contentLayout.setHeightUndefined();
        contentLayout.addComponent(this.contentLayout);
        contentLayout.setSpacing(false);
        contentLayout.setMargin(new MarginInfo(false, true, true, true));
        buttonsLayout.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout layout = super.createWindowButtons();
        saveButton = new StudioButton(msg.getMessage(MessageKeys.SAVE));
        saveButton.setWidth("75px");
        saveButton.setEnabled(false);
        saveButton.setVisible(false);
        saveButton.addClickListener((Button.ClickListener) clickEvent -> save());
        layout.addComponent(saveButton, 1);
        return layout;
    }

    /**
     * When there is no stored entry to compare with (no pack loaded or the key is absent), the
     * button keeps its previous state.
     */
    final void updateSaveButton() {
        LocalizedMessage currentMessage = getCurrentMessage();
        if (currentMessage != null) {
            saveButton.setEnabled(message.isChangedFrom(currentMessage));
        }
    }

    /**
     * Returns null when there is no working copy, no loaded pack, or no entry for the key.
     */
    private LocalizedMessage getCurrentMessage() {
        if (message != null && MapUtils.isNotEmpty(messages) && messages.containsKey(message.getKey())) {
            return messages.get(message.getKey());
        } else {
            return null;
        }
    }

    private void clearValues(LocalizedMessage msg) {
        msg.getValues().clear();
        for (String key : locales.keySet()) {
            msg.getValues().put(key, null);
        }
    }

    private void save() {
        // Read-only mode or no message makes save do nothing, while commit still reports the key
        // and closes.
        if (readOnly || message == null) {
            return;
        }

        // Screen pack edits are saved through the screen; main-mode and module pack edits are
        // saved by module and pack name.
        if (screen != null && !mainMsgMode) {
            messagesService.saveMessage(screen, message);
        } else {
            messagesService.saveMessage(module, messagesPack, message);
        }
        if (this.messages != null) {
            // The saved copy becomes the stored entry and a fresh copy is edited, so the save
            // button turns off until the next change. When no pack is loaded, message stays the
            // saved object.
            this.messages.put(message.getKey(), message);
            message = LocalizedMessage.copyOf(message);
            updateSaveButton();
        }
    }

    @Override
    protected void commit() {
        save();
        // The reference uses the prefix of the current mode, see getKeyReference.
        if (message != null && callback != null) {
            callback.onKeySelected(getKeyReference());
        }
        close();
    }

    @Override
    public void close() {
        // module, messagesPack, key and the font icon fields are not reset here; each open method
        // sets the ones it uses.
        actionComponents.clear();
        valueAreas.clear();
        messages = null;
        otherMessages = null;
        previousPack = null;
        screen = null;
        message = null;
        callback = null;
        readOnly = false;
        mainMsgMode = false;
        switchButton.setVisible(false);
        super.close();
    }

    private String getKeyReference() {
        String prefix = mainMsgMode ? "mainMsg://" : "msg://";
        return prefix + message.getKey();
    }

    /**
     * Locales with an ancestor value are marked "modified" when the value differs and "inherited"
     * when it equals the ancestor; locales without one get neither style. The save button state is
     * then refreshed.
     */
    protected void updateStyles() {
        if (message != null) {
            for (String locale : valueAreas.keySet()) {
                String value = message.getValues().get(locale);
                String ancestorValue = message.getAncestorValues().get(locale);

                Field localeTab = valueAreas.get(locale);
                localeTab.removeStyleName("modified");
                localeTab.removeStyleName("inherited");
                if (ancestorValue != null) {
                    if (!Objects.equals(value, ancestorValue)) {
                        localeTab.addStyleName("modified");
                    } else {
                        localeTab.addStyleName("inherited");
                    }
                }
            }
            updateSaveButton();
        }
    }

    @Override
    public void focus() {
        if (!valueAreas.isEmpty()) {
            // valueAreas is a HashMap, so the area focused is the first in hash order, not the
            // first locale row.
            String locale = valueAreas.keySet().iterator().next();
            TextArea textField = valueAreas.get(locale);
            if (textField != null) {
                textField.focus();
            } else {
                super.focus();
            }
        } else {
            super.focus();
        }
    }

    /**
     * The first switch picks the module's default pack when entering main mode, and the screen's
     * pack (or the current pack) when leaving it. Later switches swap back to previousPack and
     * otherMessages without reloading.
     */
    private void switchMode() {
        mainMsgMode = !this.mainMsgMode;

        String pack = messagesPack;
        TreeMap<String, LocalizedMessage> currentItems = messages;

        messagesPack =
                previousPack != null ? previousPack :
                        mainMsgMode ? messagesService.getDefaultMessagesPack(module) :
                                screen != null ? screen.getMessagesPack() : messagesPack;

        previousPack = pack;

        messages =
                otherMessages != null ? otherMessages :
                        !mainMsgMode && screen != null ? messagesService.loadMessages(screen) :
                                messagesService.loadMessages(module, messagesPack);

        // After this, otherMessages holds the pack just left, so the next switch restores it as it
        // was.
        otherMessages = currentItems;

        if (message != null) {
            String key = message.getKey();
            LocalizedMessage m = messages.get(key);
            if (m == null) {
                m = new LocalizedMessage(key);
                m.setIsNew(true);

                // The new entry copies the values of the stored entry in the pack just left, not
                // the unsaved working copy.
                if (otherMessages != null) {
                    m.getValues().putAll(otherMessages.get(key).getValues());
                } else {
                    m.getValues().put("default", DefaultMessages.getDefaultMessage(key));
                }

                messages.put(key, m);
            }

            message = LocalizedMessage.copyOf(m);
            updateSaveButton();
        }

        // The layout is redrawn so the caption, path rows and text areas reflect the new pack.
        rebuildLayout();
    }
}
