/*
 * Tree that captions File items by their last name element, or by the full path when that name is
 * blank.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Tree;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class FileTree extends Tree {
    final WorkspaceBrowseWindow window;

    public FileTree(WorkspaceBrowseWindow window) {
        this.window = window;
    }

    @Override
    public String getItemCaption(Object itemId) {
        if (itemId instanceof File) {
            String name = ((File) itemId).getName();
            // A root such as / has an empty name, so its caption becomes "/"; items that are not
            // Files get an empty caption.
            return StringUtils.isNotBlank(name) ? name : itemId.toString();
        }
        return "";
    }
}
