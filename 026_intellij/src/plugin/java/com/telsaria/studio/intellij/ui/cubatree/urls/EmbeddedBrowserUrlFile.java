/*
 * A read-only in-memory virtual file that carries a URL and stands in for it in the editor, so
 * that a browser editor can be opened on it.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.intellij.openapi.fileTypes.ex.FakeFileType;
import com.intellij.testFramework.LightVirtualFile;

import org.jetbrains.annotations.NotNull;

public class EmbeddedBrowserUrlFile extends LightVirtualFile {

    private final String url;
    private static final FakeFileType TYPE = new EmbeddedBrowserUrlFileType();

    public EmbeddedBrowserUrlFile(String name, String url) {
        // The URL text also serves as the file's content, and every instance shares the single
        // static file type.
        super(name, TYPE, url);
        setWritable(false);
        this.url = url;
    }

    @NotNull
    @Override
    public String getUrl() {
        // This returns the stored web address, not the virtual file system URL that the superclass
        // would build.
        return this.url;
    }

}
