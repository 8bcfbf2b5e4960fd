// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.util.CrcUtils (not in kotlin-compiler):
// the CRC-32 of a file's content (its document's text when it is open), or null when it is gone.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

public class CrcUtils {
    private CrcUtils() {
    }

    public static Long calculateCrc(@NotNull VirtualFile file, @NotNull Project project) {
        if (!file.isValid()) {
            return null;
        }
        CRC32 crc = new CRC32();
        Document document = FileDocumentManager.getInstance().getCachedDocument(file);
        try {
            crc.update(document != null
                    ? document.getText().getBytes(StandardCharsets.UTF_8)
                    : file.contentsToByteArray());
        } catch (IOException e) {
            return null;
        }
        return crc.getValue();
    }
}
