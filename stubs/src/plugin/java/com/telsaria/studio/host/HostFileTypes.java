// Stands in for FileType.getDefaultExtension(), which the IDE's FileType interface declares and the
// core's in kotlin-compiler lacks (its file types, JavaFileType and KotlinFileType among them, still
// have the method): the extension that the file type declares.
package com.telsaria.studio.host;

import com.intellij.openapi.fileTypes.FileType;

public final class HostFileTypes {
    private HostFileTypes() {
    }

    public static String getDefaultExtension(FileType fileType) {
        try {
            return (String) fileType.getClass().getMethod("getDefaultExtension").invoke(fileType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(fileType.getName() + " declares no default extension", e);
        }
    }
}
