/*
 * Orders modules by the natural String order of their descriptions; ScreenTree uses it to sort its
 * module root keys.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.model.Module;

import java.util.Comparator;

class ModuleComparator implements Comparator {

    final ScreenTree tree;

    ModuleComparator(ScreenTree tree) {
        this.tree = tree;
    }

    public int compareByDescription(Module module1, Module module2) {
        return module1.getDescription().compareTo(module2.getDescription());
    }

    /**
     * Both arguments are cast to Module, so any other object type throws ClassCastException.
     */
    @Override
    public int compare(Object object1, Object object2) {
        return compareByDescription((Module) object1, (Module) object2);
    }
}
