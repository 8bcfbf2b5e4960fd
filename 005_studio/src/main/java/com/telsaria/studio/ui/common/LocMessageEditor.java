/*
 * Runs a Vaadin dialog that edits one localized message as one text area per configured locale,
 * loading and saving through LocMessageLoader. Each editMessage or editMainMessage entry point
 * sets the module, message pack and key, and often the map of existing messages. doEditMessage or
 * initComponents then rebuilds the grid from that state. The field message is a working copy, and
 * the matching entry in messages is the reference it is compared with, so the Apply button lights
 * up only when they differ. switchMsgPack swaps the active pack with a cached one. close resets
 * the per-session state so the dialog can be reused. The entry points use switchMsgPackBtn,
 * applyBtn and layout, which initContentLayout and createWindowButtons create, so those must have
 * run first.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.TemplateLocMessage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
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

public class LocMessageEditor extends AbstractEditor {

    /**
     * When non-null, initComponents shows a key combo box instead of a plain label, and commit
     * passes the prefixed key to this listener; close clears it.
     */
    private CommitListener commitListener;
    boolean updating;

    ComboBox keySelect;
    private Button applyBtn;
    private Button switchMsgPackBtn;
    /**
     * Selects the module's main pack over the screen or given pack; it drives save, the key prefix
     * given to the listener and the switch button caption.
     */
    private boolean isMainMsg = false;
    /**
     * Set by processIconKey; when true, a newly created message gets iconValue, the raw icon
     * reference, as its default text.
     */
    private boolean isNewIconMsg = false;
    private String iconValue;
    /**
     * When true, apply copies every text area's value into message before saving.
     */
    boolean buffered = false;

    private Module module;
    private String messagePack;
    /**
     * Holds the pack that is not currently shown, so switchMsgPack can swap back to it.
     */
    private String storedMessagePack;

    private String key;
    @Nullable
    private Screen screen;
    /**
     * Working copy edited in the dialog, compared against the same-keyed entry in messages.
     */
    LocMessage message;
    /**
     * Existing messages of the active pack, keyed by message key. Keys stay sorted, so after a
     * delete firstEntry gives the alphabetically first key.
     */
    TreeMap<String, LocMessage> messages;
    /**
     * Cached map of the inactive pack, swapped with messages by switchMsgPack so toggling back
     * does not reload.
     */
    private TreeMap<String, LocMessage> storedMessages;
    private LocMessageLoader loader;

    public static class CommitToField implements CommitListener {
        private Field field;

        public CommitToField(Field field) {
            this.field = field;
        }

        @Override
        public void afterCommit(String key) {
            field.setValue(key);
        }
    }

    public interface CommitListener {
        void afterCommit(String key);
    }


    /**
     * Locale key to display name, in parse order; this order fixes the row order and the numbering
     * of debug ids.
     */
    private Map<String, String> availableLocales = new LinkedHashMap<>();
    /**
     * Locale key to its text area, filled by initComponents. It is a HashMap, so iteration order
     * need not follow availableLocales.
     */
    Map<String, TextArea> valueFields = new HashMap<>();
    /**
     * Add, Edit and Delete buttons of the key selector, toggled together by enableComponents.
     */
    private List<Component> componentsToEnable = new ArrayList<>();

    private VerticalLayout layout;

    private App app;
    private Console console;

    /**
     * When true, apply and delete do not save to disk, and editMessage(Module, ...) reuses an
     * existing message instead of reloading it; close resets it.
     */
    private boolean uncommittedMode = false;

    public LocMessageEditor(App app, LocMessageLoader loader, Messages msg, AppPropertiesFacade appPropertiesFacade, Console console) {
        super(app, msg.get("LocMessageEditor.title"));
        this.app = app;
        this.console = console;

        this.loader = loader;
        setResizable(false);
        setHeightUndefined();

        // Locale list comes from the global cuba.availableLocales property and is parsed once
        // here; setAvailableLocales can replace it later.
        setAvailableLocales(appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales"));

        // In read-only mode the OK button starts disabled, and enableComponents keeps it so.
        getOkButton().setEnabled(!app.isReadOnlyMode());
        DebugIdHelper.setDebugId(getOkButton(), "localizableSubmitBtn");
    }

    /**
     * Replaces the whole locale list; the next initComponents builds one row per entry.
     */
    public void setAvailableLocales(String value) {
        availableLocales.clear();
        availableLocales.putAll(LocMessageLoader.parseAvailableLocales(value, true));
    }

    public boolean editMainMessage(Module module, String key) {
        return editMessage(module, loader.getMainMessagePack(module), key, (String) null);
    }
  
    /**
     * Passes mainMsgByDefault true so an unprefixed key edits the main pack, and hides the pack
     * switch button.
     */
    public boolean editMainMessage(Module module, @Nonnull String key, CommitListener commitListener) {
        if (key.startsWith("msg://")) {
            console.println("'msg://' prefix not allowed for main message");
            return false;
        }

        return editMessage(module, loader.getMainMessagePack(module), key, true, false, commitListener);
    }

    public boolean editMessage(Screen screen, String key, CommitListener commitListener) {
        this.commitListener = commitListener;

        String screenMsgPack = screen.getMessagesPack();
        if (!checkMessage(screenMsgPack, key, false))
            return false;

        this.screen = screen;
        module = screen.getModule();
        processKey(key, false);

        String mainMessagePack = loader.getMainMessagePack(module);
        // Switching only makes sense when both packs exist: the screen has a pack and the module
        // has a main pack.
        switchMsgPackBtn.setVisible(StringUtils.isNotBlank(screenMsgPack) && mainMessagePack != null);
        if (isMainMsg) {
            messagePack = mainMessagePack;
            messages = loader.loadMessages(module, messagePack);
        } else {
            messagePack = screenMsgPack;
            messages = loader.loadMessages(screen);
        }

        doEditMessage();
        return true;
    }

    private void processKey(String key, boolean mainMsgByDefault) {
        // Reset first so a previous icon edit does not leak into this one.
        isNewIconMsg = false;
        if (key.startsWith("msg://")) {
            this.key = key.substring("msg://".length());
        } else {
            if (key.startsWith("mainMsg://")) {
                this.key = key.substring("mainMsg://".length());
                isMainMsg = true;
            } else {
                if (!processIconKey(key)) {
                    this.key = key;
                    isMainMsg = mainMsgByDefault;
                }
            }
        }
        // Apply starts hidden and is revealed only by the processKey entry points;
        // editMessage(Module, String, String, LocMessage) never shows it.
        applyBtn.setVisible(true);
    }

    /**
     * Turns an icon reference into an "icon." key. For "icons/create-btn.png", group 2 matches
     * "create-btn", giving "icon.create-btn". Font icon names are lowercased. Because find is
     * used, the pattern may match inside a longer string. Returns false when neither form applies.
     */
    private boolean processIconKey(String key) {
        String keyPrefix = "icon.";
        if (key.startsWith("font-icon:")) {
            this.key = keyPrefix + key.substring("font-icon:".length()).toLowerCase();
            isNewIconMsg = true;
            iconValue = key;
        } else {
            String regex = "(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}";
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(key);
            if (matcher.find()) {
                this.key = keyPrefix + matcher.group(2);
                isNewIconMsg = true;
                iconValue = key;
            }
        }
        return isNewIconMsg;
    }

    /**
     * With an empty key, no message is set up; message keeps its previous value, and the grid
     * disables all fields when it is null.
     */
    private void doEditMessage() {
        if (!Strings.isNullOrEmpty(key)) {
            if (isMainMsg) {
                // A main message found by the deep lookup replaces any entry for the key that was
                // loaded from the pack.
                LocMessage mainMsg = loader.loadMainMessageDeep(module, key, false);
                if (mainMsg != null) {
                    messages.put(key, mainMsg);
                }
            }

            LocMessage msg = messages.get(key);
            // A missing key becomes a new message flagged isNew, with a generated default text. It
            // is put into messages so getReferenceMessage finds it.
            if (msg == null) {
                msg = new LocMessage(key);
                msg.setIsNew(true);
                msg.getValues().put("default", getDefaultMessage());
                messages.put(key, msg);
            }
            // Editing a copy keeps the reference in messages untouched, which is what
            // refreshApplyBtn compares against.
            message = LocMessage.copy(msg);
            refreshApplyBtn();
        }
        initComponents();
    }

    /**
     * Icon keys default to the original icon reference. Other keys get a natural-language text
     * generated from the key.
     */
    private String getDefaultMessage() {
        if (isNewIconMsg)
            return iconValue;
        return StudioUtils.makeNaturalMessage(key);
    }

    public LocMessage getMessage() {
        return message;
    }

    public void setUncommittedMode(boolean uncommittedMode) {
        this.uncommittedMode = uncommittedMode;
    }

    public boolean editMessage(Module module, String messagePack, String key, String defaultValue) {
        return editMessage(module, messagePack, key, LocMessage.createDefaultMsg(key, defaultValue));
    }

    /**
     * Uses the given object directly, with no copy or loading. Module and messagePack keep their
     * earlier values, and these decide whether the path rows appear.
     */
    public boolean editMessage(LocMessage message) {
        key = message.getKey();
        this.message = message;
        initComponents();
        return true;
    }

    /**
     * Requires a prefixed key; checkMessage guarantees one of the two prefixes, so one substring
     * always applies. This overload does not set commitListener, messages or isMainMsg.
     */
    public boolean editMessage(Module module, String messagePack, String key, @Nullable LocMessage defaultLocMessage) {

        if (!checkMessage(messagePack, key, true))
            return false;

        this.module = module;
        this.messagePack = messagePack;
        this.key = key.startsWith("mainMsg://") ? key.substring("mainMsg://".length())
                : key.substring("msg://".length());

        // In uncommitted mode an existing working copy survives reopening, so values not yet saved
        // are kept.
        if (!uncommittedMode || message == null) {
            message = loader.loadMessage(module, messagePack, this.key);
        }

        // Defaults are merged only when the loaded message has no "default" value; each default
        // entry overwrites the same locale.
        if (defaultLocMessage != null && message.getValues().get("default") == null) {
            for (Map.Entry<String, String> entry : defaultLocMessage.getValues().entrySet()) {
                message.getValues().put(entry.getKey(), entry.getValue());
            }
        }

        initComponents();
        return true;
    }

    private boolean checkMessage(String messagePack, String key, boolean checkKey) {
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(key, "mainMsg://")) {
            console.println("Empty message pack name");
            return false;
        }
        if (checkKey) {
            if (Strings.isNullOrEmpty(key)) {
                console.println("Empty message key");
                return false;
            }
            if (!key.startsWith("msg://") && !key.startsWith("mainMsg://")) {
                console.println("Message key should begin with the 'msg://' prefix");
                return false;
            }
        }
        return true;
    }

    /**
     * Messages are loaded from the given pack before processKey decides isMainMsg. doEditMessage
     * then adds the deep main message on top when isMainMsg is set.
     */
    public boolean editMessage(Module module, String messagePack, String key, boolean mainMsgByDefault, boolean switchMsgPackAllowed, CommitListener commitListener) {
        this.commitListener = commitListener;

        if (Strings.isNullOrEmpty(messagePack)) {
            console.println("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;

        messages = loader.loadMessages(module, messagePack);
        processKey(key, mainMsgByDefault);

        switchMsgPackBtn.setVisible(switchMsgPackAllowed);
        doEditMessage();
        return true;
    }

    /**
     * Rebuilds the grid from scratch on every call. It sizes the grid for path, pack and key rows
     * plus one per locale; with two locales that is 5 rows. Without module or pack, the key goes
     * in row 0 and the trailing rows stay empty.
     */
    private void initComponents() {
        String btnKey = isMainMsg ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchMsgPackBtn.setCaption(msg.get(btnKey));

        GridLayout grid = new GridLayout();
        grid.setWidth("100%");
        grid.setColumns(2);
        grid.setColumnExpandRatio(0, 1);
        grid.setColumnExpandRatio(1, 100);
        grid.setRows(3 + availableLocales.size());
        grid.setSpacing(true);
        grid.setMargin(new MarginInfo(false, false, true, false));
        layout.removeAllComponents();
        layout.addComponent(grid);

        int row = 0;
        // Path and pack rows need both values; editMessage(LocMessage) may leave either null.
        if ((module != null) && (messagePack != null)) {
            Label pathCaptionLab = new Label(msg.get("LocMessageEditor.path"));
            pathCaptionLab.setWidth("-1px");
            grid.addComponent(pathCaptionLab, 0, row);
            grid.setComponentAlignment(pathCaptionLab, Alignment.MIDDLE_RIGHT);

            Path projectPath = Paths.get(module.getProject().getPath());
            Path messagePackDir = getMessagePackDir();
            // Shows the pack directory relative to the project root.
            Label pathLab = new Label(projectPath.relativize(messagePackDir).toString());
            grid.addComponent(pathLab, 1, row);
            row++;

            Label messagePackCaptionLab = new Label(msg.get("LocMessageEditor.messagePack"));
            messagePackCaptionLab.setWidth("-1px");
            grid.addComponent(messagePackCaptionLab, 0, row);
            grid.setComponentAlignment(messagePackCaptionLab, Alignment.MIDDLE_RIGHT);

            Label messagePackLab = new Label(messagePack);
            grid.addComponent(messagePackLab, 1, row);
            row++;
        }

        Label keyCaptionLab = new Label(msg.get("LocMessageEditor.key"));
        keyCaptionLab.setWidth("-1px");
        grid.addComponent(keyCaptionLab, 0, row);
        grid.setComponentAlignment(keyCaptionLab, Alignment.MIDDLE_RIGHT);

        if (commitListener == null) {
            Label keyLab = new Label(key);
            grid.addComponent(keyLab, 1, row);
        } else {
            grid.addComponent(initKeySelect(), 1, row);
        }

        int countDebugId = 0;
        for (Map.Entry<String, String> entry : availableLocales.entrySet()) {
            row++;

            final String entryKey = entry.getKey();

            final String caption;
            // The "default" locale maps to messages.properties and any other key to
            // messages_<key>.properties; for "ru" that is messages_ru.properties. The caption is
            // HTML so <br/> splits it into two lines.
            if (entryKey.equals("default")) {
                caption = entry.getValue() + " (default)<br/>messages.properties";
            } else {
                caption = entry.getValue() + "<br/>messages_" + entryKey + ".properties";
            }
            Label captionLab = new Label(caption);
            captionLab.setContentMode(ContentMode.HTML);
            captionLab.setWidth("-1px");
            grid.addComponent(captionLab, 0, row);
            grid.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);

            final TextArea field = new TextArea();
            DebugIdHelper.setDebugId(field, "localizableTextArea_" + countDebugId);
            countDebugId++;
            field.setWidth("100%");
            field.setRows(3);

            // Without a message there is nothing to edit, so the field is disabled.
            if (message == null) {
                field.setEnabled(false);
            } else {
                field.setValue(Strings.nullToEmpty(message.getValues().get(entryKey)));
                if (message instanceof TemplateLocMessage) {
                    // Template messages supply per-locale prompt texts; focus skips a text area
                    // that has a prompt.
                    field.setInputPrompt(((TemplateLocMessage) message).getPromptValues().get(entryKey));
                }
            }

            // Each listener is bound to its locale key, so edits reach the right value entry.
            field.addValueChangeListener(new AreaValueListener(this, entryKey));

            grid.addComponent(field, 1, row);

            // put replaces the area for the same locale, so rebuilding does not accumulate stale
            // fields.
            valueFields.put(entryKey, field);
        }
        // Runs after all fields exist, since it styles each entry in valueFields.
        updateStyles();
    }

    /**
     * For screen messages in a project with a GUI module, when the editing module is not that GUI
     * module, the directory shown is the GUI module's pack directory if its messages.properties
     * exists there. Otherwise it is the current module's pack directory.
     */
    private Path getMessagePackDir() {
        Module msgPackModule = module;
        if (msgPackModule != null && !(msgPackModule instanceof Module.Gui) && module.getProject().isGui()) {
            if (screen != null && !isMainMsg) {
                Module.Gui guiModule = module.getProject().getModule(Module.Gui.class);
                Path defaultMsgFromGuiModule =
                        Paths.get(LocMessageLoader.getMessagePackDir(guiModule, screen.getMessagesPack(), true).toString(),
                                "messages.properties");
                if (Files.exists(defaultMsgFromGuiModule))
                    msgPackModule = guiModule;
            }
        }
        return LocMessageLoader.getMessagePackDir(msgPackModule, messagePack, true);
    }

    /**
     * Combo items are LocMessage objects from messages. The initial selection is the reference
     * entry, not the working copy.
     */
    private Component initKeySelect() {
        final HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);

        keySelect = new ComboBox();
        DebugIdHelper.setDebugId(keySelect, "localizableKeySelect");
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(false);
        keySelect.setWidth("250px");
        for (LocMessage m : messages.values()) {
            keySelect.addItem(m);
        }

        keySelect.setValue(getReferenceMessage());
        keySelect.addValueChangeListener(new KeySelectListener(this));
        layout.addComponent(keySelect);
        layout.setExpandRatio(keySelect, 1f);

        Button addBtn = new StudioButton("Add");
        componentsToEnable.add(addBtn);

        addBtn.setStyleName("link");
        addBtn.addClickListener(new AddKeyListener(this, layout));
        layout.addComponent(addBtn);

        Button editBtn = new StudioButton("Edit");
        componentsToEnable.add(editBtn);
        editBtn.setStyleName("link");
        editBtn.addClickListener(new EditKeyListener(this, layout));
        layout.addComponent(editBtn);

        Button deleteBtn = new StudioButton("Delete");
        componentsToEnable.add(deleteBtn);
        deleteBtn.setStyleName("link");
        deleteBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Delete removes the key from the map and sets every locale value to null. Outside
                // uncommitted mode it saves the emptied message, then selects the first remaining
                // key, or nothing.
                LocMessage oldMessage = (LocMessage) keySelect.getValue();
                if (oldMessage == null)
                    return;

                messages.remove(oldMessage.getKey());
                removeMessage(oldMessage);
                if (!uncommittedMode) {
                    save(oldMessage);
                }
                refreshKeySelect();
                keySelect.setValue(messages.isEmpty() ? null : messages.firstEntry().getValue());
            }
        });
        layout.addComponent(deleteBtn);

        return layout;
    }

    /**
     * OK follows the enable flag but stays disabled in read-only mode.
     */
    void enableComponents(boolean enable) {
        for (Component component : componentsToEnable) {
            component.setEnabled(enable);
        }
        for (TextArea textArea : valueFields.values()) {
            textArea.setEnabled(enable);
        }
        getOkButton().setEnabled(enable && !app.isReadOnlyMode());
    }

    /**
     * Rebuilds the items in key order; the caller must set the selection again afterwards.
     */
    void refreshKeySelect() {
        keySelect.removeAllItems();
        for (LocMessage message : messages.values()) {
            keySelect.addItem(message);
        }
    }

    /**
     * Creates the hidden switch button and the inner layout that initComponents clears and fills
     * on each rebuild.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        switchMsgPackBtn = new StudioButton();
        switchMsgPackBtn.setStyleName("link");
        switchMsgPackBtn.setWidth(220, Sizeable.Unit.PIXELS);
        switchMsgPackBtn.setVisible(false);
        switchMsgPackBtn.addClickListener((Button.ClickListener & Serializable) event -> switchMsgPack());
        contentLayout.addComponent(switchMsgPackBtn);
        contentLayout.setComponentAlignment(switchMsgPackBtn, Alignment.TOP_RIGHT);

        layout = new VerticalLayout();
        contentLayout.setHeightUndefined();
        contentLayout.addComponent(layout);
        contentLayout.setSpacing(false);
        contentLayout.setMargin(new MarginInfo(false, true, true, true));
        bottomLayout.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(contentLayout, bottomLayout);
    }

    /**
     * Apply is inserted at index 1 among the window buttons. It stays hidden until processKey and
     * disabled until refreshApplyBtn finds changes.
     */
    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout layout = super.createWindowButtons();
        applyBtn = new StudioButton(msg.get(Messages.Common.APPLY));
        applyBtn.setWidth("75px");
        applyBtn.setEnabled(false);
        applyBtn.setVisible(false);
        applyBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            if (message == null || StringUtils.isBlank(message.getKey())) {
                app.showWrapNotification(msg.get("LocMessageEditor.messageIsNull"));
                return;
            }
            apply();
        });
        layout.addComponent(applyBtn, 1);
        return layout;
    }

    /**
     * Enables Apply only when the working copy differs from its reference. With no reference, the
     * button keeps its current state.
     */
    void refreshApplyBtn() {
        LocMessage referenceMessage = getReferenceMessage();
        if (referenceMessage != null)
            applyBtn.setEnabled(message.hasChanges(referenceMessage));
    }

    private LocMessage getReferenceMessage() {
        if (message != null && MapUtils.isNotEmpty(messages) && messages.containsKey(message.getKey())) {
            return messages.get(message.getKey());
        }
        return null;
    }

    /**
     * Blanks the message by clearing its values and then putting null for every known locale.
     */
    void removeMessage(LocMessage message) {
        message.getValues().clear();
        for (String loc : availableLocales.keySet()) {
            message.getValues().put(loc, null);
        }
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public boolean isBuffered() {
        return buffered;
    }

    /**
     * Screen messages that are not main go through the screen; everything else goes to the module
     * and pack.
     */
    private void save(LocMessage entry) {
        if (screen != null && !isMainMsg) {
            loader.saveMessage(screen, entry);
        } else {
            loader.saveMessage(module, messagePack, entry);
        }
    }

    /**
     * In uncommitted mode the values are only copied into message and nothing is saved. After a
     * save, the saved object becomes the reference in messages and a fresh copy becomes the
     * working message, so the next comparison starts from the saved state.
     */
    private void apply() {
        if (buffered) {
            for (Map.Entry<String, TextArea> entry : valueFields.entrySet()) {
                message.getValues().put(entry.getKey(), entry.getValue().getValue());
            }
        }

        if (uncommittedMode) {
            return;
        }

        save(message);
        if (messages != null) {
            LocMessage referenceMessage = message;
            messages.put(referenceMessage.getKey(), referenceMessage);
            message = LocMessage.copy(referenceMessage);
            refreshApplyBtn();
        }
    }

    @Override
    protected void commit() {
        if (message == null || StringUtils.isBlank(message.getKey())) {
            app.showWrapNotification(msg.get("LocMessageEditor.messageIsNull"));
            return;
        }

        apply();

        if (message != null && commitListener != null) {
            commitListener.afterCommit(getKeyWithPrefix());
        }

        close();
    }

    /**
     * Resets per-session state so the instance can be reopened. Module, messagePack, key, buffered
     * and the locale list are left as they are.
     */
    @Override
    public void close() {
        componentsToEnable.clear();
        valueFields.clear();

        messages = null;
        storedMessages = null;
        storedMessagePack = null;
        screen = null;
        message = null;

        commitListener = null;
        uncommittedMode = false;
        isMainMsg = false;

        switchMsgPackBtn.setVisible(false);

        super.close();
    }

    private String getKeyWithPrefix() {
        String prefix = isMainMsg ? "mainMsg://" : "msg://";
        return prefix + message.getKey();
    }

    /**
     * A field is marked "modified" when its value differs from the inherited ancestor value, and
     * "inherited" when it equals it. With no ancestor value it gets neither. For example, ancestor
     * "OK" with value "Ok" gives "modified".
     */
    protected void updateStyles() {
        if (message != null) {
            for (String key : valueFields.keySet()) {
                String value = message.getValues().get(key);
                String ancestorValue = message.getAncestorValues().get(key);

                Field field = valueFields.get(key);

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
            refreshApplyBtn();
        }
    }

    @Override
    public void focus() {
        // Takes the first key in HashMap order and focuses that area only when it has no input
        // prompt; otherwise default focus applies.
        if (!valueFields.isEmpty()) {
            String firstKey = valueFields.keySet().iterator().next();

            TextArea textArea = valueFields.get(firstKey);
            if (textArea != null && StringUtils.isBlank(textArea.getInputPrompt())) {
                textArea.focus();
                return;
            }
        }

        super.focus();
    }

    /**
     * Toggles between the main pack and the screen or given pack. The first click computes and
     * loads the other pack; later clicks swap with the cached pack and map. With screen pack P and
     * main pack M, the first click gives messagePack M with P stored, and the second restores P
     * with M stored.
     */
    private void switchMsgPack() {
        isMainMsg = !isMainMsg;
        String tmpMessagePack = messagePack;
        TreeMap<String, LocMessage> tmpMessages = messages;
        messagePack = (storedMessagePack != null) ? storedMessagePack : (isMainMsg) ? loader.getMainMessagePack(module)
                : (screen != null) ? screen.getMessagesPack() : messagePack;
        storedMessagePack = tmpMessagePack;
        messages = (storedMessages != null) ? storedMessages : (!isMainMsg && screen != null) ? loader.loadMessages(screen)
                : loader.loadMessages(module, messagePack);
        storedMessages = tmpMessages;

        if (message != null) {
            String key = message.getKey();

            // The working copy is replaced by a copy from the newly active map, so edits not yet
            // applied are not carried over. A key missing there is created from the other pack's
            // values, or from generated text when no map was cached.
            LocMessage msg = messages.get(key);
            if (msg == null) {
                msg = new LocMessage(key);
                msg.setIsNew(true);
                if (storedMessages != null) {
                    msg.getValues().putAll(storedMessages.get(key).getValues());
                } else {
                    msg.getValues().put("default", StudioUtils.makeNaturalMessage(key));
                }
                messages.put(key, msg);
            }
            message = LocMessage.copy(msg);
            refreshApplyBtn();
        }

        initComponents();
    }
}
