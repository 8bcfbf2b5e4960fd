/*
 * Sets the two interface flags of a transaction listener model while its parsed syntax tree is
 * walked. Only the implements clause of the main class is used, and only on the opening visit.
 * Both flags are reset first, then set for each interface named AfterCompleteTransactionListener
 * or BeforeCommitTransactionListener. Java and non-Java sources are searched with different
 * node-type tests.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceTokens;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.listener.AbstractListenerLoadVisitor;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.List;

public class TransactionListenerLoadVisitor extends AbstractListenerLoadVisitor {

    public TransactionListenerLoadVisitor(AbstractListener listener, SourceTokens sourceTokens) {
        super(listener, sourceTokens);
    }

    @Override
    public void visitImplementsClause(AstNode node, Visitor.VisitType visit) {
        TransactionListener transactionListener = (TransactionListener) listener;

        if (visit == Visitor.VisitType.CLOSING_VISIT) {
            return;
        }
        // Implements clauses that belong to any other class in the file are ignored.
        if (node.getParent() != mainClassDef) {
            return;
        }

        // Resetting first means an interface removed from the source also clears its flag on
        // reload.
        transactionListener.setAfterCompleteTransactionListener(false);
        transactionListener.setBeforeCommitTransactionListener(false);

        List<AstNode> interfaces;
        if (sourceType == SourceType.JAVA) {
            interfaces = node.findChildren(AstNodePredicates.type(58));
        } else {
            // identifier tokens whose grandparent node is of type 19
            interfaces = node.findAll(candidate -> candidate != null && candidate.getType() == 87
                    && candidate.getNthParent(2).getType() == 19);
        }

        for (AstNode interfaceNode : interfaces) {
            String interfaceName = interfaceNode.getText();
            // Names are compared exactly as the node text; any other interface leaves the flags
            // unchanged.
            switch (interfaceName) {
                case "AfterCompleteTransactionListener":
                    transactionListener.setAfterCompleteTransactionListener(true);
                    break;
                case "BeforeCommitTransactionListener":
                    transactionListener.setBeforeCommitTransactionListener(true);
                    break;
                default:
                    break;
            }
        }
    }


}
