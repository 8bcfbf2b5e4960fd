/*
 * A modal dialog for editing one localized message: it shows a message pack, a message key, and
 * one text editor per available locale. The constructor stores the options, and init loads the
 * pack's messages and builds the form. Later changes to the key or the pack rebuild or refill the
 * editors. The switch link toggles between the given pack and the main pack. The current pack name
 * and its loaded message map are swapped with stored copies, so each side keeps its in-dialog
 * state. OK copies the editor texts into the message, saves it unless deferred, and notifies an
 * optional listener.
 */
package com.telsaria.studio.intellij.ui.locmessage;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.message.CubaMessages;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.swing.STextFieldWithAutoCompletionWithPopup;
import com.intellij.lang.properties.editor.PropertiesValueHighlighter;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.impl.ContextMenuPopupHandler;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.layout.CC;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.MainResourceBundle.message;

public class LocMessageEditor extends CubaDialogWrapper {
    /**
     * Unscaled height reserved per locale editor; createCenterPanel multiplies it by the locale
     * count before scaling, e.g. 3 locales give 480.
     */
    private static final int HEIGHT_FOR_LOCALE = 160;
    /**
     * Upper bound compared with the already scaled height, e.g. 3 locales at 2x scaling give 960,
     * which is clamped to 640.
     */
    private static final int MAX_DEFAULT_HEIGHT = 640;

    //todo many states of editor. maybe need viewModel or model as class and save states in them
    private final LocMessageLoader locMessageLoader;
    /**
     * Outer panel wrapping scrollPane; it is the dialog's center only when there is more than one
     * locale.
     */
    private JPanel centerPanel = new JBPanel(new BorderLayout());
    /**
     * MigLayout content that initComponents clears and refills on every rebuild.
     */
    private JXPanel viewPort;
    private JBScrollPane scrollPane;
    private final EditorFactory editorFactory;
    /**
     * Its text is reset on each rebuild to point at whichever pack is not shown.
     */
    private LinkLabel switchPackLink = new LinkLabel(message("LocMessageEditor.switchToMainMsg"), null);

    /**
     * Skips the label column, pushes the link to the right edge, and ends the row.
     */
    private CC switchMessagePackCC = new CC().skip(1).gapLeft("push").alignX("right").wrap();
    private CC labelCC = new CC();
    /**
     * Fields grow across their column; the zero minimum width lets a long path shrink instead of
     * widening the dialog.
     */
    private CC fieldCC = new CC().growX().width("0px:100%:100%").wrap();
    /**
     * Each locale editor panel spans both columns, takes its own row, and grows horizontally.
     */
    private CC editorCC = new CC().span(2).wrap().growX().pushX();

    /**
     * Locale key to editor, in the loader's locale order. Each rebuild releases the old editors
     * and overwrites the entries per locale key. updateTexts, commitValues and focus handling read
     * it.
     */
    private Map<String, EditorEx> editors = new LinkedHashMap<>();
    /**
     * Set only when the key is editable, i.e. a pack directory exists and key selection is not
     * prohibited.
     */
    private STextFieldWithAutoCompletionWithPopup keySelectCombo;
    private JBLabel staticKeyLabel;
    @Nullable
    private LocMessage message;
    private Module module;
    private Project project;

    /**
     * Pack currently shown; storedMessagePack holds the other side's pack, and switchMsgPack swaps
     * the two.
     */
    private String messagePack;
    private String storedMessagePack;
    private boolean isMainMsg;
    /**
     * Loaded messages of the shown pack; storedMessages keeps the other side's map so it is not
     * reloaded on the next switch.
     */
    private TreeMap<String, LocMessage> messages;
    private TreeMap<String, LocMessage> storedMessages;
    /**
     * When true, OK writes the editor texts into the message object but does not save them to the
     * pack.
     */
    private boolean uncommitedMode;
    private boolean switchMessagePackAllowed;
    private boolean createPackIfAbsent;
    private boolean prohibitKeySelect;
    private CommitListener commitListener;

