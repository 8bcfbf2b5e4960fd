// The host's FileDocumentManager: the core's (MockFileDocumentManagerImpl in kotlin-compiler), whose documents of
// build scripts commit to their PSI (HostBuildScriptCommit), with what the IDE's document manager does and the
// core's lacks. The core saves nothing: here the documents that change are remembered until they are saved, a
// document is saved to its local file (saveDocument) and saveAllDocuments saves them all, as the IDE's do; PluginHost
// saves them all when it closes its project, as the IDE does. FileDocumentManager.requestWriting(Document, Project),
// which the core's lacks, stands here as a static helper: the IDE may ask the version control to make a read-only
// file writable; the host has none, so a document may be written when it is writable.
package com.telsaria.studio.host;

import com.intellij.mock.MockFileDocumentManagerImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

public final class HostFileDocuments extends MockFileDocumentManagerImpl {
    private static final Logger LOG = Logger.getInstance(HostFileDocuments.class);

    /** The documents handed out, each heard once. */
    private final Set<Document> heard = Collections.newSetFromMap(new WeakHashMap<>());
    /** The changed documents not saved yet, with their files. */
    private final Map<Document, VirtualFile> unsaved = new LinkedHashMap<>();

    HostFileDocuments() {
        super(HostBuildScriptCommit::document, null);
    }

    public static boolean requestWriting(Document document, Project project) {
        return document.isWritable();
    }

    @Override
    public Document getDocument(@NotNull VirtualFile file) {
        Document document = super.getDocument(file);
        boolean first;
        synchronized (unsaved) {
            first = document != null && heard.add(document);
        }
        if (first) {
            document.addDocumentListener(new DocumentListener() {
                @Override
                public void documentChanged(@NotNull DocumentEvent event) {
                    synchronized (unsaved) {
                        unsaved.put(document, file);
                    }
                }
            });
        }
        return document;
    }

    @Override
    public boolean isDocumentUnsaved(@NotNull Document document) {
        synchronized (unsaved) {
            return unsaved.containsKey(document);
        }
    }

    @Override
    public void saveDocument(@NotNull Document document) {
        VirtualFile file;
        synchronized (unsaved) {
            file = unsaved.remove(document);
        }
        // the IDE saves a local file that is still there (not an in-memory copy's)
        if (file == null || !(file.getFileSystem() instanceof CoreLocalFileSystem) || !new File(file.getPath()).isFile()) {
            return;
        }
        // in the file's line separators and charset, as the IDE writes it
        String text = document.getText();
        String separator = file.getDetectedLineSeparator();
        if (separator != null && !"\n".equals(separator)) {
            text = StringUtil.convertLineSeparators(text, separator);
        }
        try {
            LoadTextUtil.write(null, file, this, text, document.getModificationStamp());
        } catch (IOException e) {
            LOG.warn("cannot save " + file.getPath(), e);
        }
    }

    @Override
    public void saveDocumentAsIs(@NotNull Document document) {
        saveDocument(document);
    }

    /** Saves every changed document, as the IDE's FileDocumentManager.saveAllDocuments (the core's lacks it). */
    public void saveAllDocuments() {
        ArrayList<Document> documents;
        synchronized (unsaved) {
            documents = new ArrayList<>(unsaved.keySet());
        }
        documents.forEach(this::saveDocument);
    }
}
