// Stand-in for IntelliJ's com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter (IDE
// platform, not in kotlin-compiler): an index input filter that takes the files of the given types.
package com.intellij.util.indexing;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class DefaultFileTypeSpecificInputFilter implements FileBasedIndex.InputFilter {
    private final FileType[] myFileTypes;

    public DefaultFileTypeSpecificInputFilter(@NotNull FileType... fileTypes) {
        myFileTypes = fileTypes;
    }

    @Override
    public boolean acceptInput(@NotNull VirtualFile file) {
        FileType fileType = file.getFileType();
        for (FileType type : myFileTypes) {
            if (type.equals(fileType)) {
                return true;
            }
        }
        return false;
    }
}