    /**
     * In main-pack mode the given pack is moved to storedMessagePack so the switch link can return
     * to it, and the main pack is shown instead; init must run last because it reads all these
     * fields.
     */
    LocMessageEditor(@NotNull Project project, @Nullable String messagePack, @Nullable LocMessage message,
                     @NotNull Module module, boolean uncommitedMode, boolean switchMessagePackAllowed,
                     boolean prohibitKeySelect, boolean isMainMsg, boolean createPackIfAbsent,
                     @Nullable CommitListener commitListener) {
        super(project);
        this.viewPort = new JXPanel(new StudioMigLayout());
        this.scrollPane = new JBScrollPane();
        this.project = project;
        this.messagePack = messagePack;
        this.message = message;
        locMessageLoader = LocMessageLoader.getInstance(project);
        this.prohibitKeySelect = prohibitKeySelect;
        this.isMainMsg = isMainMsg;
        this.switchMessagePackAllowed = switchMessagePackAllowed;
        this.createPackIfAbsent = createPackIfAbsent;
        editorFactory = EditorFactory.getInstance();
        this.module = module;
        this.uncommitedMode = uncommitedMode;
        this.commitListener = commitListener;
        if (this.isMainMsg) { //如果选层主消息包
            storedMessagePack = messagePack;
            this.messagePack = locMessageLoader.getMainMessagePack(module);
        }
        init();
    }

    @Override
    protected void init() {
        // Base initialization runs first; createCenterPanel, called from it, only wires scrollPane
        // and viewPort, which are filled afterwards by initComponents.
        super.init();
        setTitle(message("LocMessageEditor.title"));
        switchPackLink.setListener((label, aData) -> switchMsgPack(), false);

        // Content width follows the viewport, so only vertical scrolling occurs.
        viewPort.setScrollableTracksViewportWidth(true);

        if (isMainMsg) { //如果选层主消息包
            messages = locMessageLoader.loadMainMessages(module, true);
        } else {
            // Without a pack there are no messages to load.
            messages = messagePack != null ? locMessageLoader.loadMessages(module, messagePack) : new TreeMap<>();
        }
        if (message != null) { //如果选择消息不为空
            // The passed message replaces any loaded entry with the same key, so the editors start
            // with the caller's values and a new key is offered in the key list.
            messages.put(getKey(), message);
        }
        initComponents();

        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
    }

    private void initComponents() {
        // Old components are removed and old editors released first, because editors created by
        // EditorFactory stay alive until released.
        viewPort.removeAll();
        releaseEditors();

        String switchKey = isMainMsg ? "LocMessageEditor.switchToMsg" : "LocMessageEditor.switchToMainMsg";
        switchPackLink.setText(message(switchKey));

        if (messagePack != null) { //存在消息包
            // With no directory found, no path, pack or key rows are added and only the locale
            // editors are shown.
            PsiDirectory messagePackDir = LocMessageLoader.getMessagePackDir(project, module, messagePack, !createPackIfAbsent);
            if (messagePackDir != null) {
                if(switchMessagePackAllowed){
                    viewPort.add(switchPackLink, switchMessagePackCC);
                }
                // Strips the project base path from the front, e.g. base /home/u/proj and
                // directory /home/u/proj/src/msg give /src/msg; Pattern.quote keeps path
                // characters from being read as regex syntax.
                String messagePackPath = messagePackDir.getVirtualFile().getPath().replaceFirst(Pattern.quote(StringUtils.defaultString(messagePackDir.getProject().getBasePath())), "");
                viewPort.add(new JBLabel("Path"), labelCC);
                viewPort.add(copyableLabel(messagePackPath), fieldCC);
                viewPort.add(new JBLabel("Message pack"), labelCC);
                viewPort.add(copyableLabel(messagePack), fieldCC);
                if(prohibitKeySelect){
                    addStaticKeyLabel();
                } else {
                    addKeySelect();
                }
            }
        } else {
            // Without a pack the key cannot be chosen, so it is shown read-only.
            addStaticKeyLabel();
        }

        for (Map.Entry<String, String> localeEntry : locMessageLoader.getAvailableLocales().entrySet()) {
            EditorEx editor = createEditor(localeEntry);
            editors.put(localeEntry.getKey(), editor);
            // Preferred height follows the editor's own preferred height plus the titled border's
            // top and bottom insets; the width is left to the layout.
            JPanel panel = new JBPanel(new BorderLayout()) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension size = super.getPreferredSize();
                    return new Dimension(size.width, editor.getPreferredSize().height + getBorder().getBorderInsets(this).top +
                            getBorder().getBorderInsets(this).bottom);
                }
            };
            panel.add(editor.getComponent(), BorderLayout.CENTER);
            panel.setBorder(IdeBorderFactory.createTitledBorder(getLocaleCaption(localeEntry), false));

