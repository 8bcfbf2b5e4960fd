// The IDE's commit of a build script's or XML file's document to its PSI, which the core's document manager does
// not do (its commit processor commits nothing): when the plug-in sets the text of a Groovy file's document
// (build.gradle, settings.gradle) or an XML file's (a descriptor that the import has read, such as
// app-component.xml), the file is reparsed from the document at once, so that its PSI reads as the document does.
// PluginHost makes the documents of files with it.
package com.telsaria.studio.host;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.BlockSupportImpl;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.DiffLog;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

final class HostBuildScriptCommit implements DocumentListener {
    private HostBuildScriptCommit() {
    }

    /** A document of the text that commits its changes to its build script's PSI. */
    static Document document(CharSequence text) {
        DocumentImpl document = new DocumentImpl(text);
        document.addDocumentListener(new HostBuildScriptCommit());
        return document;
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            PsiFile file = PsiDocumentManager.getInstance(project).getCachedPsiFile(event.getDocument());
            if ((file instanceof GroovyFile || file instanceof XmlFile) && file.getNode() != null) {
                commit(project, file, event.getDocument().getImmutableCharSequence());
            }
        }
    }

    /** Reparses the file from the text, when its tree reads otherwise (a change the PSI made itself does not). */
    private static void commit(Project project, PsiFile file, CharSequence text) {
        CharSequence tree = file.getNode().getChars();
        if (StringUtil.equals(tree, text)) {
            return;
        }
        DiffLog changes = new BlockSupportImpl().reparseRange(file, file.getNode(), new TextRange(0, tree.length()), text,
                new EmptyProgressIndicator(), tree);
        // the tree takes the changes as the document has them already (no PSI-to-document transaction)
        DebugUtil.performPsiModification("host commit", () -> changes.performActualPsiChange(file));
        ((PsiModificationTrackerImpl) PsiManager.getInstance(project).getModificationTracker()).incCounter();
    }
}
