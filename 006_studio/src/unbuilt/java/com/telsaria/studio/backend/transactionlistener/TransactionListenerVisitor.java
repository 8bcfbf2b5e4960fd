/*
 * Sets two flags on a transaction listener element to record which of two listener interfaces a
 * class implements. Only opening visits of direct children of the class node count. The first such
 * child resets both flags, and any child holding a matching interface node sets the flag that node
 * names.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.source.AbstractSourceVisitor;
import com.telsaria.studio.backend.traversal.Node;
import com.telsaria.studio.backend.traversal.NodeFilters;
import com.telsaria.studio.backend.traversal.ParserAdapter;
import com.telsaria.studio.backend.traversal.VisitKind;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.List;

public class TransactionListenerVisitor extends AbstractSourceVisitor {

    public TransactionListenerVisitor(SourceElement bean, ParserAdapter adapter) {
        super(bean, adapter);
    }

    @Override
    public void visit(Node node, VisitKind kind) {
        TransactionListener transactionListener = (TransactionListener) element;

        if (kind == VisitKind.CLOSING_VISIT)
            return;

        if (node.getParent() != classNode) {
            return;
        }

        // The reset happens only on the first child, so a flag set by one child is not cleared by
        // a later sibling, while each new pass over the class starts from false.
        if (node == classNode.getChild(0)) {
            transactionListener.setAfterCompleteTransactionListener(false);
            transactionListener.setBeforeCommitTransactionListener(false);
        }

        List<Node> interfaces = null;
        // Java sources take the direct children of node type 58; other languages search the whole
        // subtree for type-87 nodes whose third child is of type 19.
        if (language == SourceType.JAVA) {
            interfaces = node.getChildren(NodeFilters.ofType(58));
        } else {
            interfaces = node.findAll(item ->
                    item != null && item.getType() == 87 &&
                            item.getChild(2).getType() == 19);
        }

        for (Node iface : interfaces) {
            // Any other interface name is ignored.
            switch (iface.getText()) {
                case "AfterCompleteTransactionListener":
                    transactionListener.setAfterCompleteTransactionListener(true);
                    break;
                case "BeforeCommitTransactionListener":
                    transactionListener.setBeforeCommitTransactionListener(true);
                    break;
            }
        }
    }
}