            viewPort.add(panel, editorCC);
        }
        // Revalidate and repaint make the rebuilt components appear in a dialog that is already
        // shown.
        centerPanel.revalidate();
        viewPort.revalidate();
        centerPanel.repaint();
    }

    /**
     * Toggles between the given pack and the main pack. On the first switch, from pack "a", the
     * main pack is resolved and its messages are loaded, and "a" and its map are stored. The
     * second switch restores "a" and its map without reloading, and stores the main pack's.
     */
    private void switchMsgPack() {
        isMainMsg = !isMainMsg;
        String oldPack = messagePack;
        TreeMap<String, LocMessage> oldMessages = messages;

        messagePack = storedMessagePack != null ? storedMessagePack : (isMainMsg ? locMessageLoader.getMainMessagePack(module) : messagePack);
        storedMessagePack = oldPack;

        messages = storedMessages != null ? storedMessages : (isMainMsg ? locMessageLoader.loadMainMessages(module, true) : locMessageLoader.loadMessages(module, messagePack));
        storedMessages = oldMessages;

        // Keeps the current key across the switch. If the other pack lacks it, a new message
        // marked as new is added there, with values copied from the same key's entry in the map
        // just left.
        if (message != null) {
            String key = getKey();
            LocMessage newMsg = messages.get(key);
            if (newMsg == null) {
                newMsg = new LocMessage(key);
                newMsg.setIsNew(true);


                if (storedMessages != null) {
                    LocMessage oldMsg = storedMessages.get(key);
                    if (oldMsg != null) {
                        newMsg.getValues().putAll(oldMsg.getValues());
                    }
                } else {
                    // A natural-language form of the key becomes the default text when no previous
                    // map supplies values.
                    newMsg.getValues().put("default", StudioUtils.makeNaturalMessage(key));
                }
                messages.put(key, newMsg);
            }

            // The dialog edits a LocMessage.copy of the map entry rather than the entry object;
            // the editors are then rebuilt from it.
            message = LocMessage.copy(newMsg);
        }

        initComponents();
    }

    @NotNull
    private JBLabel copyableLabel(String text) {
        // Copyable so the user can select and copy the path, pack or key.
        JBLabel messagePackLabel = new JBLabel(text);
        messagePackLabel.setCopyable(true);
        return messagePackLabel;
    }

    /**
     * Configures a bare text field: no gutter, folding or whitespace marks, a right margin at
     * column 60, and properties-value syntax highlighting in the global color scheme.
     */
    private void setupEditor(EditorEx editor) {
        EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
        editor.setColorsScheme(scheme);
        editor.setBorder(BorderFactory.createLineBorder(JBColor.border(), 1));
        EditorSettings settings = editor.getSettings();
        settings.setLineNumbersShown(false);
        settings.setWhitespacesShown(false);
        settings.setLineMarkerAreaShown(false);
        settings.setIndentGuidesShown(false);
        settings.setFoldingOutlineShown(false);
        settings.setAdditionalColumnsCount(0);
        settings.setAdditionalLinesCount(0);
        settings.setRightMarginShown(true);
        settings.setRightMargin(60);
        settings.setVirtualSpace(false);
        editor.setHighlighter(new LexerEditorHighlighter(new PropertiesValueHighlighter(), scheme));
        editor.setVerticalScrollbarVisible(true);
        // The default editor context menu is turned off; the handler below builds a fresh menu on
        // each right-click. The prettify action is bound to the editor that was clicked.
        editor.setContextMenuGroupId(null);
        editor.installPopupHandler(new ContextMenuPopupHandler() {
            @Nullable
            @Override
            public ActionGroup getActionGroup(@NotNull EditorMouseEvent event) {
                DefaultActionGroup group = new DefaultActionGroup();
                group.add(new PrettifyValueAction((EditorEx) event.getEditor()));
                group.add(new Separator());
                group.add(new PromptManagerAction());
                group.add(new Separator());
                return group;
            }
        });
    }

    /**
     * Editable key field whose completion items are the keys of the shown pack.
     */
    private void addKeySelect() {
        viewPort.add(new JBLabel("Message key"), labelCC);
        keySelectCombo = new STextFieldWithAutoCompletionWithPopup(project, message("LocMessageEditor.select.key"));
        viewPort.add(keySelectCombo, fieldCC);

        List<String> itemsList = new ArrayList<>(messages.keySet());
        String key = getKey();
        if (message != null && StringUtils.isNotBlank(key)) {
            String keyWithoutSpaces = CubaMessages.makeKeyValid(key).trim();
            // A key not yet in the pack is still offered as an item. If the message also has no
            // values, the raw key text becomes its default value, and the key is normalized with
            // makeKeyValid and trimmed before being shown.
            if (!messages.keySet().contains(key)) {
                if (MapUtils.isEmpty(message.getValues())) {
                    message.getValues().put("default", key);
                    key = keyWithoutSpaces;
                    message.setKey(key);
                }
                itemsList.add(key);
            }
            keySelectCombo.setText(key);
        } else {
            keySelectCombo.setText("");
        }
        keySelectCombo.setAutoCompletionItems(itemsList);
        // Every edit schedules onMessageKeyChanged for later, so the editors are refilled after
        // the current document event has finished, not inside it.
        keySelectCombo.getField().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                ApplicationManager.getApplication().invokeLater(LocMessageEditor.this::onMessageKeyChanged);
            }
        });
    }

    /**
     * Read-only key display. A message without values gets the natural-language form of its key as
     * default text before the editors are created.
     */
    private void addStaticKeyLabel() {
        viewPort.add(new JBLabel("Message key"), labelCC);
        staticKeyLabel = copyableLabel(getKey());
        viewPort.add(staticKeyLabel, fieldCC);
        if (message != null && MapUtils.isEmpty(message.getValues())) {
            message.getValues().put("default", StudioUtils.makeNaturalMessage(getKey()));
        }
    }

    /**
     * An empty key clears the message and empties every editor; any other key goes through
     * updateLocMessage.
     */
    final void onMessageKeyChanged() {
        String key = keySelectCombo.getText();
        if (StringUtils.isNotEmpty(key)) {
            updateLocMessage(key);
        } else {
            message = null;
        }
        updateTexts();
    }

    /**
     * A key present in the pack switches to that map entry itself. An unknown key that differs
     * from the current one first writes the editor texts into the current message, then continues
     * with a renamed copy, so typed texts carry over to the new key.
     */
    private void updateLocMessage(String key) {
        if (messages.containsKey(key)) {
            message = messages.get(key);
        } else if (message == null || !key.equals(getKey())) {
            commitValues();
            message = message != null ? LocMessage.copy(message) : new LocMessage(key);
            message.setKey(key);
        }
    }

    private void updateTexts() {
        // Document changes need write access, hence the write command; locales missing from the
        // message get empty text.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            if (message != null) {
                for (Map.Entry<String, EditorEx> editorEntry : editors.entrySet()) {
                    String text = message.getValues().get(editorEntry.getKey());
                    editorEntry.getValue().getDocument().setText(text != null ? text : "");
                }
            } else {
                for (EditorEx editor : editors.values()) {
                    editor.getDocument().setText("");
                }
            }
        });
    }

    @NotNull
    private EditorEx createEditor(Map.Entry<String, String> locale) {
        String text = "";
        // With no message the editor starts empty; a message lacking this locale gives null, which
        // also leaves it empty.
        String messageText = message != null ? message.getValues().get(locale.getKey()) : "";
        if (messageText != null) {
            // Template values containing "$", or both "<%" and "%>", are not loaded; that editor
            // starts empty (with the template's prompt). OK writes every editor's text back, so any
            // other value is loaded.
            if (!(message instanceof TemplateLocMessage) || !containsCodeInset(messageText)) {
                text = messageText;
            }
        }
        Document document = editorFactory.createDocument(text);
        EditorEx editor = (EditorEx) editorFactory.createEditor(document, project);
        LocMessageEditor.this.setupEditor(editor);

        // The template's per-locale prompt is attached with the dialog's disposable, so it is
        // disposed together with the dialog.
        if (message instanceof TemplateLocMessage) {
            String prompt = ((TemplateLocMessage) message).getPromptValues().get(locale.getKey());
            if (StringUtils.isNotEmpty(prompt)) {
                new EditorPromptManager(prompt, editor, myDisposable);
            }
        }
        return editor;
    }

    private boolean containsCodeInset(@NotNull String messageText) {
        // && binds tighter than ||, so "a$b" matches, "x <%y" does not, and "<%y%>" does.
        return messageText.contains("$") || messageText.contains("<%") && messageText.contains("%>");
    }

    @NotNull
    private String getLocaleCaption(Map.Entry<String, String> e) {
        String defaultStr = "";
        if (e.getKey().equals("default")) {
            defaultStr = ", default";
        }
        return String.format("Localized message (%s%s)", e.getValue(), defaultStr);
    }

    @Nullable

    @Override
    protected ValidationInfo doValidate() {
        // Only an editable key is validated. A blank key fails unless a static key label was also
        // created, and the key-character check rejects special characters.
        if (keySelectCombo != null) {
            String key = keySelectCombo.getText();
            if (staticKeyLabel == null && StringUtils.isBlank(key)) {
                return new ValidationInfo(message("LocMessageEditor.key.notEmptyValidation"),
                        keySelectCombo.getField());
            } else if (CubaMessages.isKeyContainsInvalidLetters(key)) {
                return new ValidationInfo(message("LocMessageEditor.key.specialCharactersValidation"),
                        keySelectCombo.getField());
            }
        }
        return null;
    }

    /**
     * Returns false when there is no message, which makes OK stop before saving or notifying. A
     * blank non-default value is stored as null, while the default keeps even empty text. E.g. "
     * " in a non-default editor becomes null.
     */
    private boolean commitValues() {
        if (message == null) {
            return false;
        }
        for (Map.Entry<String, EditorEx> e : editors.entrySet()) {
            String value = e.getValue().getDocument().getText();
            if (!e.getKey().equals("default") && StringUtils.isBlank(value)) {
                value = null;
            }
            message.getValues().put(e.getKey().trim(), value);
        }
        return true;
    }


    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        // Focuses the editor of the locale keyed default, with the caret after its last character.
        EditorEx defEditor = editors.get("default");
        if (!defEditor.isDisposed()) {
            defEditor.getCaretModel().moveToOffset(defEditor.getDocument().getText().length());
            return defEditor.getContentComponent();
        } else {
            return null;
        }
    }

    @Override
    protected void doOKAction() {
        // The base action closes the dialog first; the components are still readable afterwards.
        super.doOKAction();
        // Applies a key typed just before OK whose scheduled update has not run yet, so the saved
        // message carries that key.
        if (keySelectCombo != null) {
            String key = keySelectCombo.getText();
            if (!Objects.equals(getKey(), key)) {
                updateLocMessage(key);
                updateTexts();
            }
        }
        if (!commitValues()) {
            return;
        }
        // Deferred mode never saves; otherwise checkMessage decides whether the save happens.
        if (!uncommitedMode && checkMessage()) {
            locMessageLoader.saveMessages(module, messagePack, Collections.singleton(message));
        }
        // The listener is notified even when nothing was saved.
        if (commitListener != null) {
            commitListener.afterCommit(getKey(), messagePack);
        }
    }

    /**
     * Outside the main pack a message is always saved. In the main pack it is saved when no base
     * main message exists, or when its values differ from the base limited to the available
     * locales. When they are equal, it is saved only if loadMainMessage with false returns one.
     */
    private boolean checkMessage() {
        if (message == null) { return false; }
        if (!isMainMsg) { return true; }
        LocMessage mainMessage = locMessageLoader.loadBaseMainMessage(module, message.getKey());
        if (mainMessage == null) {
            return true;
        }
        // Dropping base locales that have no editor keeps them from counting as changes in the
        // comparison below.
        mainMessage.getValues().keySet().retainAll(locMessageLoader.getAvailableLocales().keySet());
        if (mainMessage.hasChanges(message)) {
            return true;
        }
        return locMessageLoader.loadMainMessage(module, message.getKey(), false) != null;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setViewportView(viewPort);
        Map<String, String> availableLocales = locMessageLoader.getAvailableLocales();
        // A single locale shows the scroll pane alone with one editor's scaled height as its
        // minimum; otherwise the wrapper panel gets the scaled, capped total.
        if (availableLocales.size() == 1) {
            scrollPane.setMinimumSize(new Dimension(480, JBUI.scale(HEIGHT_FOR_LOCALE)));
            return scrollPane;
        } else {
            int h = JBUI.scale(HEIGHT_FOR_LOCALE * availableLocales.size());
            if (h > MAX_DEFAULT_HEIGHT) {
                h = MAX_DEFAULT_HEIGHT;
            }
            centerPanel.setMinimumSize(new Dimension(480, h));
            return centerPanel;
        }
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // The platform remembers the dialog's size and position under this key between openings.
        return "LocMessageEditor";
    }

    @Nullable
    private String getKey() {
        return message == null ? null : message.getKey();
    }

    private String getKeyWithPrefix() {
        final String mainPrefix = "mainMsg://";
        final String prefix = "msg://";
        return (isMainMsg ? mainPrefix : prefix) + getKey();
    }

    @Override
    protected void dispose() {
        releaseEditors();
        super.dispose();
    }

    private void releaseEditors() {
        editors.values().forEach(e -> editorFactory.releaseEditor(e));
    }

    /**
     * Entry point: configure the returned Builder and call build, which can yield null.
     */
    public static Builder editMessage(@NotNull Module module, @Nullable LocMessage message) {
        return new Builder(module, message);
    }

    /**
     * Collects the dialog options; each setter only flips a flag or stores a value and returns the
     * builder for chaining.
     */
    public static class Builder {
        private Project project;
        private LocMessage locMessage;
        private Module module;
        private String messagePack;
        private boolean uncommitedMode;
        private CommitListener listener;
        private boolean switchMessagePackAllowed;
        private boolean prohibitKeySelect;
        private boolean mainMsgPackAsDefault;
        private boolean createPackIfAbsent;

        Builder(@NotNull Module module, @Nullable LocMessage locMessage) {
            this.module = module;
            // The module supplies its project as a component.
            this.project = module.getComponent(Project.class);
            this.locMessage = locMessage;
        }

        public Builder inMessagePack(@Nullable String messagePack) {
            this.messagePack = messagePack;
            return this;
        }

        public Builder doNotCommit() {
            this.uncommitedMode = true;
            return this;
        }

        /**
         * The dialog opens on the main pack, with the given pack kept for switching back.
         */
        public Builder mainMsgPackAsDefault() {
            this.mainMsgPackAsDefault = true;
            return this;
        }


        public Builder withListener(@NotNull CommitListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder allowSwitchToMainPack() {
            this.switchMessagePackAllowed = true;
            return this;
        }

        public Builder prohibitKeySelect() {
            this.prohibitKeySelect = true;
            return this;
        }

        public Builder createPackIfAbsent() {
            this.createPackIfAbsent = true;
            return this;
        }

        public LocMessageEditor build() {
            // These option rules are checked only when assertions are enabled.
            assert !switchMessagePackAllowed ||  messagePack != null : "Provide message pack if allow switch to main msg pack";
            assert !mainMsgPackAsDefault || switchMessagePackAllowed : "Main pack as default allowed only if switch to main pack is allowed";

            // A pack whose directory is not found produces a warning notification and a null
            // result instead of a dialog, so callers must check for null.
            if (messagePack != null && LocMessageLoader.getMessagePackDir(project, module, messagePack, !createPackIfAbsent) == null) {
                CubaNotificationsManager.showNotification(
                        MainResourceBundle.message("LocMessageEditor.invalid.caption"),
                        MainResourceBundle.message("LocMessageEditor.invalid.description", messagePack),
                        NotificationType.WARNING, project);
                return null;
            }
            return new LocMessageEditor(project, messagePack, locMessage, module, uncommitedMode, switchMessagePackAllowed,
                    prohibitKeySelect, mainMsgPackAsDefault, createPackIfAbsent, listener);
        }
    }

    /**
     * Called after OK with the message key and the pack the message is in.
     */
    public interface CommitListener {
        /**
         * Not called when OK finds no message; otherwise called whether or not the message was
         * saved.
         */
        void afterCommit(String key, String messagePack);
    }
}
