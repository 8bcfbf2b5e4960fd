/*
 * Fills an entity listener model from a class's parsed syntax tree by reading the annotations on
 * the class's implements clause. The eight lifecycle flags and the simple entity type are cleared
 * first. Each recognised annotation name then switches its flag on, and processAnnotation pulls an
 * entity class name out of the annotation's expression. The inherited language field picks which
 * node types are searched, both for annotations and for their expressions.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AstNames;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.printer.AstTextExtractor;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.SourceElement;

import java.util.List;

import javax.annotation.Nullable;

public class EntityListenerAstVisitor extends ClassInfoVisitor {

    public EntityListenerAstVisitor(SourceElement sourceElement, AstNames names) {
        super(sourceElement, names);
    }

    @Override
    public void visitImplementsClause(AstNode node, Visitor.VisitType type) {
        // The inherited model is cast without a check, so this visitor only works when that model
        // is an EntityListener.
        EntityListener listener = (EntityListener) listenerModel;
        // Work happens on the opening visit only; the closing visit of the same node returns at
        // once.
        if (type == Visitor.VisitType.CLOSING_VISIT)
            return;

        // Only the implements clause that belongs directly to the class node being described is
        // read; clauses elsewhere in the tree are skipped.
        if (node.getParent() != classNode)
            return;

        // Resetting every flag before scanning means an annotation removed from the source shows
        // as off after the next visit.
        listener.setAfterDeleteEntityListener(false);
        listener.setAfterInsertEntityListener(false);
        listener.setAfterUpdateEntityListener(false);
        listener.setBeforeDetachEntityListener(false);
        listener.setBeforeDeleteEntityListener(false);
        listener.setBeforeInsertEntityListener(false);
        listener.setBeforeUpdateEntityListener(false);
        listener.setBeforeAttachEntityListener(false);
        listener.setSimpleEntityType(null);

        List<AstNode> annotations;
        if (language == Language.JAVA) {
            annotations = node.findChildren(AstTokenType.of(58));
        }
        else {
            annotations = node.findChildrenWhere(child -> {
                return child != null &&
                        child.getType() == 87 && child.getChild(2).getType() == 19;
            });
        }

        // Annotations are handled in tree order, and the first one that yields an entity type
        // fixes simpleEntityType. For example, BeforeInsertEntityListener naming Order followed by
        // AfterUpdateEntityListener naming Customer sets both flags and leaves the type as Order.
        // Names outside the switch are ignored.
        for (AstNode annotation : annotations) {
            String annotationName = annotation.getText();
            String entityType = processAnnotation(annotation);
            switch (annotationName) {
                case "BeforeDetachEntityListener":
                    listener.setBeforeDetachEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "BeforeInsertEntityListener":
                    listener.setBeforeInsertEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "AfterInsertEntityListener":
                    listener.setAfterInsertEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "BeforeUpdateEntityListener":
                    listener.setBeforeUpdateEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "AfterUpdateEntityListener":
                    listener.setAfterUpdateEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "BeforeDeleteEntityListener":
                    listener.setBeforeDeleteEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "AfterDeleteEntityListener":
                    listener.setAfterDeleteEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                case "BeforeAttachEntityListener":
                    listener.setBeforeAttachEntityListener(true);
                    if (entityType != null && listener.getSimpleEntityType() == null)
                        listener.setSimpleEntityType(entityType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the simple class name found in the annotation's expression, or null when that
     * expression is not a class node or has no identifier under its name token. Java takes the
     * annotation's first child as the expression; other languages search for a child of a
     * different node type.
     */
    @Nullable
    private String processAnnotation(AstNode annotation) {
        AstNode exprNode = language == Language.JAVA ? annotation.getFirstChild() : annotation.findChild(AstTokenType.of(70));
        if (exprNode.getType() == astSource.getClassNodeType()) {
            AstNode refNode = exprNode.findDirectChild(AstTokenType.of(astSource.getNameTokenType()))
                    .findChild(AstTokenType.of(astSource.getIdentTokenType()));
            // A missing identifier shows up as NULL_NODE rather than null, so comparing against
            // that sentinel decides between returning the text and null.
            if (refNode != AstNode.NULL_NODE) {
                return AstTextExtractor.extract(refNode.getText());
            }
        }
        return null;
    }
}
