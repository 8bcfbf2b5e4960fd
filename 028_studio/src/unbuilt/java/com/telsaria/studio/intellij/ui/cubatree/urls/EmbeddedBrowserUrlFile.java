/*
 * Temporary virtual file holding a URL string; the editor and icon providers in this package match
 * it by class, not by its "embdurl" extension.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.backend.util.TempVirtualFile;

import org.jetbrains.annotations.NotNull;

public class EmbeddedBrowserUrlFile extends TempVirtualFile {

    private static final String EXTENSION = "embdurl";

    private final String url;

    public EmbeddedBrowserUrlFile(String name, String url) {
        super(name, url, EXTENSION, false);
        this.url = url;
    }

    @Override
    @NotNull
    public String getUrl() {
        return url;
    }
}
