/*
 * Tree item standing for the default messages properties file of a screen package. It keeps the
 * package directory path, the package tree node it hangs under and the owning module, and
 * ScreenTree builds a fresh one each time it lists a package's children.
 */
package com.telsaria.studio.ui.screennavigator;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.util.TreeNode;

import java.nio.file.Path;
import java.nio.file.Paths;

class MessagesNode {

    private Path path;
    private TreeNode<Screen> parentNode;
    private Module module;

    public MessagesNode(Path path, TreeNode<Screen> parentNode, Module module) {
        this.module = module;
        this.path = path;
        this.parentNode = parentNode;
    }

    public Path getPath() {
        return path;
    }

    public TreeNode<Screen> getParentNode() {
        return parentNode;
    }

    public Module getModule() {
        return module;
    }

    public Path getMessagesPath() {
        // Joins the stored directory path with the default messages file name that Messages
        // supplies.
        return Paths.get(path.toString(), Messages.getDefaultMsgProperties());
    }

    /**
     * Equality and hash use only the path, so nodes rebuilt for the same directory match each
     * other whatever their parent node or module.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessagesNode that = (MessagesNode) o;

        if (!path.equals(that.getPath())) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    /**
     * Every messages node shows the same caption: the default properties file name.
     */
    @Override
    public String toString() {
        return Messages.getDefaultMsgProperties();
    }
}
