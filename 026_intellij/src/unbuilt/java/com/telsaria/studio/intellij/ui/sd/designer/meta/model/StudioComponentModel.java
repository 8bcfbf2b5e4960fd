/*
 * Common base for the studio designer models: its constructor fills the inherited XML name,
 * namespace URI and prefix, and it adds a documentation URL that each subclass passes through.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.model;

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

public abstract class StudioComponentModel extends ComponentModel {

    protected String documentationURL;

    protected StudioComponentModel(String xmlName, String namespaceUri,
                                   String namespacePrefix, String documentationURL) {
        this.xmlName = xmlName;
        this.namespaceUri = namespaceUri;
        this.namespacePrefix = namespacePrefix;
        this.documentationURL = documentationURL;
    }

    public String getDocumentationURL() {
        return documentationURL;
    }
}
