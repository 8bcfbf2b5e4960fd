// Stands in for FileDocumentManager.requestWriting(Document, Project), which the IDE's
// FileDocumentManager has and the core's in kotlin-compiler lacks: the IDE may ask the version
// control to make a read-only file writable; the host has none, so a document may be written when
// it is writable.
package com.telsaria.studio.host;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public final class HostFileDocuments {
    private HostFileDocuments() {
    }

    public static boolean requestWriting(Document document, Project project) {
        return document.isWritable();
    }
}
