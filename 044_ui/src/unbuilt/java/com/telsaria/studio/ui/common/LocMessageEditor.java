/*
 * Provides a dialog for editing one localized message in every configured locale, loading entries
 * through LocMessageLoader and saving them back to a message pack. An editMessage overload
 * resolves the module, pack and bare key, loads the pack's entries into messages and puts a
 * working copy into message; initComponents then draws one text area per locale, and edits in
 * those areas are written into that copy. Apply saves the copy and makes it the new stored entry;
 * commit applies, reports the prefixed key to the CommitListener and closes, and close clears the
 * per-session state. With a listener set, a key selector can add, rename or delete entries, and
 * the switch button swaps between the screen's pack and the main pack, parking the inactive one in
 * the stored fields. The buttons and layout built in initContentLayout and createWindowButtons are
 * used by editMessage, so those must have run first.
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
import com.vaadin.data.Property.ValueChangeListener;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
    /**
     * Receives the prefixed key after a commit; when it is non-null, initComponents shows the
     * editable key selector instead of a plain key label.
     */
    private LocMessageEditor.CommitListener commitListener;
    /**
     * While true, the text-area listeners do not copy field text into the working message.
     */
    boolean updating;
    ComboBox keySelect;
    private Button applyBtn;
    private Button switchMsgPackBtn;
    private boolean isMainMsg = false;
    /**
     * Set when the key came from an icon reference, so a new entry's default value is the icon
     * reference itself rather than a readable text made from the key.
     */
    private boolean isNewIconMsg = false;
    private String iconValue;
    /**
     * When true, apply reads each text area's current value into the message before saving, in
     * addition to the per-change listener updates.
     */
    boolean buffered = false;
    private Module module;
    private String messagePack;
    /**
     * The pack and entry map of the inactive side after switchMsgPack, so switching back reuses
     * them instead of loading again.
     */
    private String storedMessagePack;
    private String key;
    @Nullable
    private Screen screen;
    /**
     * Working copy being edited; it is compared against the entry with the same key in messages to
     * decide whether Apply is enabled.
     */
    LocMessage message;
    /**
     * Entries of the current pack keyed by message key; a TreeMap, so the key selector lists them
     * in key order.
     */
    TreeMap<String, LocMessage> messages;
    private TreeMap<String, LocMessage> storedMessages;
    private LocMessageLoader loader;
    /**
     * Locale code to display name, in insertion order; this order sets the order of the locale
     * rows, and the "default" code is the base messages.properties.
     */
    private Map<String, String> availableLocales = new LinkedHashMap();
    /**
     * Text area for each locale code, filled by initComponents and read by apply, updateStyles and
     * focus.
     */
    Map<String, TextArea> valueFields = new HashMap();
    /**
     * Add, Edit and Delete buttons that enableComponents disables while a key dialog is open.
     */
    private List<Component> componentsToEnable = new ArrayList();
    private VerticalLayout layout;
    /**
     * In this mode apply does not save, and the module-based editMessage keeps an existing working
     * message instead of reloading it.
     */
    private boolean uncommittedMode = false;
    protected final CubaModuleManager cubaModuleManager;

    /**
     * Takes the loader and module manager for the project and reads the locale list from the
     * global "cuba.availableLocales" property.
     */
    public LocMessageEditor(Project project) {
        super(project, MainResourceBundle.message("LocMessageEditor.title"));

        this.loader = LocMessageLoader.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);

        this.setResizable(false);
        this.setHeightUndefined();
        this.setAvailableLocales(AppPropertiesFacade.getInstance(project).getProperty(CubaModule.GLOBAL, "cuba.availableLocales"));
    }

    /**
     * Replaces the locale list with the parsed result, so earlier locales never remain; a null
     * value is passed straight to the parser.
     */
    public void setAvailableLocales(@Nullable String availableLocales) {
        this.availableLocales.clear();
        this.availableLocales.putAll(LocMessageLoader.parseAvailableLocales(availableLocales, true));
    }

    public boolean editMessage(Screen screen, String messageKey, LocMessageEditor.CommitListener commitListener) {
        this.commitListener = commitListener;
        String screenMessagePack = screen.getMessagesPack();
        if (!checkMessage(screenMessagePack, messageKey, false)) {
            return false;
        } else {
            this.screen = screen;
            this.module = screen.getModule();
            // Must come before the pack is chosen, since it decides isMainMsg from the key prefix.
            this.processKey(messageKey, false);

            String mainMessagePack = this.loader.getMainMessagePack(this.module);
            this.switchMsgPackBtn.setVisible(StringUtils.isNotBlank(screenMessagePack) && mainMessagePack != null);

            if (this.isMainMsg) {
                this.messagePack = mainMessagePack;
                this.messages = this.loader.loadMessages(this.module, this.messagePack);
            } else {
                this.messagePack = screenMessagePack;
                this.messages = this.loader.loadMessages(screen);
            }

            this.doEditMessage();
            return true;
        }
    }

    private void processKey(String messageKey, boolean mainMsg) {
        this.isNewIconMsg = false;
        if (messageKey.startsWith("msg://")) {
            this.key = messageKey.substring("msg://".length());
        } else if (messageKey.startsWith("mainMsg://")) {
            this.key = messageKey.substring("mainMsg://".length());
            this.isMainMsg = true;
        } else if (!this.processIconKey(messageKey)) {
            this.key = messageKey;
            this.isMainMsg = mainMsg;
        }

        this.applyBtn.setVisible(true);
    }

    /**
     * Maps an icon reference to an "icon." key. For example "font-icon:SAVE" becomes "icon.save",
     * and "icons/create-button.png" matches the path pattern with group 2 equal to
     * "create-button", giving "icon.create-button". With no match neither the key nor the flag is
     * touched.
     */
    private boolean processIconKey(String messageKey) {
        String iconPrefix = "icon.";
        if (messageKey.startsWith("font-icon:")) {
            this.key = iconPrefix + messageKey.substring("font-icon:".length()).toLowerCase();
            this.isNewIconMsg = true;
            this.iconValue = messageKey;
        } else {
            // Requires at least one "word/" directory segment and a three-character extension;
            // find accepts a match anywhere inside the string.
            Matcher matcher = Pattern.compile("(\\w+\\/)+((\\w+-)*(\\w+))\\.\\w{3}").matcher(messageKey);
            if (matcher.find()) {
                this.key = iconPrefix + matcher.group(2);
                this.isNewIconMsg = true;
                this.iconValue = messageKey;
            }
        }

        return this.isNewIconMsg;
    }

    /**
     * For a main-pack key, the deep main-pack lookup replaces any entry already in messages. A key
     * with no entry gets a new entry holding only a default value, so the editor always has
     * something to show. The working message is a copy, so edits don't change the stored entry
     * until apply. An empty key skips all of this and only redraws.
     */
    private void doEditMessage() {
        LocMessage message;
        if (!Strings.isNullOrEmpty(this.key)) {
            if (this.isMainMsg) {
                message = this.loader.loadMainMessageDeep(this.module, this.key, false);
                if (message != null) {
                    this.messages.put(this.key, message);
                }
            }

            message = (LocMessage)this.messages.get(this.key);
            if (message == null) {
                message = new LocMessage(this.key);
                message.setIsNew(true);
                message.getValues().put("default", this.getDefaultMessage());
                this.messages.put(this.key, message);
            }

            this.message = LocMessage.copy(message);
            this.refreshApplyBtn();
        }

        this.initComponents();
    }

    private String getDefaultMessage() {
        return this.isNewIconMsg ? this.iconValue : StudioUtils.makeNaturalMessage(this.key);
    }

    public LocMessage getMessage() {
        return this.message;
    }

    public void setUncommittedMode(boolean uncommittedMode) {
        this.uncommittedMode = uncommittedMode;
    }

    /**
     * Wraps the default value in a message built by LocMessage.createDefaultMsg and passes it to
     * the overload that merges it in.
     */
    public boolean editMessage(Module module, String messagePack, String key, String defaultValue) {
        return editMessage(module, messagePack, key, LocMessage.createDefaultMsg(key, defaultValue));
    }

    /**
     * Only redraws for the given message; module, pack and messages are left as they are, so the
     * path rows and key selector show whatever an earlier call left.
     */
    public boolean editMessage(LocMessage message) {
        key = message.getKey();
        this.message = message;
        initComponents();
        return true;
    }



    /**
     * Loads a single message rather than a whole pack, so messages is not set here and apply then
     * skips updating the map. The supplied message fills in values only when the loaded one has no
     * "default" value; a loaded message that has one is kept unchanged.
     */
    public boolean editMessage(Module module, String messagePack, String messageKey, @Nullable LocMessage message) {
        if (!checkMessage(messagePack, messageKey, true)) {
            return false;
        } else {
            this.module = module;
            this.messagePack = messagePack;

            // checkKey is true here, so the key is non-empty and prefixed before its prefix is cut
            // off.
            this.key = messageKey.startsWith("mainMsg://") ? messageKey.substring("mainMsg://".length())
                    : messageKey.substring("msg://".length());

            if (!this.uncommittedMode || this.message == null) {
                this.message = this.loader.loadMessage(module, messagePack, this.key);
            }

            // Each entry of the supplied message is copied over, overwriting loaded values with
            // the same locale code.
            if (message != null && this.message.getValues().get("default") == null) {
                for (Object o : message.getValues().entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    this.message.getValues().put((String) entry.getKey(), (String) entry.getValue());
                }
            }

            this.initComponents();

            return true;
        }
    }

    private boolean checkMessage(String messagePack, String messageKey, boolean checkKey) {
        if (!Strings.isNullOrEmpty(messagePack) || StringUtils.startsWith(messageKey, "mainMsg://")) {
            if (checkKey) {
                if (Strings.isNullOrEmpty(messageKey)) {
                    CubaNotificationsManager.showLogOnlyNotification("Empty message key");
                    return false;
                }

                if (!messageKey.startsWith("msg://") && !messageKey.startsWith("mainMsg://")) {
                    CubaNotificationsManager.showLogOnlyNotification("Message key should begin with the 'msg://' prefix");
                    return false;
                }
            }

            return true;
        } else {
            CubaNotificationsManager.showLogOnlyNotification("Empty message pack name");
            return false;
        }
    }

    /**
     * Unlike the screen overload, this always loads the given pack, even for a main-pack key;
     * doEditMessage then puts the deep main-pack entry for that key into this map.
     */
    public boolean editMessage(Module module, String messagePack, String messageKey, boolean isMainMsg, boolean showSwitchBtn, LocMessageEditor.CommitListener commitListener) {
        this.commitListener = commitListener;

        if (Strings.isNullOrEmpty(messagePack)) {
            CubaNotificationsManager.showLogOnlyNotification("Empty message pack name");
            return false;
        } else {
            this.module = module;
            this.messagePack = messagePack;
            this.messages = this.loader.loadMessages(module, messagePack);

            this.processKey(messageKey, isMainMsg);

            this.switchMsgPackBtn.setVisible(showSwitchBtn);

            this.doEditMessage();
            return true;
        }
    }

    /**
     * Rebuilds the whole grid on each call, dropping the old components from layout. Rows are the
     * optional path and pack rows, the key row, then one per locale, so 3 plus the locale count
     * always fits. Locale rows are placed at row + 1 because the key row does not advance row.
     */
    private void initComponents() {
        String captionKey = this.isMainMsg ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        this.switchMsgPackBtn.setCaption(MainResourceBundle.message(captionKey));

        GridLayout msgLayout = new GridLayout();
        msgLayout.setWidth("100%");
        msgLayout.setColumns(2);
        msgLayout.setColumnExpandRatio(0, 1.0F);
        msgLayout.setColumnExpandRatio(1, 100.0F);
        msgLayout.setRows(3 + this.availableLocales.size());
        msgLayout.setSpacing(true);
        msgLayout.setMargin(new MarginInfo(false, false, true, false));

        int row = 0;
        this.layout.removeAllComponents();
        this.layout.addComponent(msgLayout);

        Label keyTitle;
        // Path and pack rows appear only when both are known; editMessage(LocMessage) called
        // before any other overload has neither.
        if (this.module != null && this.messagePack != null) {
            keyTitle = new Label(MainResourceBundle.message("LocMessageEditor.path"));
            keyTitle.setWidth("-1px");
            msgLayout.addComponent(keyTitle, 0, row);
            msgLayout.setComponentAlignment(keyTitle, Alignment.MIDDLE_RIGHT);
            PsiDirectory packDirectory = this.getMessagePackDir();
            // Shows the pack directory relative to the project base directory, with '/' as the
            // separator.
            msgLayout.addComponent(new Label(VfsUtilCore.getRelativePath(packDirectory.getVirtualFile(), this.project.getBaseDir(), '/')), 1, row++);

            keyTitle = new Label(MainResourceBundle.message("LocMessageEditor.messagePack"));
            keyTitle.setWidth("-1px");
            msgLayout.addComponent(keyTitle, 0, row);
            msgLayout.setComponentAlignment(keyTitle, Alignment.MIDDLE_RIGHT);
            msgLayout.addComponent(new Label(this.messagePack), 1, row++);
        }

        keyTitle = new Label(MainResourceBundle.message("LocMessageEditor.key"));
        keyTitle.setWidth("-1px");
        msgLayout.addComponent(keyTitle, 0, row);
        msgLayout.setComponentAlignment(keyTitle, Alignment.MIDDLE_RIGHT);
        if (this.commitListener == null) {
            msgLayout.addComponent(new Label(this.key), 1, row);
        } else {
            msgLayout.addComponent(this.initKeySelect(), 1, row);
        }

        // The header increments row, so each locale moves down one line below the key row.
        for (Iterator iterator = this.availableLocales.entrySet().iterator(); iterator.hasNext(); ++row) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            String locale = entry.getKey();
            String captionValue;
            if (locale.equals("default")) {
                // HTML mode is set below so that the br tag splits the caption; for a locale "ru"
                // named "Russian" it reads "Russian" over "messages_ru.properties".
                captionValue = entry.getValue() + " (default)<br/>messages.properties";
            } else {
                captionValue = entry.getValue() + "<br/>messages_" + locale + ".properties";
            }

            Label localeName = new Label(captionValue);
            localeName.setContentMode(ContentMode.HTML);
            localeName.setWidth("-1px");
            msgLayout.addComponent(localeName, 0, row + 1);
            msgLayout.setComponentAlignment(localeName, Alignment.MIDDLE_LEFT);

            TextArea valueField = new TextArea();
            valueField.setWidth("100%");
            valueField.setRows(3);
            // Without a working message the field is disabled and stays empty.
            if (this.message == null) {
                valueField.setEnabled(false);
            } else {
                valueField.setValue(Strings.nullToEmpty(this.message.getValues().get(locale)));
                if(this.message instanceof TemplateLocMessage) {
                    // For template messages the template's value for that locale is shown as
                    // greyed prompt text.
                    valueField.setInputPrompt(((TemplateLocMessage)this.message).getPromptValues().get(locale));
                }
            }

            // Writes each edit straight into the working message and restyles the fields;
            // updateStyles also refreshes the Apply button.
            ValueChangeListener listener = event -> {
                if (this.message != null && !this.updating) {
                    this.message.getValues().put(locale, (String)event.getProperty().getValue());
                    this.updateStyles();
                }

            };
            valueField.addValueChangeListener(listener);
            msgLayout.addComponent(valueField, 1, row + 1);
            this.valueFields.put(locale, valueField);
        }

        this.updateStyles();
    }

    /**
     * Runs inside an IntelliJ read action because it queries PSI directories. When a screen's own
     * pack is edited from a module other than the GUI module, the GUI module is used if the
     * screen's pack directory there holds messages.properties; otherwise the current module is
     * used.
     */
    private PsiDirectory getMessagePackDir() {
        return (PsiDirectory) ReadAction.compute(() -> {
            Module module = this.module;
            Module guiModule = this.cubaModuleManager.getModuleMain(CubaModule.GUI);
            if (this.module != null && !CubaModule.GUI.isSame(this.module) && guiModule != null && screen != null && !isMainMsg) {
                PsiDirectory packDir = LocMessageLoader.getMessagePackDir(this.project, guiModule, this.screen.getMessagesPack());
                if (packDir != null && packDir.findFile("messages.properties") != null) {
                    module = guiModule;
                }
            }

            return LocMessageLoader.getMessagePackDir(this.project, module, this.messagePack);
        });
    }

    /**
     * Builds the key combo plus Add, Edit and Delete links. The combo holds the pack's entries
     * with the stored entry matching the working key selected. Choosing another entry makes that
     * entry the working message and redraws.
     */
    private Component initKeySelect() {
        HorizontalLayout lay = new HorizontalLayout();
        lay.setSpacing(true);

        keySelect = new ComboBox();
        keySelect.setImmediate(true);
        keySelect.setNullSelectionAllowed(false);
        keySelect.setWidth("250px");
        Iterator iterator = this.messages.values().iterator();

        while (iterator.hasNext()) {
            LocMessage locKey = (LocMessage) iterator.next();
            keySelect.addItem(locKey);
        }

        keySelect.setValue(this.getReferenceMessage());
        keySelect.addValueChangeListener(event -> {
            enableComponents(false);
            message = (LocMessage) event.getProperty().getValue();
            refreshApplyBtn();
            initComponents();
        });

        lay.addComponent(keySelect);
        lay.setExpandRatio(keySelect, 1.0F);

        Button addBtn = (Button)(new StudioButton("Add"));
        componentsToEnable.add(addBtn);
        addBtn.setStyleName("link");
        // Starts a new entry with an empty key and lets the dialog fill in the key and values. On
        // OK with a non-blank key, an entry with no values is given a null value for every locale,
        // then stored and committed. Cancel and close re-enable the controls.
        addBtn.addClickListener(event -> {
            enableComponents(false);
            LocMessage locMessage = new LocMessage("");
            locMessage.setIsNew(true);
            message = locMessage;
            MessageKeyDialog dialog = new MessageKeyDialog(message, messages, project, new MessageKeyDialog.DialogListener() {
                public void onOk() {
                    if (!StringUtils.isBlank(message.getKey())) {
                        if (message.getValues().isEmpty()) {
                            removeMessage(message);
                        }

                        messages.put(message.getKey(), message);
                        commit();
                    }
                }

                public void onCancel() {
                    enableComponents(true);
                    initComponents();
                }

                public void onClose() {
                   enableComponents(true);
                    refreshKeySelect();
                    keySelect.setValue(message);
                }
            }).withCaption("Add message").withInitialKey(message.getKey());
            dialog.setCommitAllowed(true);
            dialog.setWidth("600px");
            dialog.show();
        });
        lay.addComponent(addBtn);



        Button editBtn = (Button) (new StudioButton("Edit"));
        componentsToEnable.add(editBtn);
        editBtn.setStyleName("link");
        // Compares the key selected in the combo with the key of the stored entry for the working
        // message. If they differ, the working message moves to the selected key and is marked
        // new, and the displaced entry is put back under the old key. If either key is blank, the
        // controls are simply re-enabled.
        editBtn.addClickListener(event -> {
            enableComponents(false);
            LocMessage selectedMessage = (LocMessage)this.keySelect.getValue();
            LocMessage referenceMessage = this.getReferenceMessage();
            String newKey = selectedMessage != null ? selectedMessage.getKey() : null;
            String oldKey = referenceMessage != null ? referenceMessage.getKey() : null;
            if (!StringUtils.isBlank(newKey) && !StringUtils.isBlank(oldKey)) {
                if (!newKey.equals(oldKey)) {
                    LocMessage newLocMessage = (LocMessage)this.messages.get(newKey);
                    this.messages.put(newKey, this.message);
                    this.message.setIsNew(true);
                    this.messages.remove(oldKey);
                    // LocMessage has no isNew getter: a copy, which never starts new, shows changes
                    // against the saved entry only when that entry is new.
                    if (newLocMessage != null && !new LocMessage(newLocMessage).hasChanges(newLocMessage)) {
                        this.messages.put(oldKey, newLocMessage);
                    }
                }

                MessageKeyDialog dialog = new MessageKeyDialog(this.message, this.messages, this.project, new MessageKeyDialog.DialogListener() {
                    public void onOk() {
                        if (!StringUtils.isBlank(message.getKey())) {
                            if (message.getValues().isEmpty()) {
                                removeMessage(message);
                            }

                            messages.put(message.getKey(), message);
                            commit();
                        }
                    }

                    public void onCancel() {
                        enableComponents(true);
                        initComponents();
                    }

                    public void onClose() {
                        enableComponents(true);
                        refreshKeySelect();
                        keySelect.setValue(message);
                    }
                }).withCaption("Edit message");
                dialog.setCommitAllowed(true);
                dialog.setWidth("600px");
                dialog.show();
            } else {
                this.enableComponents(true);
            }

        });
        lay.addComponent(editBtn);

        Button removeBtn = (Button)(new StudioButton("Delete"));
        componentsToEnable.add(removeBtn);
        removeBtn.setStyleName("link");
        // Removes the selected entry from the map, sets each locale value to null, and commits it
        // as the working message so the save receives the emptied entry.
        removeBtn.addClickListener(event -> {
            this.enableComponents(false);
            LocMessage locKey = (LocMessage)this.keySelect.getValue();
            this.messages.remove(locKey.getKey());
            this.removeMessage(locKey);
            this.message = locKey;
            this.commit();
        });
        lay.addComponent(removeBtn);
        return lay;
    }

    /**
     * Disables or enables the link buttons, every locale field and the OK button together, so
     * nothing else can be edited while a key dialog is open.
     */
    final void enableComponents(boolean enabled) {
        Iterator iterator = this.componentsToEnable.iterator();

        while(iterator.hasNext()) {
            Component component = (Component)iterator.next();
            component.setEnabled(enabled);
        }

        iterator = this.valueFields.values().iterator();

        while(iterator.hasNext()) {
            TextArea valueField = (TextArea)iterator.next();
            valueField.setEnabled(enabled);
        }

        this.getOkButton().setEnabled(enabled);
    }

    /**
     * Repopulates the combo from messages after a dialog may have added, renamed or removed
     * entries.
     */
    final void refreshKeySelect() {
        this.keySelect.removeAllItems();
        Iterator iterator = this.messages.values().iterator();

        while(iterator.hasNext()) {
            LocMessage locKey = (LocMessage)iterator.next();
            this.keySelect.addItem(locKey);
        }

    }

    /**
     * Adds the hidden switch button at the top right and the inner layout that initComponents
     * fills, then lets the base class finish the root layout.
     */
    protected void initContentLayout(VerticalLayout root, HorizontalLayout contentLayout) {
        this.switchMsgPackBtn = new StudioButton();
        this.switchMsgPackBtn.setStyleName("link");
        this.switchMsgPackBtn.setWidth(220.0F, Unit.PIXELS);
        this.switchMsgPackBtn.setVisible(false);
        this.switchMsgPackBtn.addClickListener((Button.ClickListener & Serializable) event -> this.switchMsgPack());
        root.addComponent(this.switchMsgPackBtn);
        root.setComponentAlignment(this.switchMsgPackBtn, Alignment.TOP_RIGHT);
        this.layout = new VerticalLayout();
        root.setHeightUndefined();
        root.addComponent(this.layout);
        root.setSpacing(false);
        root.setMargin(new MarginInfo(false, true, true, true));
        contentLayout.setMargin(new MarginInfo(true, false, false, false));
        super.initContentLayout(root, contentLayout);
    }

    /**
     * Apply is inserted at index 1 of the window buttons, hidden until processKey shows it and
     * disabled until refreshApplyBtn finds changes. Unlike OK, it saves without closing the
     * dialog.
     */
    protected AbstractOrderedLayout createWindowButtons() {
        AbstractOrderedLayout buttons = super.createWindowButtons();
        this.applyBtn = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.APPLY));
        this.applyBtn.setWidth("75px");
        this.applyBtn.setEnabled(false);
        this.applyBtn.setVisible(false);
        this.applyBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            if (this.message != null && !StringUtils.isBlank(this.message.getKey())) {
                this.apply();
            } else {
                CubaNotificationsManager.showNotification(MainResourceBundle.message("LocMessageEditor.messageIsNull"));
            }

        });
        buttons.addComponent(this.applyBtn, 1);
        return buttons;
    }

    /**
     * Enabled only when the working message differs from the stored entry with the same key; with
     * no such entry the button state is left unchanged.
     */
    final void refreshApplyBtn() {
        LocMessage referenceMessage = this.getReferenceMessage();
        if (null != referenceMessage) {
            this.applyBtn.setEnabled(this.message.hasChanges(referenceMessage));
        }

    }

    /**
     * Returns the stored entry in messages whose key matches the working message, or null when
     * there is no working message, the map is null or empty, or the key is absent.
     */
    private LocMessage getReferenceMessage() {
        if (null != this.message && MapUtils.isNotEmpty(this.messages) && this.messages.containsKey(this.message.getKey())) {
            LocMessage locMessage = (LocMessage)this.messages.get(this.message.getKey());
            return locMessage;
        } else {
            return null;
        }
    }

    /**
     * Leaves the message with exactly one entry per available locale, each mapped to null,
     * dropping any other locale codes it held.
     */
    final void removeMessage(LocMessage locMessage) {
        locMessage.getValues().clear();
        Iterator iterator = this.availableLocales.keySet().iterator();

        while(iterator.hasNext()) {
            String locale = (String)iterator.next();
            locMessage.getValues().put(locale, (String)null);
        }

    }

    public void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    public boolean isBuffered() {
        return this.buffered;
    }

    /**
     * In uncommitted mode nothing is saved and the working message keeps its edits. Otherwise a
     * screen-pack message is saved through the screen and any other through module and pack. Then
     * the saved object becomes the stored entry and a new copy becomes the working message, so
     * Apply turns off until the next edit.
     */
    private void apply() {
        if (this.buffered) {
            Iterator iterator = this.valueFields.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, TextArea> entry = (Map.Entry)iterator.next();
                this.message.getValues().put(entry.getKey(), (String)((TextArea)entry.getValue()).getValue());
            }
        }

        if (!this.uncommittedMode) {
            if (this.screen != null && !this.isMainMsg) {
                this.loader.saveMessage(this.screen, this.message);
            } else {
                this.loader.saveMessage(this.module, this.messagePack, this.message);
            }

            if (this.messages != null) {
                LocMessage savedMessage = this.message;
                this.messages.put(savedMessage.getKey(), savedMessage);
                this.message = LocMessage.copy(savedMessage);
                this.refreshApplyBtn();
            }

        }
    }

    /**
     * A missing message or blank key shows a notification and leaves the dialog open. The listener
     * gets the key with the prefix chosen by isMainMsg.
     */
    protected void commit() {
        if (this.message != null && !StringUtils.isBlank(this.message.getKey())) {
            this.apply();
            if (this.message != null && this.commitListener != null) {
                this.commitListener.afterCommit(this.getKeyWithPrefix());
            }

            this.close();
        } else {
            CubaNotificationsManager.showNotification(MainResourceBundle.message("LocMessageEditor.messageIsNull"));
        }

    }

    /**
     * Pack, module and key are not reset here; the next editMessage call sets them.
     */
    public void close() {
        this.componentsToEnable.clear();
        this.valueFields.clear();
        this.messages = null;
        this.storedMessages = null;
        this.storedMessagePack = null;
        this.screen = null;
        this.message = null;
        this.commitListener = null;
        this.uncommittedMode = false;
        this.isMainMsg = false;
        this.switchMsgPackBtn.setVisible(false);
        super.close();
    }

    private String getKeyWithPrefix() {
        String prefix = this.isMainMsg ? "mainMsg://" : "msg://";
        return prefix + this.message.getKey();
    }

    /**
     * A field gets "modified" when its value differs from the ancestor's value for that locale and
     * "inherited" when they match; with no ancestor value it gets neither style.
     */
    protected void updateStyles() {
        if (this.message != null) {
            Iterator iterator = this.valueFields.keySet().iterator();

            while(iterator.hasNext()) {
                String locale = (String)iterator.next();
                String value = (String)this.message.getValues().get(locale);
                String ancestorValue = (String)this.message.getAncestorValues().get(locale);
                Field field = (Field)this.valueFields.get(locale);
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

            this.refreshApplyBtn();
        }

    }

    /**
     * Tries only the first key in the HashMap's iteration order, which need not be the top row. It
     * focuses that field only when it has no prompt text; otherwise the base class decides focus.
     */
    public void focus() {
        if (!this.valueFields.isEmpty()) {
            Iterator iterator = this.valueFields.keySet().iterator();

            if (iterator.hasNext()) {
                String firstFieldId = (String)iterator.next();
                TextArea textArea = (TextArea)this.valueFields.get(firstFieldId);
                if (textArea != null && StringUtils.isBlank((String)textArea.getInputPrompt())) {
                    textArea.focus();
                    return;
                }
            }
        }

        super.focus();
    }

    /**
     * Flips isMainMsg and swaps the current pack and entries with the stored ones; the first
     * switch loads the other side from the loader. The working key is carried over: if the new
     * side has no entry for it, a new entry is made with the other side's values, or with a
     * readable default text when nothing is stored. The switch button caption is reset by
     * initComponents.
     */
    private void switchMsgPack() {
        this.isMainMsg = !this.isMainMsg;
        String tmpMsgPack = this.messagePack;
        TreeMap<String, LocMessage> tmpMessages = this.messages;
        this.messagePack = this.storedMessagePack != null ? this.storedMessagePack : (this.isMainMsg ? this.loader.getMainMessagePack(this.module) : (this.screen != null ? this.screen.getMessagesPack() : this.messagePack));
        this.storedMessagePack = tmpMsgPack;
        this.messages = this.storedMessages != null ? this.storedMessages : (!this.isMainMsg && this.screen != null ? this.loader.loadMessages(this.screen) : this.loader.loadMessages(this.module, this.messagePack));
        this.storedMessages = tmpMessages;
        if (this.message != null) {
            String key = this.message.getKey();
            LocMessage locMessage = (LocMessage)this.messages.get(key);
            if (locMessage == null) {
                locMessage = new LocMessage(key);
                locMessage.setIsNew(true);
                if (this.storedMessages != null) {
                    locMessage.getValues().putAll(((LocMessage)this.storedMessages.get(key)).getValues());
                } else {
                    locMessage.getValues().put("default", StudioUtils.makeNaturalMessage(key));
                }

                this.messages.put(key, locMessage);
            }

            this.message = LocMessage.copy(locMessage);
            this.refreshApplyBtn();
        }

        this.initComponents();
    }

    public interface CommitListener {
        void afterCommit(String key);
    }
}
