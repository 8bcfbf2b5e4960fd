/*
 * Holds the ordered list of properties files that loadAppPropertyFiles returns for one application
 * context, keeping the given list without copying.
 */
package com.telsaria.studio.backend.metadata.context;

import com.intellij.lang.properties.psi.PropertiesFile;

import java.util.List;

public class AppPropertyFileChain {
    private final List<PropertiesFile> files;

    public AppPropertyFileChain(List<PropertiesFile> files) {
        this.files = files;
    }

    public List<PropertiesFile> getFiles() {
        return files;
    }
}
