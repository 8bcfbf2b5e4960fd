/*
 * Tree whose captions show each file's own name instead of its full path; items that are not files
 * get an empty caption.
 */
package com.telsaria.studio.ui.pm;

import com.vaadin.ui.Tree;

import java.io.File;

import org.apache.commons.lang.StringUtils;

class ProjectFileTree extends Tree {
    final BaseProjectSelectionWindow window;

    ProjectFileTree(BaseProjectSelectionWindow window) {
        super();
        this.window = window;
    }

    @Override
    public String getItemCaption(Object itemId) {
        if (itemId instanceof File) {
            String name = ((File) itemId).getName();
            // Filesystem roots such as / have an empty name, so their full path string is shown
            // instead.
            return StringUtils.isNotBlank(name) ? name : itemId.toString();
        }
        return "";
    }
}
