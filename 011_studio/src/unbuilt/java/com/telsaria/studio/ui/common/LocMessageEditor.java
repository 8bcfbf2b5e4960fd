/*
 * Edits one localized message key in a window, with one text area per configured locale. Each
 * public edit method first sets the module, pack and key and, in most cases, loads the pack into
 * messagesByKey. It then rebuilds the grid so the text areas show the working `message`. Saving
 * writes `message` through EnumService and stores the saved object back into messagesByKey. The
 * switch button swaps between the screen pack and the main pack, keeping the other side in
 * savedPack and mainMessagesByKey. The edit methods use switchButton and saveButton, so
 * initContentLayout and createWindowButtons must have run first, and close resets the per-edit
 * state.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigScope;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.LocalizedMessage;
import com.telsaria.studio.common.model.Message;
import com.telsaria.studio.common.model.Module;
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
     * When set, the key row shows a selector instead of a plain label, and commit passes the saved
     * prefixed key to this listener.
     */
    private MessageSaveListener messageSaveListener;
    boolean initialized;
    /**
     * Created anew by createKeySelector on each rebuild that has a listener; it stays null until
     * then, and refreshKeySelector depends on it.
     */
    ComboBox keySelect;
    private Button saveButton;
    private Button switchButton;

    /**
     * Chooses the main pack over the screen pack. It also picks the save target, the switch button
     * caption and the prefix that buildMessageKey returns.
     */
    private boolean mainMessageMode = false;
    /**
     * Set by applyIconKey; while true, a new message gets iconSource as its default caption
     * instead of a caption made from the key.
     */
    private boolean fontIcon = false;
    private String iconSource;
    /**
     * saveMessage copies text area contents into `message` only when this is true.
     */
    boolean valuesEdited = false;

    private Module module;
    private String messagePack;
    /**
     * Pack name of the mode not currently shown, kept by toggleMessageSource so that switching
     * back restores it.
     */
    private String savedPack;
    private String messageKey;
    /**
     * Screen whose pack is being edited. While it is set and main mode is off, saves go through
     * the screen overload of saveMessage and the path label may point at the data module
     * dependencies.
     */
    @Nullable
    private Screen messagesPackEntity;

    /**
     * Working message bound to the text areas. The map entry under the same key is compared with
     * it by canOverwrite to enable the save button.
     */
    LocalizedMessage message;
    TreeMap<String, LocalizedMessage> messagesByKey;
    /**
     * Messages of the mode not currently shown; toggleMessageSource swaps this map with
     * messagesByKey.
     */
    private TreeMap<String, LocalizedMessage> mainMessagesByKey;

    private EnumService messagesService;

    /**
     * Locale code to caption. The insertion order of the LinkedHashMap sets the order of the
     * locale rows and the numbering of text area ids.
     */
    private Map<String, String> captionsByLocale = new LinkedHashMap<>();
    /**
     * HashMap, so iterating it, as focus does, follows hash order and not the order of the rows.
     */
    Map<String, TextArea> textAreas = new HashMap<>();
    /**
     * Add, Edit and Delete buttons of the key selector, enabled and disabled together by
     * setEditable.
     */
    private List<Component> buttons = new ArrayList<>();
    private VerticalLayout contentContainer;
    private App app;
    private Notifier notifications;
    private boolean readOnly = false;

    public LocMessageEditor(App app, EnumService messagesService, Messages msg, AppProperties properties, Notifier notifications) {
        super(app, msg.getMessage("LocMessageEditor.title"));
        this.app = app;
        this.notifications = notifications;
        this.messagesService = messagesService;

        setResizable(false);
        setHeightUndefined();

        // The locale list comes from the application-scope property cuba.availableLocales and
        // fixes how many text areas each rebuild creates.
        String locales = properties.getProperty(ConfigScope.APP, "cuba.availableLocales");
        loadCaptions(locales);
        // In dev mode the OK button starts disabled, and setEditable keeps it disabled.
        getOkButton().setEnabled(!app.isDevMode());

        ComponentIds.assignId(getOkButton(), "localizableSubmitBtn");
    }

    /**
     * Replaces all captions; the change shows only after the next rebuildEditorLayout.
     */
    public void loadCaptions(String locales) {
        captionsByLocale.clear();
        captionsByLocale.putAll(EnumService.parseCaptions(locales, true));
    }

    public boolean editMessage(Module module, String messageKey) {
        return editMessageWithDefault(module, messagesService.getMainPack(module), messageKey, null);
    }

    public boolean editMessageWithListener(Module module, String messageKey, MessageSaveListener messageSaveListener) {
        if (messageKey.startsWith("msg://")) {
            notifications.showWarning("'msg://' prefix not allowed for main message");
            return false;
        } else {
            // Passing mainMsg true puts a plain key into main mode, and isPackReadOnly false keeps
            // the switch button hidden.
            return editMessageOptions(module, messagesService.getMainPack(module), messageKey, true, false, messageSaveListener);
        }
    }

    public boolean editPackMessage(Screen screen, String messageKey, MessageSaveListener messageSaveListener) {
        // The listener is stored before validation, so it remains set even when this call returns
        // false.
        this.messageSaveListener = messageSaveListener;

        String messagePack = screen.getMessagesPack();
        // With bundledKey false only the pack name is checked, so an unprefixed or empty key is
        // accepted here.
        if (!validateMessageKey(messagePack, messageKey, false)) {
            return false;
        } else {
            messagesPackEntity = screen;
            module = screen.getModule();
            applyMessageKey(messageKey, false);

            String mainMessagesPack = messagesService.getMainPack(module);
            // The switch is offered only when both sides exist: a non-blank screen pack and a main
            // pack for the module.
            switchButton.setVisible(StringUtils.isNotBlank(messagePack) && mainMessagesPack != null);
            if (mainMessageMode) {
                this.messagePack = mainMessagesPack;
                messagesByKey = messagesService.loadMessages(module, this.messagePack);
            } else {
                this.messagePack = messagePack;
                messagesByKey = messagesService.loadMessages(screen);
            }

            prepareEditedMessage();
            return true;
        }
    }

    private void applyMessageKey(String messageKey, boolean mainMsg) {
        fontIcon = false;
        if (messageKey.startsWith("msg://")) {
            this.messageKey = messageKey.substring("msg://".length());
        } else if (messageKey.startsWith("mainMsg://")) {
            this.messageKey = messageKey.substring("mainMsg://".length());
            mainMessageMode = true;
        } else if (applyIconKey(messageKey)) {
            // fontIcon mode
        } else {
            this.messageKey = messageKey;
            mainMessageMode = mainMsg;
        }

        saveButton.setVisible(true);
    }

    /**
     * "font-icon:ARROW" becomes "icon.arrow". "images/save-btn.png" becomes "icon.save-btn",
     * because group 2 is the file name without folders or extension. Any key containing a folder,
     * a name, a dot and three word characters counts as an image path here.
     */
    private boolean applyIconKey(String messageKey) {
        String iconKey = "icon.";
        if (messageKey.startsWith("font-icon:")) {
            this.messageKey = iconKey + messageKey.substring("font-icon:".length()).toLowerCase();
            fontIcon = true;
            // Keeps the full original key so that defaultCaption can use it as the default value
            // of a new icon message.
            iconSource = messageKey;
        } else {
            Pattern imagePattern = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}");
            Matcher matcher = imagePattern.matcher(messageKey);
            if (matcher.find()) {
                this.messageKey = iconKey + matcher.group(2);
                fontIcon = true;
                iconSource = messageKey;
            }
        }

        // When neither branch matches, fontIcon stays false from applyMessageKey's reset and the
        // caller treats the key as plain.
        return fontIcon;
    }

    /**
     * An empty key skips all loading and leaves `message` as it was, but the layout is still
     * rebuilt.
     */
    private void prepareEditedMessage() {
        if (!Strings.isNullOrEmpty(messageKey)) {
            // In main mode the main message, when one is found, replaces the pack entry under the
            // same key.
            if (mainMessageMode) {
                LocalizedMessage mainMessage = messagesService.loadMainMessage(module, messageKey, false);
                if (mainMessage != null) {
                    messagesByKey.put(messageKey, mainMessage);
                }
            }

            LocalizedMessage existingMessage = messagesByKey.get(messageKey);
            // A key missing from the pack gets a new message marked new, holding only a "default"
            // value, and is put into the map so the key selector lists it.
            if (existingMessage == null) {
                existingMessage = new LocalizedMessage(messageKey);
                existingMessage.setIsNew(true);

                String defaultCaption = defaultCaption();
                existingMessage.getValues().put("default", defaultCaption);
                messagesByKey.put(messageKey, existingMessage);
            }

            // Editing works on the copyOf result rather than the map entry, and
            // updateSaveButtonState then compares the two.
            message = LocalizedMessage.copyOf(existingMessage);
            updateSaveButtonState();
        }

        rebuildEditorLayout();
    }

    private String defaultCaption() {
        return fontIcon ? iconSource : CaptionFormatter.defaultCaption(messageKey);
    }

    public LocalizedMessage getMessage() {
        return message;
    }

    // In this mode edited values are kept in memory and never written to the message pack
    public void setReadOnlyMode(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Takes the message as given, without validation or loading; module and pack keep whatever the
     * previous edit left.
     */
    public boolean editExistingMessage(LocalizedMessage message) {
        messageKey = message.getKey();
        this.message = message;
        rebuildEditorLayout();
        return true;
    }

    public boolean editMessageWithDefault(Module module, String messagePack, String messageKey, String defaultValue) {
        // The default value is wrapped as a message whose values editMessageInPack uses as a
        // fallback.
        return editMessageInPack(module, messagePack, messageKey, LocalizedMessage.of(messageKey, defaultValue));
    }

    public boolean editMessageInPack(Module module, String messagePack, String messageKey, @Nullable LocalizedMessage message) {
        if (!validateMessageKey(messagePack, messageKey, true)) {
            return false;
        } else {
            this.module = module;
            this.messagePack = messagePack;
            this.messageKey = messageKey.startsWith("mainMsg://") ? messageKey.substring("mainMsg://".length())
                    : messageKey.substring("msg://".length());
            // In read-only mode an existing in-memory message is kept, so edits not written to the
            // pack survive a new call.
            if (!readOnly || this.message == null) {
                this.message = messagesService.loadMessage(module, messagePack, this.messageKey);
            }

            // Fallback values are copied only when the loaded message has no "default" value, and
            // they overwrite any other locales it had.
            if (message != null && this.message.getValues().get("default") == null) {
                for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
                    this.message.getValues().put(entry.getKey(), entry.getValue());
                }
            }

            rebuildEditorLayout();
            return true;
        }
    }

    private boolean validateMessageKey(String messagePack, String messageKey, boolean bundledKey) {
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(messageKey, "mainMsg://")) {
            notifications.showWarning("Empty message pack name");
            return false;
        } else {
            if (bundledKey) {
                if (Strings.isNullOrEmpty(messageKey)) {
                    notifications.showWarning("Empty message key");
                    return false;
                }

                if (!messageKey.startsWith("msg://") && !messageKey.startsWith("mainMsg://")) {
                    notifications.showWarning("Message key should begin with the 'msg://' prefix");
                    return false;
                }
            }

            return true;
        }
    }

    public boolean editMessageOptions(Module module,
                                      String messagePack,
                                      String messageKey,
                                      boolean mainMsg,
                                      boolean isPackReadOnly,
                                      MessageSaveListener messageSaveListener) {
        // As in editPackMessage, the listener is kept even when the pack check below fails.
        this.messageSaveListener = messageSaveListener;

        if (Strings.isNullOrEmpty(messagePack)) {
            notifications.showWarning("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;
        // The pack is loaded before applyMessageKey, so main-mode handling in prepareEditedMessage
        // can put the main message into this map.
        messagesByKey = messagesService.loadMessages(module, this.messagePack);

        applyMessageKey(messageKey, mainMsg);

        // isPackReadOnly only decides whether the switch button is offered.
        switchButton.setVisible(isPackReadOnly);
        prepareEditedMessage();
        return true;
    }

    private void rebuildEditorLayout() {
        // The caption names the mode the button switches to, so it depends on the current
        // mainMessageMode.
        String switchButtonCaption = mainMessageMode ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchButton.setCaption(msg.getMessage(switchButtonCaption));

        GridLayout layout = new GridLayout();
        layout.setWidth("100%");
        layout.setColumns(2);
        layout.setColumnExpandRatio(0, 1f);
        layout.setColumnExpandRatio(1, 100f);
        // One key row, two rows for path and pack, and one per locale. With three locales that is
        // 6 rows, even when the path rows are left out.
        int numOfRows = 1 + 2 + captionsByLocale.size();
        layout.setRows(numOfRows);
        layout.setSpacing(true);
        layout.setMargin(new MarginInfo(false, false, true, false));

        // The previous grid is dropped, and the puts below replace the textAreas entries locale by
        // locale.
        contentContainer.removeAllComponents();
        contentContainer.addComponent(layout);

        int row = 0;

        // Without a module and pack the path and pack rows are left out, and the key row takes row
        // 0.
        if (module != null && messagePack != null) {
            Label pathLabel = new Label(msg.getMessage("LocMessageEditor.path"));
            pathLabel.setWidth("-1px");
            layout.addComponent(pathLabel, 0, row);
            layout.setComponentAlignment(pathLabel, Alignment.MIDDLE_RIGHT);

            Path moduleLocation = Paths.get(module.getProject().getPath());
            Path messageFileLocation = resolveMessagePath();
            // Shown relative to the project path, so both paths must share that root.
            layout.addComponent(new Label(moduleLocation.relativize(messageFileLocation).toString()), 1, row);
            ++row;
            Label packLabel = new Label(msg.getMessage("LocMessageEditor.messagePack"));
            packLabel.setWidth("-1px");
            layout.addComponent(packLabel, 0, row);
            layout.setComponentAlignment(packLabel, Alignment.MIDDLE_RIGHT);
            layout.addComponent(new Label(messagePack), 1, row);
            ++row;
        }

        Label keyLabel = new Label(msg.getMessage("LocMessageEditor.key"));
        keyLabel.setWidth("-1px");
        layout.addComponent(keyLabel, 0, row);
        layout.setComponentAlignment(keyLabel, Alignment.MIDDLE_RIGHT);
        // A listener means the caller wants to pick or manage keys, so a selector with Add, Edit
        // and Delete replaces the plain label.
        if (messageSaveListener == null) {
            layout.addComponent(new Label(messageKey), 1, row);
        } else {
            layout.addComponent(createKeySelector(), 1, row);
        }

        // Ids follow caption order, starting at localizableTextArea_0.
        int keyTextAreaId = 0;
        for (Map.Entry<String, String> loc : captionsByLocale.entrySet()) {
            ++row;
            String locale = loc.getKey();
            String localeCaption;
            // The "default" locale maps to messages.properties and any other to
            // messages_<locale>.properties, for example "ru" to messages_ru.properties. HTML
            // content mode renders the <br/> between caption and file name.
            if (locale.equals("default")) {
                localeCaption = (String)loc.getValue() + " (default)<br/>messages.properties";
            } else {
                localeCaption = (String)loc.getValue() + "<br/>messages_" + locale + ".properties";
            }

            Label localeLabel = new Label(localeCaption);
            localeLabel.setContentMode(ContentMode.HTML);
            localeLabel.setWidth("-1px");
            layout.addComponent(localeLabel, 0, row);
            layout.setComponentAlignment(localeLabel, Alignment.MIDDLE_LEFT);

            TextArea textArea = new TextArea();
            ComponentIds.assignId(textArea, "localizableTextArea_" + keyTextAreaId++);
            textArea.setWidth("100%");
            textArea.setRows(3);
            // With no working message the areas stay empty and disabled.
            if (message == null) {
                textArea.setEnabled(false);
            } else {
                textArea.setValue(Strings.nullToEmpty(message.getValues().get(locale)));
                if (message instanceof Message) {
                    textArea.setInputPrompt(((Message)message).getPromptValues().get(locale));
                }
            }

            // The listener is added after setValue, so filling in the initial text does not count
            // as a change.
            textArea.addValueChangeListener(new LocaleAreaListener(this, locale));
            layout.addComponent(textArea, 1, row);
            textAreas.put(locale, textArea);
        }

        updateFieldStyles();
    }

    // Prefers the pack of the data module dependencies when it already holds a messages file
    private Path resolveMessagePath() {
        Module targetModule = module;
        if (module != null && !(module instanceof DataModuleDependencies)
                && messagesPackEntity != null && !mainMessageMode) {
            DataModuleDependencies dependencies = module.getProject().getBean(DataModuleDependencies.class);
            Path inheritedPath = EnumService.resolvePackPath(dependencies, messagesPackEntity.getMessagesPack(), true);
            if (Files.exists(Paths.get(inheritedPath.toString(), "messages.properties"))) {
                targetModule = dependencies;
            }
        }

        return EnumService.resolvePackPath(targetModule, messagePack, true);
    }

    private Component createKeySelector() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        keySelect = new ComboBox();
        ComponentIds.assignId(keySelect, "localizableKeySelect");
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(true);
        keySelect.setWidth("250px");

        // Lists every loaded message, so the combo shows keys in the TreeMap's key order.
        for (LocalizedMessage locMessage : messagesByKey.values()) {
            keySelect.addItem(locMessage);
        }

        LocalizedMessage existingMessage = findExistingMessage();
        // Preselects the entry matching the working message's key, or nothing when there is none.
        keySelect.setValue(existingMessage);
        keySelect.addValueChangeListener(new KeySelectListener(this));
        layout.addComponent(keySelect);
        layout.setExpandRatio(keySelect, 1f);

        Button button = new StudioButton("Add");
        // Each button is recorded in `buttons` so setEditable can switch all three at once.
        buttons.add(button);
        button.setStyleName("link");
        button.addClickListener(new AddKeyListener(this, layout));
        layout.addComponent(button);
        button = new StudioButton("Edit");
        buttons.add(button);
        button.setStyleName("link");
        button.addClickListener(new EditKeyListener(this, layout));
        layout.addComponent(button);
        button = new StudioButton("Delete");
        buttons.add(button);
        button.setStyleName("link");
        button.addClickListener(new DeleteKeyListener(this));
        layout.addComponent(button);
        return layout;
    }

    /**
     * Turns the key buttons, the text areas and the OK button on or off together, while dev mode
     * still keeps OK off.
     */
    final void setEditable(boolean editable) {
        for (Component button : buttons) {
            button.setEnabled(editable);
        }

        for (TextArea textArea : textAreas.values()) {
            textArea.setEnabled(editable);
        }

        getOkButton().setEnabled(editable && !app.isDevMode());
    }

    /**
     * Reloads the combo items from messagesByKey after keys were added, changed or removed.
     */
    final void refreshKeySelector() {
        keySelect.removeAllItems();

        for (LocalizedMessage locMessage : messagesByKey.values()) {
            keySelect.addItem(locMessage);
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout rootLayout) {
        this.switchButton = new StudioButton();
        this.switchButton.setStyleName("link");
        this.switchButton.setWidth(220, Sizeable.Unit.PIXELS);
        this.switchButton.setVisible(false);
        this.switchButton.addClickListener(event -> toggleMessageSource());
        contentLayout.addComponent(this.switchButton);
        contentLayout.setComponentAlignment(this.switchButton, Alignment.TOP_RIGHT);
        this.contentContainer = new VerticalLayout();
        contentLayout.setHeightUndefined();
        contentLayout.addComponent(this.contentContainer);
        contentLayout.setSpacing(false);
        contentLayout.setMargin(new MarginInfo(false, true, true, true));
        rootLayout.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(contentLayout, rootLayout);
    }

    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout windowButtons = super.createWindowButtons();
        this.saveButton = new StudioButton(msg.getMessage(MessageKeys.SAVE));
        this.saveButton.setWidth("75px");
        this.saveButton.setEnabled(false);
        this.saveButton.setVisible(false);
        this.saveButton.addClickListener(event -> saveMessage());
        windowButtons.addComponent(this.saveButton, 1);
        return windowButtons;
    }

    /**
     * Acts only when the pack holds an entry for the working key; otherwise the button keeps its
     * current state. A found entry implies `message` is non-null.
     */
    final void updateSaveButtonState() {
        LocalizedMessage existMsg = this.findExistingMessage();
        if (existMsg != null) {
            saveButton.setEnabled(message.canOverwrite(existMsg));
        }
    }

    private LocalizedMessage findExistingMessage() {
        return message != null && MapUtils.isNotEmpty(messagesByKey)
                && messagesByKey.containsKey(message.getKey()) ? messagesByKey.get(message.getKey()) : null;
    }

    /**
     * Leaves every configured locale present with a null value instead of removing it.
     */
    void clearValues(LocalizedMessage pack) {
        pack.getValues().clear();
        for (String locale : captionsByLocale.keySet()) {
            pack.getValues().put(locale, null);
        }
    }

    public void setValuesEdited(boolean valuesEdited) {
        this.valuesEdited = valuesEdited;
    }

    public boolean getValuesEdited()
    {
       return valuesEdited;
    }

    /**
     * Does nothing without a working message. In read-only mode the text area values are still
     * copied in before returning, so the edit stays in memory.
     */
    private void saveMessage() {
        if (message == null) {
            return;
        }
        if (valuesEdited) {
            for (Map.Entry<String, TextArea> entry : textAreas.entrySet()) {
                this.message.getValues().put(entry.getKey(), entry.getValue().getValue());
            }
        }

        if (readOnly) {
            return;
        }

        // A screen's pack is saved through the screen while main mode is off; otherwise the module
        // and pack name pick the target.
        if (messagesPackEntity != null && !mainMessageMode) {
            messagesService.saveMessage(messagesPackEntity, message);
        } else {
            messagesService.saveMessage(module, messagePack, message);
        }

        if (messagesByKey != null) {
            // The saved object becomes the map entry and editing continues on a new copyOf it, so
            // the save button compares against what was just saved.
            LocalizedMessage pack = message;
            messagesByKey.put(pack.getKey(), pack);
            message = LocalizedMessage.copyOf(pack);
            updateSaveButtonState();
        }
    }

    @Override
    protected void commit() {
        saveMessage();
        if (message != null && messageSaveListener != null) {
            messageSaveListener.onSave(buildMessageKey());
        }

        close();
    }

    @Override
    public void close() {
        buttons.clear();
        textAreas.clear();
        messagesByKey = null;
        mainMessagesByKey = null;
        savedPack = null;
        messagesPackEntity = null;
        message = null;
        messageSaveListener = null;
        readOnly = false;
        mainMessageMode = false;
        switchButton.setVisible(false);
        super.close();
    }

    private String buildMessageKey() {
        String prefix = mainMessageMode ? "mainMsg://" : "msg://";
        return prefix + message.getKey();
    }

    /**
     * For each locale with an ancestor value, an area whose value differs is marked "modified" and
     * an equal one "inherited". Areas without an ancestor value get neither style. Both styles are
     * removed first so repeated calls do not leave stale ones.
     */
    protected void updateFieldStyles() {
        if (message != null) {
            for (String locale : textAreas.keySet()) {
                String currentMsg = message.getValues().get(locale);
                String parentMsg = message.getAncestorValues().get(locale);
                Field field = textAreas.get(locale);
                field.removeStyleName("modified");
                field.removeStyleName("inherited");
                if (parentMsg != null) {
                    if (!Objects.equals(currentMsg, parentMsg)) {
                        field.addStyleName("modified");
                    } else {
                        field.addStyleName("inherited");
                    }
                }
            }

            updateSaveButtonState();
        }
    }

    @Override
    public void focus() {
        if (!textAreas.isEmpty()) {
            // "First" follows HashMap order, so this is not always the top row.
            String locale = (String) textAreas.keySet().iterator().next();
            TextArea textArea = textAreas.get(locale);
            // An area with a non-blank input prompt gets no focus, and the window's default focus
            // is used instead.
            if (textArea != null && StringUtils.isBlank(textArea.getInputPrompt())) {
                textArea.focus();
                return;
            }
        }

        super.focus();
    }

    // Swaps the current pack and its messages with the ones kept from the other mode
    private void toggleMessageSource() {
        mainMessageMode = !mainMessageMode;
        String savedPackSnapshot = messagePack;
        TreeMap<String, LocalizedMessage> savedMessagesSnapshot = messagesByKey;
        // The first switch has no savedPack, so it takes the main pack or the screen's pack. After
        // that the two packs simply swap.
        messagePack = savedPack != null ? savedPack : (mainMessageMode ? messagesService.getMainPack(module)
                : messagesPackEntity != null ? messagesPackEntity.getMessagesPack() : messagePack);
        savedPack = savedPackSnapshot;

        // The same swap for the maps; the first switch loads the target side, from the screen when
        // leaving main mode with a screen set.
        messagesByKey = mainMessagesByKey != null ? mainMessagesByKey
                : !mainMessageMode && messagesPackEntity != null ? messagesService.loadMessages(messagesPackEntity)
                : messagesService.loadMessages(module, messagePack);
        mainMessagesByKey = savedMessagesSnapshot;

        if (message != null) {
            String key = message.getKey();
            LocalizedMessage existingMessage = messagesByKey.get(key);
            if (existingMessage == null) {
                existingMessage = new LocalizedMessage(key);
                existingMessage.setIsNew(true);

                // mainMessagesByKey now holds the map just left, so a key missing on the new side
                // starts with that side's values.
                if (mainMessagesByKey != null) {
                    existingMessage.getValues().putAll(mainMessagesByKey.get(key).getValues());
                } else {
                    existingMessage.getValues().put("default", CaptionFormatter.defaultCaption(key));
                }

                messagesByKey.put(key, existingMessage);
            }

            message = LocalizedMessage.copyOf(existingMessage);

            updateSaveButtonState();
        }

        rebuildEditorLayout();
    }
}
