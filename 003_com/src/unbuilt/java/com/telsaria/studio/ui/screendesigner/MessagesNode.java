/*
 * Navigator node for a message pack directory within a module, created by ScreenTree for each
 * screen descriptor. equals and hashCode use only the directory path, so two nodes for the same
 * directory are equal even when their module or main flag differ. The label is the messages file
 * name, marked when the pack is the module's main one.
 */
package com.telsaria.studio.ui.screendesigner;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.container2.CategoryNode;

import java.nio.file.Path;
import java.nio.file.Paths;

class MessagesNode extends NavigatorItem {
    private Path path;
    private Module module;
    private boolean main;

    public MessagesNode(Path path, CategoryNode<SourceFile> parent, Module module, boolean main) {
        super(null, parent);
        this.module = module;
        this.path = path;
        this.main = main;
    }

    public Path getPath() {
        return path;
    }

    public Module getModule() {
        return module;
    }

    public Path resolveMessagesPath() {
        // Joins the pack directory with the messages file name to get the file the node stands
        // for.
        return Paths.get(path.toString(), Messages.getFileName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessagesNode that = (MessagesNode) o;

        // Module and the main flag are deliberately left out of equality, matching hashCode below.
        if (!path.equals(that.getPath())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // Every node in the tree shows the same file name; only the main suffix tells them apart.
        String s = Messages.getFileName();
        if (main) {
            s += " : main message pack";
        }
        return s;
    }
}
