/*
 * Builds and runs a dialog that edits one localized message, showing a text area for each
 * configured locale. An editMessage overload loads a message map or single message through
 * LocMessageLoader, resolves the bare key, and then calls initComponents to rebuild the grid. Text
 * edits go into the working message object. apply writes it back through the loader and refreshes
 * the reference entry in the messages map, and commit also reports the prefixed key to a
 * CommitListener before closing. When a listener is present, a combo box with Add, Edit and Delete
 * lets the user pick or rename keys, and switchMsgPack swaps between the screen pack and the main
 * pack while keeping both maps.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.psi.PsiDirectory;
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

public class LocMessageEditor extends AbstractEditor {

    public interface CommitListener {
        void afterCommit(String keyWithPrefix);

    }

    public static class CommitToField implements CommitListener {

        private Field field;

        public CommitToField(Field field) {
            this.field = field;
        }

        @Override
        public void afterCommit(String keyWithPrefix) {
            field.setValue(keyWithPrefix);
        }

    }

    /**
     * When this is non-null, initComponents shows the key combo box with Add, Edit and Delete
     * instead of a read-only key label.
     */
    private CommitListener commitListener;

    /**
     * Set while the key combo box pushes values into the text areas, so their change listeners do
     * not write those values back into message.
     */
    boolean updating;

    ComboBox keySelect;

    private Button applyBtn;

    private Button switchMsgPackBtn;

    private boolean isMainMsg = false;

    private boolean isNewIconMsg = false;

    private String iconValue;

    /**
     * When true, text-area edits are not copied into message as they are typed; apply copies all
     * area values in one pass instead.
     */
    boolean buffered = false;

    private Module module;
    private String messagePack;
    /**
     * Holds the pack that switchMsgPack moved away from, so the next switch can return to it
     * without looking it up again.
     */
    private String storedMessagePack;

    private String key;

    @Nullable
    private Screen screen;
    /**
     * The working message that the text areas edit; doEditMessage, the combo listener and
     * switchMsgPack set it from LocMessage.copy of the entry in messages.
     */
    LocMessage message;

    /**
     * Messages of the current pack keyed by bare key; the entry under message's key is the
     * reference that refreshApplyBtn compares against.
     */
    TreeMap<String, LocMessage> messages;

    /**
     * Message map of the pack that switchMsgPack moved away from, reused when switching back.
     */
    private TreeMap<String, LocMessage> storedMessages;

    private LocMessageLoader loader;

    /**
     * Locale key to display text, in the order given by the parser; its keys also index
     * valueFields and the values inside LocMessage.
     */
    private Map<String, String> availableLocales = new LinkedHashMap<>();

    /**
     * One text area per locale key, filled by initComponents and read by apply, updateStyles and
     * focus.
     */
    Map<String, TextArea> valueFields = new HashMap<>();

    /**
     * Key-editing buttons that enableComponents turns off while an inline key editor replaces the
     * combo box.
     */
    private List<Component> componentsToEnable = new ArrayList<>();

    private VerticalLayout layout;

    /**
     * When true, apply and Delete change the in-memory objects but skip saving through the loader,
     * and the message-loading overload keeps a message already set.
     */
    private boolean uncommittedMode = false;

    protected final CubaModuleManager cubaModuleManager;

    /**
     * The locale list comes from the cuba.availableLocales property of the global module, so each
     * edit shows one text area per locale listed there.
     */
    public LocMessageEditor(Project project) {
        super(project, MainResourceBundle.message("LocMessageEditor.title"));

        loader = LocMessageLoader.getInstance(project);

        cubaModuleManager = CubaModuleManager.getInstance(project);

        setResizable(false);
        setHeightUndefined();

        String availableLocalesStr = AppPropertiesFacade.getInstance(project)
                .getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        setAvailableLocales(availableLocalesStr);
    }

    /**
     * Replaces the whole locale map, so a later initComponents builds rows for the new set only.
     */
    public void setAvailableLocales(@Nullable String value) {
        availableLocales.clear();
        availableLocales.putAll(LocMessageLoader.parseAvailableLocales(value, true));
    }

    public boolean editMessage(Screen screen, String locMessageKey, CommitListener commitListener) {
        this.commitListener = commitListener;

        String mp = screen.getMessagesPack();

        if (!checkMessage(mp, locMessageKey, false))
            return false;

        this.screen = screen;
        this.module = screen.getModule();
        // processKey must run before the pack is chosen, because it decides isMainMsg from the key
        // prefix.
        processKey(locMessageKey, false);

        String mainMp = loader.getMainMessagePack(module);
        // The switch button is useful only when both a screen pack and a main pack exist.
        switchMsgPackBtn.setVisible(StringUtils.isNotBlank(mp) && mainMp != null);

        if (isMainMsg) {
            messagePack = mainMp;
            messages = loader.loadMessages(module, messagePack);
        } else {
            messagePack = mp;
            messages = loader.loadMessages(screen);
        }

        doEditMessage();
        return true;
    }

    private void processKey(final String fullKey, final boolean mainKey) {
        isNewIconMsg = false;
        if (fullKey.startsWith("msg://")) {
            this.key = fullKey.substring("msg://".length());
        } else if (fullKey.startsWith("mainMsg://")) {
            this.key = fullKey.substring("mainMsg://".length());
            this.isMainMsg = true;
        } else if (!this.processIconKey(fullKey)) {
            this.key = fullKey;
            this.isMainMsg = mainKey;
        }

        // applyBtn is created in createWindowButtons, so the window buttons must exist before any
        // key is processed.
        applyBtn.setVisible(true);
    }

    /**
     * Maps icon references to "icon." keys and keeps the original string as the default value.
     * "font-icon:SAVE" gives "icon.save", and a path such as "icons/document-open.png" matches the
     * pattern with group 2 "document-open", giving "icon.document-open".
     */
    private boolean processIconKey(String fullKey) {
        final String KEY_PREFIX = "icon.";
        if (fullKey.startsWith("font-icon:")) {
            final String suffix = fullKey.substring("font-icon:".length()).toLowerCase();
            key = KEY_PREFIX + suffix;
            isNewIconMsg = true;
            iconValue = fullKey;
        } else {
            // Needs at least one "word/" folder, then a name of dash-joined words, a dot and three
            // word characters; find lets the match start anywhere in the string.
            Pattern p = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}");
            Matcher m = p.matcher(fullKey);
            if (m.find()) {
                String icon = m.group(2);
                key = KEY_PREFIX + icon;
                isNewIconMsg = true;
                this.iconValue = fullKey;
            }
        }
        return this.isNewIconMsg;
    }

    /**
     * With an empty key no message is prepared and only the components are rebuilt, so message
     * keeps its current value.
     */
    private void doEditMessage() {
        if (!Strings.isNullOrEmpty(key)) {
            if (isMainMsg) {
                // need to fill values into message from all ancestors
                LocMessage parentMsg = loader.loadMainMessageDeep(module, key, false);
                if (parentMsg != null) {
                    messages.put(key, parentMsg);
                }
            }

            LocMessage msg = messages.get(key);
            // A key not yet in the pack gets a new entry marked new, whose default-locale value is
            // the icon string or a natural-language form of the key, and that entry becomes the
            // reference.
            if (msg == null) {
                msg = new LocMessage(key);
                msg.setIsNew(true);
                msg.getValues().put("default", getDefaultMessage());
                messages.put(key, msg);
            }
            // Editing works on the copy, so the entry in messages stays the value that
            // refreshApplyBtn and updateStyles compare against.
            this.message = LocMessage.copy(msg);

            refreshApplyBtn();
        }
        initComponents();
    }

    /**
     * For icon keys the default text is the full icon reference, for example "font-icon:SAVE";
     * other keys use StudioUtils.makeNaturalMessage.
     */
    private String getDefaultMessage() {
        if (isNewIconMsg) {
            return iconValue;
        } else {
            return StudioUtils.makeNaturalMessage(key);
        }
    }

    public LocMessage getMessage() {
        return message;
    }

    public void setUncommittedMode(boolean uncommittedMode) {
        this.uncommittedMode = uncommittedMode;
    }

    /**
     * Wraps a single default value into a LocMessage and passes it to the overload that fills
     * values of new messages.
     */
    public boolean editMessage(Module module, String messagePack, String key, String defaultValue) {
        LocMessage defaultMsg = LocMessage.createDefaultMsg(key, defaultValue);
        return editMessage(module, messagePack, key, defaultMsg);
    }

    /**
     * Shows a given message without loading anything, so no messages map or listener is set here
     * and the path rows depend on the module and messagePack fields left from earlier.
     */
    public boolean editMessage(LocMessage locMessage) {
        this.key = locMessage.getKey();
        this.message = locMessage;
        initComponents();
        return true;
    }

    public boolean editMessage(Module module, String messagePack, String locMessageKey, @Nullable LocMessage defaultMessage) {
        if (!checkMessage(messagePack, locMessageKey, true))
            return false;

        this.module = module;
        this.messagePack = messagePack;
        key = locMessageKey.startsWith("mainMsg://") ? locMessageKey.substring("mainMsg://".length())
                : locMessageKey.substring("msg://".length());

        // If UncommittedMode is true and this.message was set before, then do nothing
        if (!uncommittedMode || this.message == null) {
            this.message = loader.loadMessage(module, messagePack, key);
        }

        // If message isn't exist yet - new message is created, then we have to fill message values by default message values
        if (defaultMessage != null && this.message.getValues().get("default") == null) {
            for (Map.Entry<String, String> defaultMessageEntry : defaultMessage.getValues().entrySet()) {
                this.message.getValues().put(defaultMessageEntry.getKey(), defaultMessageEntry.getValue());
            }
        }
        initComponents();
        return true;
    }

    private boolean checkMessage(String messagePack, String locMessageKey, boolean checkKeyPrefix) {
        if (Strings.isNullOrEmpty(messagePack) && !StringUtils.startsWith(locMessageKey, "mainMsg://")) {
            CubaNotificationsManager.showLogOnlyNotification("Empty message pack name");
            return false;
        } else {
            if (checkKeyPrefix) {
                if (Strings.isNullOrEmpty(locMessageKey)) {
                    CubaNotificationsManager.showLogOnlyNotification("Empty message key");
                    return false;
                }

                if (!locMessageKey.startsWith("msg://") && !locMessageKey.startsWith("mainMsg://")) {
                    CubaNotificationsManager.showLogOnlyNotification("Message key should begin with the 'msg://' prefix");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Explicit-pack entry point: a bare key takes the isMainMsg flag, but a prefixed key overrides
     * it, and the messages of the given pack are loaded whichever way it resolves.
     */
    public boolean editMessage(Module module, String messagePack, String locMessageKey, boolean isMainMsg,
                               boolean enableSwitchMsgPack, CommitListener commitListener) {
        this.commitListener = commitListener;

        if (Strings.isNullOrEmpty(messagePack)) {
            CubaNotificationsManager.showLogOnlyNotification("Empty message pack name");
            return false;
        }

        this.module = module;
        this.messagePack = messagePack;

        messages = loader.loadMessages(module, messagePack);

        processKey(locMessageKey, isMainMsg);

        switchMsgPackBtn.setVisible(enableSwitchMsgPack);

        doEditMessage();
        return true;
    }

    /**
     * Rebuilds the whole grid each time it is called. It relies on switchMsgPackBtn and layout
     * from initContentLayout, and it adds fresh text areas into valueFields under the same locale
     * keys.
     */
    private void initComponents() {
        String switchMsgKey = isMainMsg ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchMsgPackBtn.setCaption(MainResourceBundle.message(switchMsgKey));

        GridLayout grid = new GridLayout();
        grid.setWidth("100%");
        grid.setColumns(2);
        grid.setColumnExpandRatio(0, 1);
        grid.setColumnExpandRatio(1, 100);
        // Three rows for path, pack and key plus one per locale; two locales give five rows, and
        // without a module and pack the first two stay empty.
        grid.setRows(3 + availableLocales.size());
        grid.setSpacing(true);
        grid.setMargin(new MarginInfo(false, false, true, false));

        layout.removeAllComponents();
        layout.addComponent(grid);

        int row = 0;

        if (module != null && messagePack != null) {
            Label label = new Label(MainResourceBundle.message("LocMessageEditor.path"));
            label.setWidth("-1px");
            grid.addComponent(label, 0, row);
            grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
            PsiDirectory messagePackDir = getMessagePackDir();
            // Shows the pack directory relative to the project base directory, with '/'
            // separators.
            grid.addComponent(new Label(VfsUtilCore.getRelativePath(messagePackDir.getVirtualFile(), project.getBaseDir(), '/')), 1, row);

            row++;
            label = new Label(MainResourceBundle.message("LocMessageEditor.messagePack"));
            label.setWidth("-1px");
            grid.addComponent(label, 0, row);
            grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
            grid.addComponent(new Label(messagePack), 1, row);

            row++;
        }

        Label label = new Label(MainResourceBundle.message("LocMessageEditor.key"));
        label.setWidth("-1px");
        grid.addComponent(label, 0, row);
        grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
        // Without a commit listener the key cannot be changed, so it is shown as plain text.
        if (commitListener == null) {
            grid.addComponent(new Label(key), 1, row);
        } else {
            Component component = initKeySelect();
            grid.addComponent(component, 1, row);
        }

        int i = 0;
        for (Map.Entry<String, String> locale : availableLocales.entrySet()) {
            row++;

            final String k = locale.getKey();

            String text;
            // The "default" locale maps to messages.properties. Any other key, such as "ru", maps
            // to messages_ru.properties, shown under the locale's display text.
            if (k.equals("default")) {
                text = locale.getValue() + " (default)<br/>messages.properties";
            } else {
                text = locale.getValue() + "<br/>messages_" + k + ".properties";
            }

            label = new Label(text);
            label.setContentMode(ContentMode.HTML);
            label.setWidth("-1px");
            grid.addComponent(label, 0, row);
            grid.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

            TextArea valueField = new TextArea();
            valueField.setWidth("100%");
            valueField.setRows(3);

            i++;

            // Without a message the areas are disabled, since their listener has nowhere to store
            // input.
            if (message == null) {
                valueField.setEnabled(false);
            } else {
                valueField.setValue(Strings.nullToEmpty(message.getValues().get(k)));
                if (message instanceof TemplateLocMessage) {
                    // Template messages show their prompt value for the locale as greyed hint text
                    // when the area is empty.
                    valueField.setInputPrompt(((TemplateLocMessage) message).getPromptValues().get(k));
                }
            }

            valueField.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    if (updating || message == null || buffered)
                        return;

                    // An emptied area stores null rather than "", and the styles and Apply state
                    // are refreshed after each stored edit.
                    message.getValues().put(k, Strings.emptyToNull((String) event.getProperty().getValue()));
                    updateStyles();
                }
            });

            grid.addComponent(valueField, 1, row);

            valueFields.put(k, valueField);
        }

        updateStyles();
    }

    /**
     * PSI and virtual-file lookups run inside a read action.
     */
    private PsiDirectory getMessagePackDir() {
        return ReadAction.compute(() -> {
            Module messageModule = module;
            Module guiModule = cubaModuleManager.getModuleMain(CubaModule.GUI);
            // if screen message is defined in gui module messages.properties, but overridden by web/desktop module,
            // open defined message pack - gui module messages.properties
            if (module != null && !CubaModule.GUI.isSame(module) &&
                    guiModule != null && screen != null && !isMainMsg) {
                PsiDirectory messagePackDir = LocMessageLoader.getMessagePackDir(project, guiModule, screen.getMessagesPack());
                if (messagePackDir != null && messagePackDir.findFile("messages.properties") != null) {
                    messageModule = guiModule;
                }
            }
            return LocMessageLoader.getMessagePackDir(project, messageModule, messagePack);
        });
    }


    /**
     * Builds the key combo box filled from messages, selecting the entry matching the current
     * message's key, followed by Add, Edit and Delete link buttons.
     */
    private Component initKeySelect() {
        HorizontalLayout keyLayout = new HorizontalLayout();
        keyLayout.setSpacing(true);

        keySelect = new ComboBox();
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(false);
        keySelect.setWidth("250px");
        for (LocMessage msg : messages.values()) {
            keySelect.addItem(msg);
        }
        keySelect.setValue(getReferenceMessage());

        keySelect.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // Selecting a key replaces the working message with a copy of that entry and
                // reloads every text area from it.
                message = LocMessage.copy((LocMessage) event.getProperty().getValue());

                refreshApplyBtn();

                for (Map.Entry<String, TextArea> entry : valueFields.entrySet()) {
                    String value = message == null ? null :
                            message.getValues().get(entry.getKey());

                    TextArea field = entry.getValue();

                    // The flag is reset in finally so a failure in setValue cannot leave the value
                    // listeners silenced.
                    updating = true;
                    try {
                        field.setValue(value == null ? "" : value);

                        field.setEnabled(message != null);
                    } finally {
                        updating = false;
                    }
                }
            }
        });
        keyLayout.addComponent(keySelect);
        keyLayout.setExpandRatio(keySelect, 1);

        Button addBtn = new StudioButton("Add");
        componentsToEnable.add(addBtn);
        addBtn.setStyleName("link");
        addBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Swaps the combo box for an inline text editor and disables the other controls
                // until the editor closes.
                final InlineEditor editor = new InlineEditor("");
                editor.setWidth("250px");
                keyLayout.replaceComponent(keySelect, editor);
                enableComponents(false);

                editor.setCloseListener(new InlineEditor.CloseListener() {
                    @Override
                    public void onClose(boolean commit, String newValue) {
                        // A new key is added as a new message with a natural default value; an
                        // existing key is just selected. Cancel or empty input restores the combo
                        // box without changes.
                        if (commit && !Strings.isNullOrEmpty(newValue)) {
                            LocMessage msg = messages.get(newValue);
                            if (msg == null) {
                                msg = new LocMessage(newValue);
                                msg.setIsNew(true);
                                msg.getValues().put("default", StudioUtils.makeNaturalMessage(newValue));
                                messages.put(newValue, msg);
                                refreshKeySelect();
                            }
                            keySelect.setValue(msg);
                        }
                        keyLayout.replaceComponent(editor, keySelect);
                        enableComponents(true);
                        keySelect.focus();
                    }
                });
            }
        });
        keyLayout.addComponent(addBtn);

        final Button editBtn = new StudioButton("Edit");
        componentsToEnable.add(editBtn);
        editBtn.setStyleName("link");
        editBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                final LocMessage oldMsg = (LocMessage) keySelect.getValue();
                if (oldMsg == null)
                    return;

                final InlineEditor editor = new InlineEditor(oldMsg.getKey());
                editor.setWidth("250px");
                keyLayout.replaceComponent(keySelect, editor);
                enableComponents(false);

                editor.setCloseListener(new InlineEditor.CloseListener() {
                    @Override
                    public void onClose(boolean commit, String newValue) {
                        // Renaming to a key that already exists only selects that message.
                        // Otherwise the old values are copied under the new key, the old entry
                        // leaves the map, and its values are set to null for each locale.
                        if (commit && !Strings.isNullOrEmpty(newValue)) {
                            LocMessage msg = messages.get(newValue);
                            if (msg == null) {
                                msg = new LocMessage(newValue);
                                msg.setIsNew(true);
                                for (Map.Entry<String, String> entry : oldMsg.getValues().entrySet()) {
                                    msg.getValues().put(entry.getKey(), entry.getValue());
                                }
                                messages.put(newValue, msg);
                                messages.remove(oldMsg.getKey());
                                removeMessage(oldMsg);

                                refreshKeySelect();
                            }
                            keySelect.setValue(msg);
                        }
                        keyLayout.replaceComponent(editor, keySelect);
                        enableComponents(true);
                        keySelect.focus();
                    }
                });
            }
        });
        keyLayout.addComponent(editBtn);

        final Button deleteBtn = new StudioButton("Delete");
        componentsToEnable.add(deleteBtn);
        deleteBtn.setStyleName("link");
        deleteBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                LocMessage selected = (LocMessage) keySelect.getValue();
                if (selected == null)
                    return;

                // The removed message has all locale values nulled and, unless in uncommitted
                // mode, is saved in that state; afterwards the first remaining key, or null if
                // none remain, is selected.
                messages.remove(selected.getKey());
                removeMessage(selected);
                if (!uncommittedMode) {
                    save(selected);
                }
                refreshKeySelect();
                keySelect.setValue(messages.isEmpty() ? null : messages.firstEntry().getValue());
            }
        });
        keyLayout.addComponent(deleteBtn);

        return keyLayout;
    }

    /**
     * Also disables the dialog's OK button, so the dialog cannot be committed while an inline key
     * editor is open.
     */
    final void enableComponents(boolean enable) {
        for (Component component : componentsToEnable) {
            component.setEnabled(enable);
        }
        for (TextArea field : valueFields.values()) {
            field.setEnabled(enable);
        }
        getOkButton().setEnabled(enable);
    }

    /**
     * Rebuilds the combo items from the map after keys are added, renamed or removed; the
     * selection is set by the caller.
     */
    final void refreshKeySelect() {
        keySelect.removeAllItems();
        for (LocMessage msg : messages.values()) {
            keySelect.addItem(msg);
        }
    }

    /**
     * Creates the hidden switch button and the inner layout before the base class lays out the
     * window; initComponents later clears and refills only the inner layout.
     */
    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        switchMsgPackBtn = new StudioButton();
        switchMsgPackBtn.setStyleName("link");
        switchMsgPackBtn.setWidth(220, Sizeable.Unit.PIXELS);
        switchMsgPackBtn.setVisible(false);
        // The intersection cast makes the lambda Serializable, matching the serializable Vaadin
        // component it is attached to.
        switchMsgPackBtn.addClickListener((Button.ClickListener & Serializable) event -> switchMsgPack());
        contentLayout.addComponent(switchMsgPackBtn);
        contentLayout.setComponentAlignment(switchMsgPackBtn, Alignment.TOP_RIGHT);

        layout = new VerticalLayout();
        contentLayout.setHeightUndefined();
        contentLayout.addComponent(layout);
        contentLayout.setSpacing(false);
        contentLayout.setMargin(new MarginInfo(false, true, true, true));

        buttonsLayout.setMargin(new MarginInfo(true, false, false, false));

        super.initContentLayout(contentLayout, buttonsLayout);
    }

    /**
     * Inserts Apply at index 1 of the base class's button row. It starts hidden and disabled, and
     * processKey makes it visible.
     */
    @Override
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout buttonsLayout = super.createWindowButtons();

        applyBtn = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.APPLY));
        applyBtn.setWidth("75px");
        applyBtn.setEnabled(false);
        applyBtn.setVisible(false);
        applyBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            if (message != null && !StringUtils.isBlank(message.getKey())) {
                apply();
            } else {
                CubaNotificationsManager.showNotification(MainResourceBundle.message("LocMessageEditor.messageIsNull"));
            }
        });
        buttonsLayout.addComponent(applyBtn, 1);

        return buttonsLayout;
    }

    /**
     * When the current key has no entry in messages, the Apply button keeps its current enabled
     * state.
     */
    final void refreshApplyBtn() {
        LocMessage ancestorMessage = getReferenceMessage();
        if (ancestorMessage != null) {
            applyBtn.setEnabled(message.hasChanges(ancestorMessage));
        }
    }

    /**
     * Returns the entry in messages stored under the working message's key, or null when there is
     * no message, the map is empty or null, or the key is absent.
     */
    private LocMessage getReferenceMessage() {
        LocMessage mainMsg = null;
        if (message != null && MapUtils.isNotEmpty(messages) && messages.containsKey(message.getKey())) {
            mainMsg = messages.get(message.getKey());
        }
        return mainMsg;
    }

    /**
     * Marks a message as removed by giving every configured locale a null value.
     */
    final void removeMessage(LocMessage msg) {
        msg.getValues().clear();
        for (String lang : availableLocales.keySet()) {
            msg.getValues().put(lang, null);
        }
    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public boolean isBuffered() {
        boolean res = false;
        if (buffered) {
            res = true;
        }
        return res;
    }

    /**
     * Screen messages are saved through the screen unless main-pack mode is on, in which case the
     * module and pack are used.
     */
    private void save(LocMessage entry) {
        if (screen != null && !isMainMsg) {
            loader.saveMessage(screen, entry);
        } else {
            loader.saveMessage(module, messagePack, entry);
        }
    }

    /**
     * In buffered mode, every area's text, including empty strings, is copied into the message
     * before saving. In uncommitted mode the method returns here, leaving the result only in the
     * message object.
     */
    private void apply() {
        if (buffered) {
            for (Map.Entry<String, TextArea> entry : valueFields.entrySet()) {
                message.getValues().put(entry.getKey(), entry.getValue().getValue());
            }
        }

        if (uncommittedMode)
            return;

        save(message);

        // After saving, the saved object becomes the reference entry and editing continues on a
        // new copy of it.
        if (messages != null) {
            messages.put(message.getKey(), message);
            message = LocMessage.copy(message);
            refreshApplyBtn();
        }
    }

    @Override
    protected void commit() {
        // Apply and close run only for a message with a non-blank key; otherwise a notification is
        // shown and the dialog stays open.
        if (message != null && !StringUtils.isBlank(message.getKey())) {
            apply();
            if (message != null && commitListener != null) {
                commitListener.afterCommit(getKeyWithPrefix());
            }
            close();
        } else {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("LocMessageEditor.messageIsNull"));
        }
    }

    /**
     * Clears the state of one editing session. module, messagePack, key, buffered and the locale
     * map are not reset here.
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
        return prefix + LocMessageEditor.this.message.getKey();
    }

    /**
     * Marks each area against the ancestor value for its locale. With no ancestor value neither
     * style is set, an equal value is "inherited", and a different one, such as "Store" against
     * "Save", is "modified".
     */
    protected void updateStyles() {
        if (message != null) {
            for (String lang : valueFields.keySet()) {

                String value = message.getValues().get(lang);
                String parentValue = message.getAncestorValues().get(lang);

                Field field = valueFields.get(lang);

                field.removeStyleName("modified");
                field.removeStyleName("inherited");

                if (parentValue != null) {
                    if (!Objects.equals(value, parentValue))
                        field.addStyleName("modified");
                    else
                        field.addStyleName("inherited");
                }
            }
            refreshApplyBtn();
        }
    }

    /**
     * Takes the first entry from the HashMap iterator, which need not be the first locale shown.
     * It focuses that area only when it has no input prompt, and otherwise leaves focus to the
     * base dialog.
     */
    @Override
    public void focus() {
        if (valueFields.isEmpty()) {
            super.focus();
        } else {
            String firstLang = valueFields.keySet().iterator().next();
            TextArea area = valueFields.get(firstLang);

            if (area != null && StringUtils.isBlank(area.getInputPrompt())) {
                area.focus();
            } else {
                super.focus();
            }
        }
    }

    /**
     * Toggles between the screen pack and the main pack, swapping the current pack and map with
     * the stored ones. The first switch loads the other pack, and switching back reuses the map
     * kept from before.
     */
    private void switchMsgPack() {
        isMainMsg = !isMainMsg;

        String tmpMsgPack = messagePack;
        TreeMap<String, LocMessage> tmpMessages = messages;

        // Without a stored pack, main mode uses the module's main pack and screen mode uses the
        // screen's pack, otherwise the current one.
        messagePack = storedMessagePack != null ? storedMessagePack
                : isMainMsg ? loader.getMainMessagePack(module)
                : screen != null ? screen.getMessagesPack() : messagePack;
        storedMessagePack = tmpMsgPack;

        // reuse the messages of the previously shown pack if they were loaded already
        if (storedMessages != null) {
            messages = storedMessages;
        } else if (!isMainMsg && screen != null) {
            messages = loader.loadMessages(screen);
        } else {
            messages = loader.loadMessages(module, messagePack);
        }
        storedMessages = tmpMessages;

        if (message != null) {
            String messageKey = message.getKey();
            LocMessage selectedMessage = messages.get(messageKey);

            // When the key is missing from the newly shown pack, it is created there as a new
            // message, seeded from the previously shown pack's values or, without that pack, from
            // a natural default value.
            if (selectedMessage == null) {
                // if a new message is created in the switched pack, then we have to
                // fill message values by values from the previously shown messages pack
                LocMessage defaultMessage = new LocMessage(messageKey);
                defaultMessage.setIsNew(true);
                if (storedMessages != null) {
                    defaultMessage.getValues().putAll(storedMessages.get(messageKey).getValues());
                } else {
                    defaultMessage.getValues().put("default", StudioUtils.makeNaturalMessage(messageKey));
                }
                messages.put(messageKey, defaultMessage);
                selectedMessage = defaultMessage;
            }
            message = LocMessage.copy(selectedMessage);
            refreshApplyBtn();
        }
        initComponents();
    }
}
