/*
 * Entity subtype that adds nothing beyond passing a package name and a name to its parent.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.model.Entity;

/**
 * Represents a named object.
 */
public class NamedItem extends Entity {

    public NamedItem() {
    }

    public NamedItem(String packageName, String name) {
        super(packageName, name);
    }
}
