/*
 * A package-name input built as an editable combo box over a Java code fragment, with a browse
 * button that opens a package chooser. At construction the combo is filled from the recent entries
 * stored under the given key, and the starting text is put at the top. The inner editor has code
 * highlighting turned off, so a package name that is only partly typed is not shown as an error.
 * Text read back is trimmed, and the chooser writes its qualified name straight into the combo.
 */
package com.telsaria.studio.intellij.ui.component;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.util.PackageChooserDialog;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPackage;
import com.intellij.ui.ComboboxEditorTextField;
import com.intellij.ui.EditorComboBox;
import com.intellij.ui.JavaReferenceEditorUtil;
import com.intellij.ui.RecentsManager;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ArrayUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class SPackageNameReferenceEditorCombo extends ComponentWithBrowseButton<EditorComboBox> implements TextAccessor {
    public SPackageNameReferenceEditorCombo(String text, @NotNull final Project project,
                                            String _recentsKey, String _dialogTitle) {
        // A null text is turned into an empty document. The code fragment treats everything as
        // visible, so references to any package can be completed.
        super(new MyEditorComboBox( JavaReferenceEditorUtil.createDocument(StringUtil.isEmpty(text) ? "" : text, project, false,
                JavaCodeFragment.VisibilityChecker.EVERYTHING_VISIBLE), project, StdFileTypes.JAVA), null);

        // Recent entries are shared across the project under the given key; if there are none, the
        // history stays empty.
        java.util.List recentsRaw = RecentsManager.getInstance(project).getRecentEntries(_recentsKey);
        if (recentsRaw != null) {
            String[] recents = ArrayUtil.toStringArray(recentsRaw);
            setHistory(recents);
        }

        // A non-empty text is put first in the history. An empty string clears the selection. For
        // null, neither step runs.
        if (text != null && text.length() > 0) {
            prependItem(text);
        } else if (text != null) {
            getChildComponent().setSelectedItem(null);
        }
        addActionListener(e -> {
            final PackageChooserDialog dialog = new PackageChooserDialog(_dialogTitle, project);
            // The dialog opens on the package currently typed; the text is trimmed by getText.
            dialog.selectPackage(getText());
            // On cancel, or when no package is chosen, the combo text is left unchanged.
            if (dialog.showAndGet()) {
                final PsiPackage psiPackage = dialog.getSelectedPackage();
                if (psiPackage != null) {
                    final String name = psiPackage.getQualifiedName();
                    setText(name);
                }
            }
        });
    }

    @Override
    public String getText() {
        // Leading and trailing spaces are cut, so a padded entry such as " com.x " is returned as
        // "com.x".
        return getChildComponent().getText().trim();
    }

    @Override
    public void setText(final String text) {
        getChildComponent().setText(text);
    }

    public void setHistory(String[] items) {
        getChildComponent().setHistory(items);
    }

    public void prependItem(String item) {
        getChildComponent().prependItem(item);
    }

    /**
     * Returns the whole combo box and not only its inner editor.
     */
    public JComponent getTextField() {
        return getChildComponent();
    }

    // Combo box whose editor has code highlighting switched off
    public static class MyEditorComboBox  extends EditorComboBox {
        /**
         * Project services are fetched once and then reused each time an editor is created.
         */
        final PsiDocumentManager psiDocumentManager;
        final DaemonCodeAnalyzer daemonCodeAnalyzer;

        MyEditorComboBox(Document document, Project project,FileType fileType) {
            super(document, project, fileType);
            psiDocumentManager = PsiDocumentManager.getInstance(this.getProject());
            daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(getProject());
        }
        @Override
        protected ComboboxEditorTextField createEditorTextField(final Document document, Project project, FileType fileType, boolean isViewer) {
            // Each combo editor is created through this subclass, so highlighting is turned off
            // for every editor the combo makes.
            return new ComboboxEditorTextField(document, project, fileType, isViewer) {
                @Override
                @NotNull
                protected EditorEx createEditor() {
                    EditorEx editor = super.createEditor();
                    PsiFile psiFile = psiDocumentManager.getPsiFile(getDocument());
                    // If the document has no PSI file, highlighting is left as it is.
                    if (psiFile != null)
                        daemonCodeAnalyzer.setHighlightingEnabled(psiFile, false);
                    return editor;
                }
            };
        }
    }

}
