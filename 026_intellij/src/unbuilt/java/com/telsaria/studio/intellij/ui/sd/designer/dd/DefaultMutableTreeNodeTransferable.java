/*
 * Wraps dragged tree nodes for drag and drop within one JVM, so the drop target receives the same
 * node objects. The single flavor pairs the JVM-local object reference MIME type with the
 * DefaultMutableTreeNode array class. getComponentNodes reads that array back and keeps only the
 * ComponentTreeNode entries.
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

    public static final DataFlavor DATA_FLAVOR =
            new DataFlavor(String.format("application/x-java-jvm-local-objectref;class=\"%s\"",
                    DefaultMutableTreeNode[].class.getName()),
                    "Java Object");


    /**
     * Returned as-is by getTransferData; the array is not copied.
     */
    DefaultMutableTreeNode[] nodes;


    public DefaultMutableTreeNodeTransferable(DefaultMutableTreeNode[] nodes) {
        this.nodes = nodes;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{DATA_FLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DATA_FLAVOR.equals(flavor);
    }

    @NotNull
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);

        return nodes;
    }

    /**
     * Any failure, such as an unsupported flavor or a wrong data type, yields an empty array
     * instead of an exception.
     */
    public static ComponentTreeNode[] getComponentNodes(Transferable transferable) {
        try {
            return StreamEx.of((DefaultMutableTreeNode[]) transferable.getTransferData(DATA_FLAVOR))
                    .select(ComponentTreeNode.class)
                    .toArray(new ComponentTreeNode[0]);
        } catch (Exception e) {
            return new ComponentTreeNode[0];
        }
    }
}
