/*
 * Shows SQL text in an IDE text editor and, on commit, writes the edited text back as an init
 * script. The constructor wraps the text in a temporary SQL virtual file and opens an editor on
 * it. Commit reads the editor's document and passes it to the project's DDL loader under the
 * script name. Dispose releases the editor.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CodeBrowserTab implements Tab {

    private String tabName;
    private String scriptName;
    private Icon tabIcon;
    private String tabTip;
    private DdlLoader ddlLoader;
    private TextEditor textEditor;

    public CodeBrowserTab(@NotNull Project project, @NotNull String tabName, @NotNull String scriptName, @Nullable String text,
                          @Nullable Icon tabIcon, @Nullable String tabTip) {
        this.tabName = tabName;
        this.scriptName = scriptName;
        this.tabIcon = tabIcon;
        this.tabTip = tabTip;

        this.ddlLoader = DdlLoader.getInstance(project);
        // Null text becomes an empty string. The suffix keeps the temporary file's name apart from
        // the script name.
        TempSqlVirtualFile file = new TempSqlVirtualFile(scriptName + "_TempFile", Strings.nullToEmpty(text), true);
        // The cast expects the PSI-aware provider to return a TextEditor. This editor is the
        // disposable that dispose releases.
        this.textEditor = (TextEditor) PsiAwareTextEditorProvider.getInstance().createEditor(project, file);
    }

    @Override
    public String getName() {
        return tabName;
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return tabIcon;
    }

    @NotNull
    @Override
    public Component getComponent() {
        return textEditor.getComponent();
    }

    @Nullable
    @Override
    public String getTip() {
        return tabTip;
    }

    @Override
    public Tab.CommitResult commit() {
        Editor editor = textEditor.getEditor();
        String codeContent = editor.getDocument().getText();

        // Saves the whole current document text, whether or not it changed, with null as the first
        // argument.
        ddlLoader.saveInitScript(null, scriptName, codeContent);

        // Always reports one init script, whatever the text was.
        return new Tab.CommitResult(Tab.ScriptType.INIT, 1);
    }

    @Override
    public void dispose() {
        Disposer.dispose(textEditor);
    }
}
