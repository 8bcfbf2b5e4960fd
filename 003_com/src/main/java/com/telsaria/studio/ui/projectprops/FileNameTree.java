/*
 * Tree that captions each File item with its bare name, falling back to the full path when the
 * name is blank, as for a root like /; other items get empty captions.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Tree;

import java.io.File;

import org.apache.commons.lang.StringUtils;

class FileNameTree extends Tree {
    final FolderBrowseWindow owner;

    FileNameTree(FolderBrowseWindow owner) {
        super();
        this.owner = owner;
    }

    @Override
    public String getItemCaption(Object itemId) {
        if (itemId instanceof File) {
            String fileName = ((File) itemId).getName();
            return StringUtils.isNotBlank(fileName) ? fileName : itemId.toString();
        }
        return "";
    }
}
