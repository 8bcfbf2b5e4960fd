package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceTokens;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.SourceType;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Sets an EntityListener's callback flags and simple entity type from the interfaces its main class
 * implements (written after the 010 EntityListenerAstVisitor variant).
 */
public class EntityListenerLoadVisitor extends AbstractListenerLoadVisitor {

    public EntityListenerLoadVisitor(AbstractListener listener, SourceTokens sourceTokens) {
        super(listener, sourceTokens);
    }

    @Override
    public void visitImplementsClause(AstNode node, Visitor.VisitType visit) {
        EntityListener entityListener = (EntityListener) listener;

        // Acts on the opening visit only. Implements clauses of nested classes are ignored.
        if (visit == Visitor.VisitType.CLOSING_VISIT) {
            return;
        }
        if (node.getParent() != mainClassDef) {
            return;
        }

        // All flags and the entity type are reset first, so an interface dropped from the source
        // clears its flag on reparse.
        entityListener.setAfterDeleteEntityListener(false);
        entityListener.setAfterInsertEntityListener(false);
        entityListener.setAfterUpdateEntityListener(false);
        entityListener.setBeforeDetachEntityListener(false);
        entityListener.setBeforeDeleteEntityListener(false);
        entityListener.setBeforeInsertEntityListener(false);
        entityListener.setBeforeUpdateEntityListener(false);
        entityListener.setBeforeAttachEntityListener(false);
        entityListener.setSimpleEntityType(null);

        List<AstNode> interfaces;
        if (sourceType == SourceType.JAVA) {
            interfaces = node.findChildren(AstNodePredicates.type(58));
        } else {
            // identifier tokens whose grandparent node is of type 19
            interfaces = node.findAll(candidate -> candidate != null && candidate.getType() == 87
                    && candidate.getNthParent(2).getType() == 19);
        }

        for (AstNode interfaceNode : interfaces) {
            String entityType = getEntityType(interfaceNode);
            boolean known = true;
            switch (interfaceNode.getText()) {
                case "BeforeDetachEntityListener":
                    entityListener.setBeforeDetachEntityListener(true);
                    break;
                case "BeforeInsertEntityListener":
                    entityListener.setBeforeInsertEntityListener(true);
                    break;
                case "AfterInsertEntityListener":
                    entityListener.setAfterInsertEntityListener(true);
                    break;
                case "BeforeUpdateEntityListener":
                    entityListener.setBeforeUpdateEntityListener(true);
                    break;
                case "AfterUpdateEntityListener":
                    entityListener.setAfterUpdateEntityListener(true);
                    break;
                case "BeforeDeleteEntityListener":
                    entityListener.setBeforeDeleteEntityListener(true);
                    break;
                case "AfterDeleteEntityListener":
                    entityListener.setAfterDeleteEntityListener(true);
                    break;
                case "BeforeAttachEntityListener":
                    entityListener.setBeforeAttachEntityListener(true);
                    break;
                default:
                    // Other interfaces leave the model unchanged.
                    known = false;
                    break;
            }
            // The entity type comes from the first listener interface that names one.
            if (known && entityType != null && entityListener.getSimpleEntityType() == null) {
                entityListener.setSimpleEntityType(entityType);
            }
        }
    }

    /**
     * The entity named in the interface's type arguments, e.g. "Customer" for
     * BeforeInsertEntityListener&lt;Customer&gt;; null without type arguments. Java keeps the type
     * arguments right after the interface name, Groovy under it.
     */
    @Nullable
    private String getEntityType(AstNode interfaceNode) {
        AstNode typeArguments = sourceType == SourceType.JAVA
                ? interfaceNode.getNextSibling()
                : interfaceNode.findChild(AstNodePredicates.type(sourceTokens.typeArguments()));
        if (typeArguments.getType() != sourceTokens.typeArguments()) {
            return null;
        }
        AstNode ident = typeArguments.find(AstNodePredicates.type(sourceTokens.ident()));
        return ident == AstNode.NOT_FOUND ? null : ident.getText();
    }
}
