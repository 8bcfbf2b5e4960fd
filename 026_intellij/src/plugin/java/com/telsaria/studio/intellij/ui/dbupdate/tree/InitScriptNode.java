/*
 * Tree node that shows one init SQL script of a data store in an IDE text editor. On commit it
 * writes the edited text back through DdlLoader under the script's file name. The editor is
 * created once, in the constructor, on a temporary SQL virtual file, and is released in dispose.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tree;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.util.TempSqlVirtualFile;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

import org.apache.commons.lang3.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InitScriptNode extends AbstractScriptNode {

    private final TextEditor textEditor;
    /**
     * File name passed to saveInitScript, such as "10.create-db.sql".
     */
    private String scriptName;
    /**
     * Initial script text; commit reads the editor's document, not this field.
     */
    private String code;

    public InitScriptNode(@NotNull Project project, @NotNull String caption, @NotNull String scriptName, String code) {
        super(project, caption);
        this.scriptName = scriptName;
        this.code = code;
        // Spaces become underscores and six random characters are added, so nodes with equal
        // captions get distinct temp file names. Example: "Base init" becomes "Base_init" plus six
        // characters plus "_TempFile". Null code becomes empty text.
        TempSqlVirtualFile virtualFile = new TempSqlVirtualFile(caption.replace(' ', '_') + RandomStringUtils.randomAlphanumeric(6) + "_TempFile", Strings.nullToEmpty(code), true);
        textEditor = ((TextEditor) PsiAwareTextEditorProvider.getInstance().createEditor(project, virtualFile));
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Nullable
    @Override
    public JComponent getComponent() {
        // Returns the same editor component on every call.
        return textEditor.getComponent();
    }

    @Override
    public CommitResult commit(RdbmsStore mainDataStore) {
        // Reads the live document, so any edits the user made in the editor are saved.
        String codeToSave = textEditor.getEditor().getDocument().getText();
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        // The target store comes from the nearest FolderNode, or the main store when there is no
        // folder above.
        ddlLoader.saveInitScript(getDatStore(), scriptName, codeToSave);
        // Each init node commits exactly one INIT script.
        return new CommitResult(ScriptType.INIT, 1);
    }

    @Override
    public void dispose() {
        // Releases the editor created in the constructor.
        Disposer.dispose(textEditor);
    }
}
