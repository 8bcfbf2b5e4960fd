// Stand-in for IntelliJ's com.intellij.ui.EditorTextField (not in kotlin-compiler): a Swing text field (one
// line) or text area (several lines) kept in step with the core Document the code hands it: typing sets
// the document's text in a write action, and changes of the document show in the field. Its editor
// (createEditor, made when the field is shown or first asked for) is that text component with the
// document, its caret and the settings the code's customizations change.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class EditorTextField extends JPanel implements TextAccessor {
    private final Project project;
    private final FileType fileType;
    private final List<EditorCustomization> customizations = new ArrayList<>();
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private Document document;
    private boolean oneLineMode;
    private boolean viewer;
    private JTextComponent textComponent;
    private EditorEx editor;
    private boolean syncing;

    public EditorTextField() {
        this("");
    }

    public EditorTextField(@NotNull String text) {
        this(new DocumentImpl(text), null, null);
    }

    public EditorTextField(@NotNull String text, Project project, FileType fileType) {
        this(new DocumentImpl(text), project, fileType);
    }

    public EditorTextField(Document document, Project project, FileType fileType) {
        this(document, project, fileType, false, true);
    }

    public EditorTextField(Document document, Project project, FileType fileType, boolean isViewer) {
        this(document, project, fileType, isViewer, true);
    }

    public EditorTextField(Document document, Project project, FileType fileType, boolean isViewer,
                           boolean oneLineMode) {
        super(new BorderLayout());
        this.project = project;
        this.fileType = fileType;
        this.viewer = isViewer;
        this.oneLineMode = oneLineMode;
        setDocument(document);
    }

    public Project getProject() {
        return project;
    }

    public FileType getFileType() {
        return fileType;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        Document current = document != null ? document : new DocumentImpl("");
        this.document = current;
        // the core's Document offers no removal: a listener stays on its document and only acts while
        // that document is this field's
        current.addDocumentListener(new DocumentListener() {
            @Override
            public void beforeDocumentChange(@NotNull DocumentEvent event) {
                if (EditorTextField.this.document == current) {
                    listeners.forEach(l -> l.beforeDocumentChange(event));
                }
            }

            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                if (EditorTextField.this.document == current) {
                    showDocumentText();
                    listeners.forEach(l -> l.documentChanged(event));
                }
            }
        });
        editor = null;
        rebuild();
    }

    @Override
    public String getText() {
        return document.getText();
    }

    @Override
    public void setText(String text) {
        String value = text == null ? "" : text;
        ApplicationManager.getApplication().runWriteAction(() -> document.setText(value));
    }

    public void addDocumentListener(@NotNull DocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(@NotNull DocumentListener listener) {
        listeners.remove(listener);
    }

    public boolean isOneLineMode() {
        return oneLineMode;
    }

    public void setOneLineMode(boolean oneLineMode) {
        if (this.oneLineMode != oneLineMode) {
            this.oneLineMode = oneLineMode;
            rebuild();
        }
    }

    public boolean isViewer() {
        return viewer;
    }

    public void setViewer(boolean viewer) {
        this.viewer = viewer;
        textComponent.setEditable(!viewer);
    }

    public void addSettingsProvider(@NotNull EditorCustomization customization) {
        customizations.add(customization);
        if (editor != null) {
            customization.customize(editor);
        }
    }

    void addCustomizations(Iterable<? extends EditorCustomization> customizations) {
        for (EditorCustomization customization : customizations) {
            addSettingsProvider(customization);
        }
    }

    public EditorEx getEditor() {
        if (editor == null) {
            editor = createEditor();
            for (EditorCustomization customization : customizations) {
                customization.customize(editor);
            }
        }
        return editor;
    }

    public JTextComponent getComponent() {
        return textComponent;
    }

    @NotNull
    protected EditorEx createEditor() {
        JTextComponent component = textComponent;
        Document editorDocument = document;
        CaretModel caret = new CaretModel() {
            @Override
            public int getOffset() {
                return component.getCaretPosition();
            }

            @Override
            public void moveToOffset(int offset) {
                component.setCaretPosition(Math.max(0, Math.min(offset, component.getDocument().getLength())));
            }

            @Override
            public void moveToLogicalPosition(LogicalPosition pos) {
                int line = Math.min(pos.line, Math.max(0, editorDocument.getLineCount() - 1));
                moveToOffset(editorDocument.getLineCount() == 0 ? 0
                        : Math.min(editorDocument.getLineStartOffset(line) + pos.column, editorDocument.getLineEndOffset(line)));
            }
        };
        EditorSettings settings = new EditorSettings() {
            // Only a several-line field reacts, and the rows are counted once, at the call, as the
            // document's line count (at least 1) plus the extra count, which grows the text area;
            // an IntelliJ editor instead adds that much empty room below the last line.
            @Override
            public void setAdditionalLinesCount(int additionalLinesCount) {
                if (component instanceof JTextArea) {
                    ((JTextArea) component).setRows(Math.max(1, editorDocument.getLineCount()) + additionalLinesCount);
                    revalidate();
                }
            }

            // This and the setters below ignore their argument in this stub, so line numbers,
            // whitespace, the gutter, indent guides, folding, extra columns, the right margin and
            // virtual space never show, unlike an IntelliJ editor, which draws them.
            @Override
            public void setLineNumbersShown(boolean shown) {
            }

            @Override
            public void setWhitespacesShown(boolean shown) {
            }

            @Override
            public void setLineMarkerAreaShown(boolean shown) {
            }

            @Override
            public void setIndentGuidesShown(boolean shown) {
            }

            @Override
            public void setFoldingOutlineShown(boolean shown) {
            }

            @Override
            public void setAdditionalColumnsCount(int count) {
            }

            @Override
            public void setRightMarginShown(boolean shown) {
            }

            @Override
            public void setRightMargin(int margin) {
            }

            @Override
            public void setVirtualSpace(boolean allow) {
            }
        };
        // the editor over the document, whose caret, settings and component are this field's
        return new EditorImpl(editorDocument, project, null, viewer, EditorFactory.getInstance().getEventMulticaster()) {
            @Override
            public @NotNull CaretModel getCaretModel() {
                return caret;
            }

            @Override
            public @NotNull EditorSettings getSettings() {
                return settings;
            }

            @Override
            public JComponent getComponent() {
                return EditorTextField.this;
            }

            @Override
            public JComponent getContentComponent() {
                return component;
            }
        };
    }

    @Override
    public void addNotify() {
        super.addNotify();
        getEditor();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textComponent.setEnabled(enabled);
    }

    @Override
    public void requestFocus() {
        textComponent.requestFocus();
    }

    @Override
    public boolean requestFocusInWindow() {
        return textComponent.requestFocusInWindow();
    }

    private void rebuild() {
        removeAll();
        textComponent = oneLineMode ? new JTextField() : new JTextArea(3, 20);
        textComponent.setEditable(!viewer);
        textComponent.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                fromSwing();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                fromSwing();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
            }
        });
        showDocumentText();
        add(oneLineMode ? textComponent : new JScrollPane(textComponent), BorderLayout.CENTER);
        revalidate();
    }

    private void showDocumentText() {
        String text = document.getText();
        if (!syncing && textComponent != null && !text.equals(textComponent.getText())) {
            syncing = true;
            try {
                textComponent.setText(text);
            } finally {
                syncing = false;
            }
        }
    }

    private void fromSwing() {
        if (syncing) {
            return;
        }
        String text = textComponent.getText();
        syncing = true;
        try {
            if (!text.equals(document.getText())) {
                ApplicationManager.getApplication().runWriteAction(() -> document.setText(text));
            }
        } finally {
            syncing = false;
        }
    }
}
