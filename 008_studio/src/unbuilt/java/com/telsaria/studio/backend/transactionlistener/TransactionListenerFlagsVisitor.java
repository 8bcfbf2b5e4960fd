/*
 * Sets the descriptor's two transaction-listener flags to match the interfaces named in parsed
 * class source. Only the opening visit of a node of the target type does any work. That visit
 * resets both flags and then sets each one true if its interface's simple name appears among the
 * nodes found beneath it. Java sources and other sources are searched with different node filters.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.EditorSettings;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeContext;
import com.telsaria.studio.backend.resources.AbstractModelVisitor;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListenerDescriptor;

import java.util.List;

public class TransactionListenerFlagsVisitor extends AbstractModelVisitor {

    public TransactionListenerFlagsVisitor(ClassDescriptor model, EditorSettings editorSettings) {
        super(model, editorSettings);
    }

    @Override
    public void visit(Node2 node, NodeContext context) {
        TransactionListenerDescriptor listener = (TransactionListenerDescriptor) model;
        if (context == NodeContext.CLOSING_VISIT) return;

        int type = node.getType();
        if (type != targetType) return;

        // Resetting first means that once an interface is gone from the source, its flag goes back
        // to false instead of keeping an earlier true.
        listener.setAfterCompleteTransactionListener(false);
        listener.setBeforeCommitTransactionListener(false);

        List<Node2> annImplemented;
        if (language == SourceLanguage.JAVA) {
            annImplemented = node.findNodes(NodeFilters.ofType(58));
        } else {
            annImplemented = node.findMatching(cand -> cand != null && cand.getTokenType() == 87 &&
                    cand.getChild(2).getTokenType() == 19);
        }

        for (Node2 decl : annImplemented) {
            // Matching uses the bare node text, so only these exact simple names count, and any
            // other text is ignored.
            switch (decl.getText()) {
                case "AfterCompleteTransactionListener":
                    listener.setAfterCompleteTransactionListener(true);
                    break;
                case "BeforeCommitTransactionListener":
                    listener.setBeforeCommitTransactionListener(true);
                    break;
            }
        }
    }

}
