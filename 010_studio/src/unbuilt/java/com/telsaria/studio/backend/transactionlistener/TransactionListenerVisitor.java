/*
 * During the AST walk, reads which of the two transaction listener interfaces a class implements
 * and records each as a flag on the TransactionListener model.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.AstNames;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.listener.ClassInfoVisitor;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.List;

public class TransactionListenerVisitor extends ClassInfoVisitor {

    public TransactionListenerVisitor(SourceElement listener, AstNames names) {
        super(listener, names);
    }

    @Override
    public void visitImplementsClause(AstNode node, VisitType type) {
        TransactionListener transactionListener = (TransactionListener) listenerModel;
        if (type == VisitType.CLOSING_VISIT)
            return;
        if (node.getOwnerClass() != classNode)
            return;

        transactionListener.setAfterCompleteTransactionListener(false);
        transactionListener.setBeforeCommitTransactionListener(false);

        List<AstNode> children;
        if (language == Language.JAVA) {
            children = node.getChildren(AstTokenType.of(58));
        } else {
            children = node.findChildren(candidate -> candidate != null
                    && candidate.getType() == 87
                    && candidate.getChild(2).getType() == 19
            );
        }

        for (AstNode child : children) {
            switch (child.getText()) {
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
