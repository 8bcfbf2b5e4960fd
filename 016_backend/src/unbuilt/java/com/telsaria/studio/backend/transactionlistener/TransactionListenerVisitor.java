/*
 * Records which transaction listener interfaces a parsed class implements. It resets both flags on
 * the listener model, then sets each flag whose interface name appears among the class's supertype
 * nodes. Only the opening visit of the node named after the model's class does any work.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.listener.AbstractVisitor;
import com.telsaria.studio.backend.visit.JavaSyntax;
import com.telsaria.studio.backend.visit.Node;
import com.telsaria.studio.backend.visit.NodeMatchers;
import com.telsaria.studio.backend.visit.VisitType;
import com.telsaria.studio.common.model.ModuleItem;
import com.telsaria.studio.common.model.SourceLanguage;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.List;
import java.util.Objects;

public class TransactionListenerVisitor extends AbstractVisitor {

    public TransactionListenerVisitor(ModuleItem model, JavaSyntax syntax) {
        super(model, syntax);
    }

    @Override
    public void visit(Node node, VisitType type) {
        TransactionListener listener = (TransactionListener) model;

        if (type == VisitType.CLOSING_VISIT) {
            return;
        }

        // Nested or other types in the same file are skipped; only the node whose name equals
        // className is inspected.
        if (!Objects.equals(node.getName(), className))
            return;

        // Both flags are cleared first, so a supertype removed since the last parse does not stay
        // set.
        listener.setAfterCompleteTransactionListener(false);
        listener.setBeforeCommitTransactionListener(false);

        // collect the supertypes named in the class header
        List<Node> impls;
        if (language == SourceLanguage.JAVA) {
            // Java sources are matched by node type alone, while other languages need a type-87
            // node whose third child has type 19.
            impls = node.findAll(NodeMatchers.ofType(58));
        } else {
            impls = node.findAllMatching(ch -> ch != null && ch.getType() == 87 &&
                        ch.getChild(2).getType() == 19);
        }

        for (Node impl : impls) {
            // Names are compared as plain text. Other supertypes fall through untouched, and one
            // class may set both flags.
            switch (impl.getText()) {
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
