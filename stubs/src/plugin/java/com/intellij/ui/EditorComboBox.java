// Stand-in for IntelliJ's com.intellij.ui.EditorComboBox (not in kotlin-compiler): an editable Swing combo
// box of history strings whose editor is the EditorTextField (createEditorTextField) over the code's
// document; choosing an item puts it in the document.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class EditorComboBox extends JComboBox<String> implements TextAccessor {
    private final Project project;
    private final EditorTextField editorField;

    public EditorComboBox(Document document, Project project, FileType fileType) {
        this(document, project, fileType, false);
    }

    public EditorComboBox(Document document, Project project, FileType fileType, boolean isViewer) {
        super(new DefaultComboBoxModel<>());
        this.project = project;
        this.editorField = createEditorTextField(document, project, fileType, isViewer);
        setEditable(true);
        setEditor(new ComboBoxEditor() {
            @Override
            public Component getEditorComponent() {
                return editorField;
            }

            @Override
            public void setItem(Object item) {
                if (item != null && !item.toString().equals(editorField.getText())) {
                    editorField.setText(item.toString());
                }
            }

            @Override
            public Object getItem() {
                return editorField.getText();
            }

            @Override
            public void selectAll() {
                editorField.getComponent().selectAll();
            }

            @Override
            public void addActionListener(ActionListener l) {
            }

            @Override
            public void removeActionListener(ActionListener l) {
            }
        });
    }

    protected ComboboxEditorTextField createEditorTextField(Document document, Project project, FileType fileType,
                                                            boolean isViewer) {
        return new ComboboxEditorTextField(document, project, fileType, isViewer);
    }

    public Project getProject() {
        return project;
    }

    public EditorTextField getEditorTextField() {
        return editorField;
    }

    public Document getDocument() {
        return editorField.getDocument();
    }

    @Override
    public String getText() {
        return editorField.getText();
    }

    @Override
    public void setText(String text) {
        editorField.setText(text);
    }

    public void setHistory(@NotNull String[] history) {
        setModel(new DefaultComboBoxModel<>(history));
    }

    public void prependItem(@NotNull String item) {
        DefaultComboBoxModel<String> model = (DefaultComboBoxModel<String>) getModel();
        model.removeElement(item);
        model.insertElementAt(item, 0);
        model.setSelectedItem(item);
        setText(item);
    }
}
