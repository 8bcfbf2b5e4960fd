package com.telsaria.studio.intellij.metadata;

import java.util.Collections;
import java.util.List;

public class HardcodedProjectBeans {
    /**
     * Returns the fully qualified names of project beans that the bean scan does not find. The tree
     * names no such bean, and the bean scan finds the project's beans, so the list is empty.
     */
    public static List<String> get() {
        return Collections.emptyList();
    }
}
