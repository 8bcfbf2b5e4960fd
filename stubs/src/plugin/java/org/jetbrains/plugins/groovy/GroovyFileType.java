// Stand-in for the Groovy plug-in's org.jetbrains.plugins.groovy.GroovyFileType (not in kotlin-compiler):
// the file type of the host's Groovy language, which PluginHost registers for .gradle build scripts.
package org.jetbrains.plugins.groovy;

import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class GroovyFileType extends LanguageFileType {
    public static final GroovyFileType INSTANCE = new GroovyFileType();

    private GroovyFileType() {
        super(GroovyLanguage.INSTANCE);
    }

    @NotNull
    @Override
    public String getName() {
        return "Groovy";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Groovy";
    }

    @NotNull
    public String getDefaultExtension() {
        return "groovy";
    }

    @Override
    public Icon getIcon() {
        return null;
    }
}
