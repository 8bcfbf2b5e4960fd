/*
 * A modal dialog for editing one localized message: one text editor per available locale, with a
 * header that shows the pack's path and name and either a fixed key or an editable key picker. The
 * constructor sets up the Swing panels and layout constraints before calling init(), because
 * init() and the createCenterPanel() it triggers both use them. Choosing a key in the picker swaps
 * the current LocMessage and reloads every editor's text. On OK each editor's text is copied into
 * the message's values, which are then saved through LocMessageLoader unless uncommitedMode is
 * set, and the commit listener, if any, gets the key.
 */
package com.telsaria.studio.intellij.ui.locmessage;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.TemplateLocMessage;
import com.intellij.lang.properties.editor.PropertiesValueHighlighter;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.prompt.PromptSupport;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocMessageEditor extends DialogWrapper {
    private final LocMessageLoader locMessageLoader;
    private JPanel centerPanel;
    private JXPanel viewPort;
    private JBScrollPane scrollPane;

    private GridBagConstraints labelConstraint;
    private GridBagConstraints fieldConstraint;

    /**
     * Keyed by locale key in the order getAvailableLocales() returns, so updateTexts() and
     * doOKAction() visit the same locales that init() laid out.
     */
    private Map<String, EditorEx> editors;
    private ComboBox<String> keySelectCombo;

    private LocMessage locMessage;
    private Module module;
    private Project project;
    private String messagePack;
    /**
     * When true, OK still copies the editors' texts into locMessage but skips saveMessages.
     */
    private boolean uncommitedMode;
    /**
     * A non-null listener selects the editable key combo in init(), as long as the pack directory
     * is found, and is told the key after OK.
     */
    private CommitListener commitListener;

    /**
     * With no commit listener, a found pack gets a static key label, which reads
     * locMessage.getKey(), so locMessage has to be non-null here.
     */
    public static LocMessageEditor editMessage(@NotNull Project project, Module module, String messagePack, @NotNull LocMessage locMessage) {
        return new LocMessageEditor(project, messagePack, locMessage, module, false, null);
    }

    /**
     * The message may be null: the user picks or types a key in the combo, and a key not in the
     * pack gets a new LocMessage in onMessageKeyChanged.
     */
    public static LocMessageEditor editOrCreateMessage(@NotNull Project project,
                                                       Module module,
                                                       String messagePack,
                                                       LocMessage locMessage,
                                                       @NotNull CommitListener commitListener) {
        return new LocMessageEditor(project, messagePack, locMessage, module, false, commitListener);
    }

    private LocMessageEditor(@NotNull Project project, @Nullable String messagePack,
                             @Nullable LocMessage locMessage, @Nullable Module module,
                             boolean uncommitedMode, @Nullable CommitListener commitListener) {
        super(project);

        // Runs first so that viewPort, scrollPane and centerPanel exist before init() calls
        // createCenterPanel() and adds rows to viewPort.
        $$$setupUI$$$();

        labelConstraint = new GridBagConstraints();
        fieldConstraint = new GridBagConstraints();
        editors = new LinkedHashMap<>();

        this.project = project;
        this.messagePack = messagePack;
        this.locMessage = locMessage;
        this.locMessageLoader = LocMessageLoader.getInstance(project);
        this.module = module;
        this.uncommitedMode = uncommitedMode;
        this.commitListener = commitListener;

        // Every field init() reads (constraints, editors map, pack, message, loader, listener) is
        // assigned above this call, so it has to stay last but one.
        init();
        setTitle("Localized message");
    }

    @Override
    protected void init() {
        super.init();

        labelConstraint.gridx = 0;
        labelConstraint.anchor = GridBagConstraints.LINE_START;
        labelConstraint.insets = JBUI.insets(5);

        // Labels sit in column 0 at their natural width; fields sit in column 1 and take all the
        // extra horizontal space.
        fieldConstraint.gridx = 1;
        fieldConstraint.weightx = 1.0;
        fieldConstraint.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraint.anchor = GridBagConstraints.LINE_START;
        fieldConstraint.insets = JBUI.insets(5);

        if (messagePack != null) {
            PsiDirectory messagePackDir = LocMessageLoader.getMessagePackDir(project, module.getModuleScope(), messagePack);
            // If the pack directory is not found, no path, pack or key rows are added, and only
            // the locale editors appear.
            if (messagePackDir != null) {
                // path of the message pack relative to the project base path
                String packPath = messagePackDir.getVirtualFile().getPath().replaceFirst(Pattern.quote(StringUtils.defaultString(messagePackDir.getProject().getBasePath())), "");

                viewPort.add(new JLabel("Path"), labelConstraint);
                viewPort.add(new JLabel(packPath), fieldConstraint);

                viewPort.add(new JLabel("Message pack"), labelConstraint);
                viewPort.add(new JLabel(messagePack), fieldConstraint);

                if (commitListener != null) {
                    addKeySelect();
                } else {
                    addStaticKeyLabel();
                }
            }
        } else {
            addStaticKeyLabel();
        }

        // From here on each locale panel starts in column 0 and spans both columns, under the
        // header rows.
        fieldConstraint.gridx = 0;
        fieldConstraint.gridwidth = 2;

        for (Entry<String, String> entry : locMessageLoader.getAvailableLocales().entrySet()) {
            EditorEx editorEx = createEditor(entry);
            editors.put(entry.getKey(), editorEx);

            JPanel textPanel = new EditorPanel(this, new BorderLayout(), editorEx);
            textPanel.add(editorEx.getComponent(), BorderLayout.CENTER);
            textPanel.setBorder(IdeBorderFactory.createTitledBorder(getLocaleCaption(entry), false));
            viewPort.add(textPanel, fieldConstraint);
        }

        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);

        // Stores 480x300 under the dialog's dimension key every time init() runs, so the dialog
        // opens at that size whatever size was saved before.
        String key = getDimensionKey();
        if (key != null) {
            DimensionService.getInstance().setSize(key, new Dimension(480, 300));
        }
    }

    private void setupEditor(EditorEx editor) {
        EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();
        editor.setColorsScheme(colorsScheme);
        editor.setBorder(BorderFactory.createLineBorder(JBColor.border(), 1));

        EditorSettings editorSettings = editor.getSettings();
        editorSettings.setLineNumbersShown(false);
        editorSettings.setWhitespacesShown(false);
        editorSettings.setLineMarkerAreaShown(false);
        editorSettings.setIndentGuidesShown(false);
        editorSettings.setFoldingOutlineShown(false);
        editorSettings.setAdditionalColumnsCount(0);
        editorSettings.setAdditionalLinesCount(0);
        editorSettings.setRightMarginShown(true);
        editorSettings.setRightMargin(60);
        editorSettings.setVirtualSpace(false);

        // Lexes the text as properties-file values so escapes and placeholders are coloured with
        // the global scheme.
        editor.setHighlighter(new LexerEditorHighlighter(new PropertiesValueHighlighter(), colorsScheme));
        editor.setVerticalScrollbarVisible(true);
        editor.setContextMenuGroupId(null);
        editor.addEditorMouseListener(new EditorMouseAdapter(this));
    }

    private void addKeySelect() {
        viewPort.add(new JLabel("Message key"), labelConstraint);
        keySelectCombo = new ComboBox<>();
        // The prototype string fixes the combo's preferred width, so long keys do not widen the
        // layout.
        keySelectCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXX");
        // Editable so the user can type a key that is not yet in the pack.
        keySelectCombo.setEditable(true);
        viewPort.add(keySelectCombo, fieldConstraint);

        TreeMap<String, LocMessage> messagesMap = locMessageLoader.loadMessages(module, messagePack);

        for (String key : messagesMap.keySet()) {
            keySelectCombo.addItem(key);
        }

        if (locMessage != null) {
            // A message whose key is missing from the pack is added as an extra item so that it
            // can be shown as selected.
            if (!messagesMap.keySet().contains(locMessage.getKey())) {
                keySelectCombo.addItem(locMessage.getKey());
            }
            keySelectCombo.setSelectedItem(locMessage.getKey());

        } else {
            keySelectCombo.setSelectedItem("");
        }

        // Added only after the initial selection, so that selection does not fire
        // onMessageKeyChanged; the editors map is still empty at this point anyway.
        keySelectCombo.addItemListener(event -> onMessageKeyChanged(messagesMap, event));

        PromptSupport.init("Message key", null, null, (JTextComponent) keySelectCombo.getEditor().getEditorComponent());
    }

    private void addStaticKeyLabel() {
        viewPort.add(new JLabel("Message key"), labelConstraint);
        viewPort.add(new JLabel(locMessage.getKey()), fieldConstraint);
    }

    /**
     * The listener runs for both the deselect and the select event, so the last event wins. Typing
     * "new.key" while "a.b" (in the pack) is selected first sets locMessage to the "a.b" message,
     * then replaces it with a copy keyed "new.key" that keeps its values. An empty key clears
     * locMessage and blanks every editor.
     */
    private void onMessageKeyChanged(TreeMap<String, LocMessage> messagesMap, ItemEvent event) {
        String key = (String) event.getItem();
        if (StringUtils.isNotEmpty(key)) {
            if (messagesMap.containsKey(key)) {
                locMessage = messagesMap.get(key);
            } else if (locMessage == null || !key.equals(locMessage.getKey())) {
                locMessage = locMessage != null ? LocMessage.copy(locMessage) : new LocMessage(key);
                locMessage.setKey(key);
            }
        } else {
            locMessage = null;
        }
        updateTexts();
    }

    private void updateTexts() {
        // Document changes must run inside a write command; any unsaved edits in the editors are
        // overwritten here.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            if (locMessage != null) {
                for (Entry<String, EditorEx> entry : editors.entrySet()) {
                    String text = locMessage.getValues().get(entry.getKey());
                    entry.getValue().getDocument().setText(text != null ? text : "");
                }
            } else {
                for (EditorEx editor : editors.values()) {
                    editor.getDocument().setText("");
                }
            }
        });
    }

    @NotNull
    private EditorEx createEditor(Entry<String, String> locale) {
        String text = "";
        // A locale missing from the message's values gives null, and so does an empty editor text.
        String localizedString = locMessage != null? locMessage.getValues().get(locale.getKey()): "";
        // template texts with code insets are not shown in the editor (their prompt is); OK writes
        // every editor's text back, so any other text is shown
        if (localizedString != null
                && !(locMessage instanceof TemplateLocMessage && containsCodeInset(localizedString))) {
            text = localizedString;
        }

        EditorFactory editorFactory = EditorFactory.getInstance();
        EditorEx editor = (EditorEx) editorFactory.createEditor(editorFactory.createDocument(text));
        // Each editor is released when the dialog's disposable is disposed, so closing the dialog
        // frees them all.
        Disposer.register(myDisposable, () -> editorFactory.releaseEditor(editor));
        setupEditor(editor);

        if (locMessage instanceof TemplateLocMessage) {
            String localizedPromptValue = ((TemplateLocMessage) locMessage).getPromptValues().get(locale.getKey());

            // The prompt shows only when the template has a non-empty prompt for this locale.
            if (StringUtils.isNotEmpty(localizedPromptValue)) {
                new EditorPromptManager(localizedPromptValue, editor, myDisposable);
            }
        }

        return editor;
    }

    /**
     * True for any "$", or when both "<%" and "%>" occur anywhere, in either order: "Hi ${name}"
     * and "<% x %>" match, "100%>" alone does not.
     */
    protected boolean containsCodeInset(@NotNull String string) {
        return string.contains("$") || (string.contains("<%") && string.contains("%>"));
    }

    @NotNull
    private String getLocaleCaption(Entry<String, String> locale) {
        // For key "de" and value "German" the caption is "messages_de.properties (German)"; the
        // key "default" gives "messages.properties (German)".
        String localeInitials = "_" + locale.getKey();
        if (locale.getKey().equals("default")) {
            localeInitials = "";
        }

        return String.format("messages%s.properties (%s)", localeInitials, locale.getValue());
    }

    @Override
    protected void doOKAction() {
        // The dialog is closed first; the message is then updated from the editors' documents.
        super.doOKAction();

        // Null when the key combo was emptied: nothing is saved and the listener is not called.
        if (locMessage == null) {
            return;
        }

        for (Entry<String, EditorEx> entry : editors.entrySet()) {
            // Every locale is written back, an empty editor included, so its value becomes the
            // empty string.
            locMessage.getValues().put(entry.getKey(), entry.getValue().getDocument().getText());
        }

        if (!uncommitedMode) {
            locMessageLoader.saveMessages(module, messagePack, Collections.singleton(locMessage));
        }

        if (commitListener != null) {
            commitListener.afterCommit(locMessage.getKey());
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // With one locale only the scroll pane is returned, with a shorter minimum height;
        // otherwise centerPanel, which holds that scroll pane, gets a taller minimum.
        if (locMessageLoader.getAvailableLocales().size() == 1) {
            viewPort.setMinimumSize(new Dimension(480, JBUI.scale(160)));
            return scrollPane;
        }

        centerPanel.setMinimumSize(new Dimension(480, JBUI.scale(320)));
        return centerPanel;
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Names the stored size that init() resets to 480x300.
        return "LocMessageEditor";
    }

    private void createUIComponents() {
        viewPort = new JXPanel(new GridBagLayout());
        // The rows follow the viewport's width, so there is no horizontal scrolling, but not its
        // height, so many locale panels scroll vertically.
        viewPort.setScrollableTracksViewportHeight(false);
        viewPort.setScrollableTracksViewportWidth(true);
    }

    /**
     * Builds centerPanel with the scroll pane in its centre and viewPort as the scrolled view;
     * createUIComponents() must run first so viewPort exists.
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(0, 0));
        scrollPane = new JBScrollPane();
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setViewportView(viewPort);
    }

    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
