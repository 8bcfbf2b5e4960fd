/*
 * Shows one localized message key in a window with a text area for each configured locale, and
 * saves the edited values to a module message pack or to a screen's messages through the
 * DataService. The public open methods set module, pack and key, load the message set into
 * messages, and then call buildForm, which rebuilds the details area from scratch. Edits go to
 * currentMessage, which is a copy of the stored entry, and the Apply button is enabled only while
 * that copy differs from the stored one. The open methods rely on switchButton, applyButton and
 * detailsLayout, which are created in initContentLayout and createWindowButtons. close resets the
 * per-message state so the window can be opened again.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.GuiDependencyGroup;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PromptedMessage;
import com.telsaria.studio.common.model.Screen;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class LocMessageEditor extends AbstractEditorWindow {

    private MessageSelectListener messageCallback;
    boolean updating;
    /**
     * Created only by createKeySelector, which runs only when a callback is set, so refreshKeyList
     * needs that mode.
     */
    ComboBox keySelect;
    private Button applyButton;
    private Button switchButton;
    private boolean mainMode = false;
    /**
     * Set by parseIcon, and makes defaultText use the icon source instead of a caption built from
     * the key.
     */
    private boolean iconMode = false;
    private String iconSource;

    boolean readOnly = false;

    private Module module;
    private String messagePack;
    /**
     * Holds the pack from the other mode after the first toggleMessageMode, so switching back
     * needs no reload. alternateMessages plays the same role for the message set.
     */
    private String alternatePack;
    private String key;
    @Nullable
    private Screen screen;

    /**
     * Working copy shown in the form. The stored entry in messages changes only on save.
     */
    LocalizedMessage currentMessage;
    TreeMap<String, LocalizedMessage> messages; //primary message set
    private TreeMap<String, LocalizedMessage> alternateMessages; //alternate message set
    private DataService repository;
    /**
     * Maps locale code to display name in insertion order, so the text areas follow the configured
     * order. The "default" key stands for messages.properties.
     */
    private Map<String, String> localeNames = new LinkedHashMap<>();

    Map<String, TextArea> textAreas = new HashMap<>();
    private List<Component> keyButtons = new ArrayList<>();

    private VerticalLayout detailsLayout;

    private App app;
    private ConfigurationStore notifier;

    /**
     * When true, saveMessage writes nothing, and showMessageWithValues keeps a currentMessage that
     * is already loaded.
     */
    private boolean suppressSave = false;

    public LocMessageEditor(App app, DataService dataService, Messages msgs,
                            AppPropertiesFacade propertiesFacade, ConfigurationStore notifier) {
        super(app, msgs.getMessage("LocMessageEditor.title"));
        this.app = app;
        this.notifier = notifier;
        this.repository = dataService;
        setResizable(false);
        setHeightUndefined();
        // Locales come from the global "cuba.availableLocales" property. The OK button stays
        // disabled while the app is read-only.
        setAvailableLocales(propertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL,
                "cuba.availableLocales"));
        getOkButton().setEnabled(!app.isReadOnly());
        TestIds.setComponentId(getOkButton(), "localizableSubmitBtn");
    }

    public void setAvailableLocales(String availableLocales) {
        localeNames.clear();
        localeNames.putAll(DataService.parseLocales(availableLocales, true));
    }

    public boolean showMessage(Module module, String msgKey) {
        return showMessageWithText(module, repository.getMainMessagePack(module), msgKey, (String) null);
    }

    public boolean showMessageWithCallback(Module module, @Nonnull String msgKey, MessageSelectListener callback) {
        if (msgKey.startsWith("msg://")) {
            notifier.showError("'msg://' prefix not allowed for main message");
            return false;
        }
        return openMessage(module, repository.getMainMessagePack(module), msgKey, true, false, callback);
    }

    public boolean showScreenMessage(Screen screen, String msgKey, MessageSelectListener callback) {
        this.messageCallback = callback;
        String msgPack = screen.getMessagesPack();
        if (!validateKey(msgPack, msgKey, false)) return false;

        this.screen = screen;
        module = screen.getModule();

        setMessageKey(msgKey, false);

        String mainMsgPack = repository.getMainMessagePack(module);
        // Switching is offered only when the screen has its own pack and the module also has a
        // main pack.
        switchButton.setVisible(StringUtils.isNotBlank(msgPack) && mainMsgPack != null);

        if (mainMode) {
            messagePack = mainMsgPack;
            messages = repository.loadMessages(module, messagePack);
        } else {
            messagePack = msgPack;
            messages = repository.loadScreenMessages(screen);
        }
        loadCurrentMessage();
        return true;

    }

    private void setMessageKey(String msgKey, boolean mainMode) {
        // Reset first so an icon key from an earlier call does not leave iconMode on for a plain
        // key.
        iconMode = false;
        if (msgKey.startsWith("msg://")) {
            key = msgKey.substring("msg://".length());
        } else if (msgKey.startsWith("mainMsg://")) {
            key = msgKey.substring("mainMsg://".length());
            this.mainMode = true;
        } else if (!parseIcon(msgKey)) {
            key = msgKey;
            this.mainMode = mainMode;
        }
        applyButton.setVisible(true);
    }

    private boolean parseIcon(String value) {
        String iconPrefix = "icon.";
        // Example: "font-icon:SAVE" becomes key "icon.save", and the whole value is kept as
        // iconSource.
        if (value.startsWith("font-icon:")) {
            key = iconPrefix + value.substring("font-icon:".length()).toLowerCase();
            iconMode = true;
            iconSource = value;
        } else {
            // icon file path: the key is built from the file name without its extension
            Pattern pattern = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}");
            Matcher matcher = pattern.matcher(value);
            // find() is unanchored, and the pattern needs at least one directory and a
            // three-character extension. Example: "images/edit-item.png" captures "edit-item" and
            // gives "icon.edit-item", while a bare "edit.png" does not match.
            if (matcher.find()) {
                key = iconPrefix + matcher.group(2);
                iconMode = true;
                iconSource = value;
            }
        }
        return iconMode;
    }

    private void loadCurrentMessage() {
        if (!Strings.isNullOrEmpty(key)) {
            // In main mode the single main message is reloaded and overrides the entry from the
            // bulk load.
            if (mainMode) {
                LocalizedMessage mainMsg = repository.loadMainMessage(module, key, false);
                if (mainMsg != null) {
                    messages.put(key, mainMsg);
                }
            }
            LocalizedMessage message = messages.get(key);
            // An unknown key becomes a new entry flagged isNew, with default text, so the form
            // always has something to edit.
            if (message == null) {
                message = new LocalizedMessage(key);
                message.setIsNew(true);
                message.getValues().put("default", defaultText());
                messages.put(key, message);
            }
            // Copying keeps edits off the stored entry, which updateApplyButton compares against.
            this.currentMessage = LocalizedMessage.copy(message);
            updateApplyButton();
        }
        buildForm();
    }

    private String defaultText() {
        // Example: in icon mode the default text is the raw source such as "font-icon:SAVE";
        // otherwise it is a caption built from the key.
        if (iconMode) {
            return iconSource;
        } else {
            return ExceptionFormatter.toCaption(key);
        }
    }

    public LocalizedMessage getCurrentMessage() {
        return currentMessage;
    }

    public void setSuppressSave(boolean suppressSave) {
        this.suppressSave = suppressSave;
    }

    public boolean showMessageWithText(Module module, String messagePack, String msgKey, String text) {
        LocalizedMessage message = LocalizedMessage.create(msgKey, text);
        return showMessageWithValues(module, messagePack, msgKey, message);
    }

    /**
     * The given object becomes the working message directly, without a copy, and the form is
     * rebuilt.
     */
    public boolean selectMessage(LocalizedMessage message) {
        key = message.getKey();
        currentMessage = message;
        buildForm();
        return true;
    }

    public boolean showMessageWithValues(Module module, String messagePack, String msgKey,
                                         @Nullable LocalizedMessage message) {
        if (!(validateKey(messagePack, msgKey, true))) return false;

        this.module = module;
        this.messagePack = messagePack;
        this.key = msgKey.startsWith("mainMsg://") ? msgKey.substring("mainMsg://".length())
                : msgKey.substring("msg://".length());

        // With suppressSave on and a message already loaded, the existing working message is kept,
        // so earlier unsaved values survive.
        if (!suppressSave || currentMessage == null) {
            currentMessage = repository.loadMessage(module, messagePack, key);
        }

        // The supplied values are merged only when the loaded message has no default value. Their
        // entries overwrite the loaded ones locale by locale.
        if (message != null && currentMessage.getValues().get("default") == null) {
            for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                currentMessage.getValues().put(entry.getKey(), entry.getValue());
            }
        }

        buildForm();
        return true;
    }

    private boolean validateKey(String messagePack, String msgKey, boolean checkFullPrefix) {
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(msgKey, "mainMsg://")) {
            notifier.showError("Empty message pack name");
            return false;
        }

        if (checkFullPrefix) {
            if (Strings.isNullOrEmpty(msgKey)) {
                notifier.showError("Empty message key");
                return false;
            }

            if (!msgKey.startsWith("msg://") && !msgKey.startsWith("mainMsg://")) {
                notifier.showError("Message key should begin with the 'msg://' prefix");
                return false;
            }
        }
        return true;
    }

    public boolean openMessage(Module module, String messagePack, String msgKey, boolean mainMode, boolean showSwitchButton, MessageSelectListener callback) {
        this.messageCallback = callback;
        if (Strings.isNullOrEmpty(messagePack)) {
            notifier.showError("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;
        // The whole pack must be loaded before loadCurrentMessage, which looks the key up in
        // messages.
        messages = repository.loadMessages(module, messagePack);
        setMessageKey(msgKey, mainMode);
        switchButton.setVisible(showSwitchButton);
        loadCurrentMessage();

        return true;
    }

    private void buildForm() {
        String switchCaption = mainMode ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchButton.setCaption(msg.getMessage(switchCaption));

        GridLayout layout = new GridLayout();
        layout.setWidth("100%");
        layout.setColumns(2);
        layout.setColumnExpandRatio(0, 1.0f);
        layout.setColumnExpandRatio(1, 100.0f);
        // Rows are path, pack and key plus one per locale. The path and pack rows are skipped when
        // module or pack is missing, which leaves unused rows.
        layout.setRows(3 + localeNames.size());
        layout.setSpacing(true);
        layout.setMargin(new MarginInfo(false, false, true, false));

        detailsLayout.removeAllComponents();
        detailsLayout.addComponent(layout);

        int row = 0;

        if (module != null && messagePack != null) {
            Label label = new Label(msg.getMessage("LocMessageEditor.path"));
            label.setWidth("-1px");
            layout.addComponent(label, 0, row);
            layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

            Path rootPath = Paths.get(module.getProject().getPath());
            Path filePath = resolvePath();

            Label pathLabel = new Label(rootPath.relativize(filePath).toString());
            layout.addComponent(pathLabel, 1, row++);

            label = new Label(msg.getMessage("LocMessageEditor.messagePack"));
            label.setWidth("-1px");
            layout.addComponent(label, 0, row);
            layout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

            layout.addComponent(new Label(messagePack), 1, row++);
        }

        Label caption = new Label(msg.getMessage("LocMessageEditor.key"));
        caption.setWidth("-1px");
        layout.addComponent(caption, 0, row);
        layout.setComponentAlignment(caption, Alignment.MIDDLE_RIGHT);

        // Without a callback the key is fixed and shown as a label. With one, a selector lets the
        // user pick, add, edit or delete keys.
        if (messageCallback == null) {
            layout.addComponent(new Label(key), 1, row);
        } else {
            Component keyLayout = createKeySelector();
            layout.addComponent(keyLayout, 1, row);
        }

        int fieldCounter = 0;
        for (Map.Entry<String, String> entry : localeNames.entrySet()) {
            row++;
            String locale = entry.getKey();
            String locName;
            // Example: locale "ru" is labelled with messages_ru.properties, and "default" with
            // messages.properties. The label uses HTML so the line break renders.
            if (locale.equals("default")) {
                locName = entry.getValue() + " (default)<br/>messages.properties";
            } else {
                locName = entry.getValue() + "<br/>messages_" + locale + ".properties";
            }
            Label localeLabel = new Label(locName);
            localeLabel.setContentMode(ContentMode.HTML);
            localeLabel.setWidth("-1px");
            layout.addComponent(localeLabel, 0, row);
            layout.setComponentAlignment(localeLabel, Alignment.MIDDLE_LEFT);

            TextArea field = new TextArea();
            TestIds.setComponentId(field, "localizableTextArea_" + fieldCounter++);
            field.setWidth("100%");
            field.setRows(3);
            // With no working message the areas are shown disabled and empty.
            if (currentMessage == null) {
                field.setEnabled(false);
            } else {
                field.setValue(Strings.nullToEmpty(currentMessage.getValues().get(locale)));
                if (currentMessage instanceof PromptedMessage)
                    field.setInputPrompt(((PromptedMessage) currentMessage).getPromptValues().get(locale));
            }
            field.addValueChangeListener(new TextAreaValueListener(this, locale));

            layout.addComponent(field, 1, row);

            // Entries are replaced by locale on every rebuild, so the map holds only the current
            // form's areas.
            textAreas.put(locale, field);
        }
        updateFieldStyles();
    }

    private Path resolvePath() {
        Module path = module;
        // For a GUI-project module showing screen messages outside main mode, the path shown is
        // under the GUI dependency group when that group has a messages.properties in the screen
        // pack's directory.
        if (module != null && !(module instanceof GuiDependencyGroup) &&
                module.getProject().isGui() && screen != null && !mainMode) {
            GuiDependencyGroup dependencyGroup = (GuiDependencyGroup) module.getProject().findModule(GuiDependencyGroup.class);
            Path dependencyPath = DataService.getMessagePackPath(dependencyGroup, screen.getMessagesPack(), true);
            if (Files.exists(Paths.get(dependencyPath.toString(), "messages.properties"))) {
                path = dependencyGroup;
            }
        }
        return DataService.getMessagePackPath(path, messagePack, true);
    }

    private Component createKeySelector() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        keySelect = new ComboBox();
        TestIds.setComponentId(keySelect, "localizableKeySelect");
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(false);
        keySelect.setWidth("250px");
        // Items are LocalizedMessage objects. The selection is the stored entry whose key matches
        // the working message, or null when there is none.
        for (LocalizedMessage msg : messages.values()) {
            keySelect.addItem(msg);
        }
        keySelect.setValue(findCurrentMessage());
        keySelect.addValueChangeListener(new KeySelectListener(this));
        layout.addComponent(keySelect);
        layout.setExpandRatio(keySelect, 1.0f);

        Button addKeyButton = new StudioButton("Add");
        // The key buttons are collected so setEditingEnabled can switch them together with the
        // text areas.
        keyButtons.add(addKeyButton);
        addKeyButton.setStyleName("link");
        addKeyButton.addClickListener(new AddKeyClickListener(this, layout));
        layout.addComponent(addKeyButton);

        Button editKeyButton = new StudioButton("Edit");
        keyButtons.add(editKeyButton);
        editKeyButton.setStyleName("link");
        editKeyButton.addClickListener(new EditKeyClickListener(this, layout));
        layout.addComponent(editKeyButton);

        Button deleteKeyButton = new StudioButton("Delete");
        keyButtons.add(deleteKeyButton);
        deleteKeyButton.setStyleName("link");
        deleteKeyButton.addClickListener(new DeleteKeyClickListener(this));
        layout.addComponent(deleteKeyButton);

        return layout;
    }

    final void setEditingEnabled(boolean enabled) {
        for (Component keyButton : keyButtons) {
            keyButton.setEnabled(enabled);
        }

        for (TextArea textArea : textAreas.values()) {
            textArea.setEnabled(enabled);
        }

        // OK is never enabled while the app is read-only, whatever the argument.
        getOkButton().setEnabled(enabled && !app.isReadOnly());
    }

    final void refreshKeyList() {
        keySelect.removeAllItems();
        for (LocalizedMessage msg : messages.values()) {
            keySelect.addItem(msg);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout content, HorizontalLayout buttonsPanel) {
        switchButton = new StudioButton();
        switchButton.setStyleName("link");
        switchButton.setWidth(220.0f, Sizeable.Unit.PIXELS);
        // Hidden until an open method decides whether switching applies. close hides it again.
        switchButton.setVisible(false);
        // The intersection cast makes the lambda Serializable, because Vaadin listeners are
        // serialized with the session.
        switchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> toggleMessageMode());
        content.addComponent(switchButton);
        content.setComponentAlignment(switchButton, Alignment.TOP_RIGHT);

        detailsLayout = new VerticalLayout();
        content.setHeightUndefined();
        content.addComponent(detailsLayout);

        content.setSpacing(false);
        content.setMargin(new MarginInfo(false, true, true, true));
        buttonsPanel.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(content, buttonsPanel);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout buttonsLayout = super.createWindowButtons();
        applyButton = new StudioButton(msg.getMessage(Messages.Common.APPLY));
        applyButton.setWidth("75px");
        applyButton.setEnabled(false);
        // Hidden until setMessageKey runs, and disabled until updateApplyButton finds a
        // difference. Apply saves without closing and without calling the callback.
        applyButton.setVisible(false);
        applyButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (currentMessage == null || StringUtils.isBlank(currentMessage.getKey())) {
                app.showWarning(msg.getMessage("LocMessageEditor.messageIsNull"));
            } else {
                saveMessage();
            }
        });
        // Index 1 places Apply after the first of the inherited buttons.
        buttonsLayout.addComponent(applyButton, 1);
        return buttonsLayout;
    }

    final void updateApplyButton() {
        LocalizedMessage current = findCurrentMessage();
        // When the key is not in messages, for example on the showMessageWithValues path, the
        // button keeps its current state.
        if (current != null) {
            applyButton.setEnabled(currentMessage.differsFrom(current));
        }
    }

    private LocalizedMessage findCurrentMessage() {
        return (currentMessage != null && MapUtils.isNotEmpty(messages)
                && messages.containsKey(currentMessage.getKey()))
                ? messages.get(currentMessage.getKey()) : null;
    }

    /**
     * Leaves one null entry per configured locale, so every locale is present in the message's
     * values.
     */
    void resetValues(LocalizedMessage msg) {
        msg.getValues().clear();
        for (String locale : localeNames.keySet()) {
            msg.getValues().put(locale, null);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private void saveMessage() {

        if (readOnly) {
            for (Map.Entry<String, TextArea> entry : textAreas.entrySet()) {
                currentMessage.getValues().put(entry.getKey(), (String) entry.getValue().getValue());
            }
        }
        if (!suppressSave) {
            // Screen messages are saved only outside main mode. Otherwise the module pack is the
            // target.
            if (screen == null || mainMode) {
                repository.saveMessage(module, messagePack, currentMessage);
            } else {
                repository.saveScreenMessage(screen, currentMessage);
            }
            if (messages != null) {
                LocalizedMessage updatedMessage = currentMessage;
                // The saved object becomes the stored entry and a fresh copy becomes the working
                // one, so Apply turns disabled because the two no longer differ.
                messages.put(updatedMessage.getKey(), updatedMessage);
                currentMessage = LocalizedMessage.copy(updatedMessage);
                updateApplyButton();
            }
        }
    }

    @Override
    protected void commit() {
        if (currentMessage == null || StringUtils.isBlank(currentMessage.getKey())) {
            app.showWarning(msg.getMessage("LocMessageEditor.messageIsNull"));
        } else {
            saveMessage();
            if (currentMessage != null && messageCallback != null) {
                // The callback receives the key with its mode prefix, built by buildMessageKey.
                messageCallback.messageSelected(buildMessageKey());
            }
            close();
        }
    }

    @Override
    public void close() {
        // Module, messagePack, key and readOnly are not reset here. The next open method sets the
        // first three.
        keyButtons.clear();
        textAreas.clear();
        messages = null;
        alternateMessages = null;
        alternatePack = null;
        screen = null;
        currentMessage = null;
        messageCallback = null;
        suppressSave = false;
        mainMode = false;
        switchButton.setVisible(false);
        super.close();
    }

    private String buildMessageKey() {
        String mainMessagePack = (mainMode) ? "mainMsg://" : "msg://";
        return mainMessagePack + currentMessage.getKey();
    }

    protected void updateFieldStyles() {
        if (currentMessage != null) {
            for (String localeKey : textAreas.keySet()) {
                String value = currentMessage.getValues().get(localeKey);
                String defaultValue = currentMessage.getAncestorValues().get(localeKey);

                Field field = textAreas.get(localeKey);
                field.removeStyleName("modified");
                field.removeStyleName("inherited");
                // Styling follows the ancestor value. It is marked modified when the value differs
                // from it, inherited when equal, and gets no style when there is no ancestor
                // value. Example: ancestor "Name" and value "Title" gives modified.
                if (defaultValue != null) {
                    if (!Objects.equals(value, defaultValue)) {
                        field.addStyleName("modified");
                    } else {
                        field.addStyleName("inherited");
                    }
                }
            }
            updateApplyButton();
        }
    }

    @Override
    public void focus() {
        if (!textAreas.isEmpty()) {
            String firstKey = textAreas.keySet().iterator().next();
            TextArea firstArea = textAreas.get(firstKey);
            // An area that shows an input prompt is not focused, so the prompt stays visible. The
            // window's default focus is used instead.
            if (firstArea != null && StringUtils.isBlank(firstArea.getInputPrompt())) {
                firstArea.focus();
                return;
            }
        }
        super.focus();
    }

    private void toggleMessageMode() {
        mainMode = !mainMode;

        String tmpPack = messagePack;
        TreeMap<String, LocalizedMessage> tmpMsgs = messages;

        // On the first toggle the other pack is worked out: the main pack, the screen pack or the
        // current pack. Later toggles just swap with the pack saved in alternatePack.
        messagePack = alternatePack != null ? alternatePack : (mainMode ? repository.getMainMessagePack(module)
                : (screen != null ? screen.getMessagesPack() : messagePack));
        alternatePack = tmpPack;

        // Screen messages are loaded only when leaving main mode on a screen. Otherwise the module
        // pack is loaded.
        messages = alternateMessages != null ? alternateMessages : (!mainMode && screen != null ? repository
                .loadScreenMessages(screen) : repository.loadMessages(module, messagePack));
        alternateMessages = tmpMsgs;

        if (currentMessage != null) {
            String tmpKey = currentMessage.getKey();
            LocalizedMessage message = messages.get(tmpKey);
            // A key missing in the new set is created as new, copying the values of the same key
            // from the set just left, or using a caption built from the key.
            if (message == null) {
                message = new LocalizedMessage(tmpKey);
                message.setIsNew(true);
                if (alternateMessages != null) {
                    message.getValues().putAll(alternateMessages.get(tmpKey).getValues());
                } else {
                    message.getValues().put("default", ExceptionFormatter.toCaption(tmpKey));
                }
                messages.put(tmpKey, message);
            }

            currentMessage = LocalizedMessage.copy(message);
            updateApplyButton();
        }

        buildForm();
    }
}
