/*
 * Wraps an XML config file and also holds the root of a menu item tree, which stays null until
 * setRoot is called.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.menu.PsiMenuItem;
import com.intellij.psi.xml.XmlFile;

public class MenuConfig extends CubaConfigImpl {

    private PsiMenuItem root;

    public MenuConfig(XmlFile config) {
        super(config);
    }

    public PsiMenuItem getRoot() {
        return root;
    }

    public void setRoot(PsiMenuItem root) {
        this.root = root;
    }
}
