// Stand-in for IntelliJ's com.intellij.lang.properties.PropertiesFileType (Properties plug-in, not
// in kotlin-compiler): the file type of .properties files, of the host's Properties language.
package com.intellij.lang.properties;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Type Properties, extension properties; its icon is null here, unlike IntelliJ's, which has one.
 */
public class PropertiesFileType extends LanguageFileType {
    public static final PropertiesFileType INSTANCE = new PropertiesFileType();

    private PropertiesFileType() {
        super(PropertiesLanguage.INSTANCE);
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
    public String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
        return null;
    }
}
