// Stand-in for IntelliJ's com.intellij.lang.properties.PropertiesFileType (Properties plug-in, not
// in kotlin-compiler): the file type of .properties files; the callers only use INSTANCE.
package com.intellij.lang.properties;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class PropertiesFileType implements FileType {
    public static final PropertiesFileType INSTANCE = new PropertiesFileType();

    private PropertiesFileType() {
    }

    @NotNull
    @Override
    public String getName() {
        return "Properties";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Properties";
    }

    @NotNull
    public String getDefaultExtension() {
        return "properties";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    @Override
    public String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
        return null;
    }
}
