/*
 * Carries an array of tree nodes through Swing drag and drop under a single JVM-local
 * object-reference flavor, so the receiver gets the held array object rather than a serialized
 * copy. getComponentNodes is the reading side: it asks any Transferable for that flavor and keeps
 * only the ComponentTreeNode elements.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.tree.DefaultMutableTreeNode;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class DefaultMutableTreeNodeTransferable implements Transferable {

    public static final DataFlavor DATA_FLAVOR = new DataFlavor(
            "application/x-java-jvm-local-objectref;class=\"" + DefaultMutableTreeNode[].class.getName() + "\"",
            "Java Object");

    DefaultMutableTreeNode[] nodes;

    public DefaultMutableTreeNodeTransferable(DefaultMutableTreeNode[] nodes) {
        this.nodes = nodes;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DATA_FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DATA_FLAVOR.equals(flavor);
    }

    @NotNull
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return nodes;
    }

    /**
     * Any failure, such as an unsupported flavor or a payload that is not a node array, gives an
     * empty array instead of an exception. Elements of other node types are dropped by select.
     */
    public static ComponentTreeNode[] getComponentNodes(Transferable transferable) {
        try {
            Object o = transferable.getTransferData(DATA_FLAVOR);
            return StreamEx.of(((DefaultMutableTreeNode[]) o))
                    .select(ComponentTreeNode.class).toArray(new ComponentTreeNode[0]);
        } catch (Exception e) {
            return new ComponentTreeNode[0];
        }
    }
}
