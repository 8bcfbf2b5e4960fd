/*
 * Config wrapper for a REST query XML document that adds nothing to CubaConfigImpl.
 */
package com.telsaria.studio.backend.model;

import com.intellij.psi.xml.XmlFile;

public class RestQueryConfig extends CubaConfigImpl {

    public RestQueryConfig(XmlFile document) {
        super(document);
    }

}
