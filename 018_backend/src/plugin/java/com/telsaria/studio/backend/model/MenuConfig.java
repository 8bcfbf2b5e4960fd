/*
 * Pairs a parsed menu XML file with a root MenuItem that callers set after construction; getRoot
 * returns null until then.
 */
package com.telsaria.studio.backend.model;

import com.intellij.psi.xml.XmlFile;

public class MenuConfig extends CubaConfigImpl {
    private MenuItem root;

    public MenuConfig(XmlFile psiFile) {
        super(psiFile);
    }

    public MenuItem getRoot() {
        return root;
    }

    public void setRoot(MenuItem root) {
        this.root = root;
    }
}
