/*
 * Reads which of eight entity listener interfaces a listener class implements, and for which
 * entity type, from the parsed implements clause into its EntityListenerSource. On each opening
 * visit of a clause built with this visitor's constants, every flag and the simple entity type are
 * cleared. They are then set again from the interfaces found, with Java and other languages
 * located by different node-type codes. The entity type comes from the first recognised interface
 * that carries a type argument.
 */
package com.telsaria.studio.backend.entitylistener;

import com.telsaria.studio.backend.ast.Token;
import com.telsaria.studio.backend.ast.SourceConstants;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTypes;
import com.telsaria.studio.backend.ast.source.NodeValues;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.EntityListenerSource;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.List;

import javax.annotation.Nullable;

public class EntityListenerClauseVisitor extends ListenerClauseVisitor {

    public EntityListenerClauseVisitor(SourceFile file, SourceConstants constants) {
        super(file, constants);
    }

    @Override
    public void visitImplementsClause(AstNode node, Token token) {
        // The cast assumes the visited file is an EntityListenerSource.
        EntityListenerSource source = (EntityListenerSource) this.file;
        // Only the opening visit does work, so each clause is processed once.
        if (token == Token.CLOSING_VISIT)
            return;
        // Skips clauses whose nodes were built with constants other than this visitor's.
        if (node.getConstants() != constants)
            return;
        // Clearing first means an interface removed from the source also drops its flag, and a
        // stale entity type does not survive.
        source.setAfterDeleteEntityListener(false);
        source.setAfterInsertEntityListener(false);
        source.setAfterUpdateEntityListener(false);
        source.setBeforeDetachEntityListener(false);
        source.setBeforeDeleteEntityListener(false);
        source.setBeforeInsertEntityListener(false);
        source.setBeforeUpdateEntityListener(false);
        source.setBeforeAttachEntityListener(false);
        source.setSimpleEntityType(null);
        List<AstNode> implementedInterfaces;
        // The two branches select interface name nodes by the node-type codes that each language's
        // tree uses.
        if (language == SourceLanguage.JAVA)
             implementedInterfaces = node.findDescendants(AstTypes.ofType(58));
        else
             implementedInterfaces = node.filterDescendants(e -> e != null && e.getType() == 87 && e.getChild(2).getType() == 19);
        for (AstNode simpleName : implementedInterfaces) {
            String listenerName = simpleName.getText();
            String entityTypeName = extractEntityType(simpleName);
            // Names are matched by their simple text, so a name outside these eight is ignored.
            // Example: implements BeforeInsertEntityListener<Order>,
            // AfterUpdateEntityListener<Customer> sets both flags and keeps Order, because a type
            // is only stored while none is set yet.
            switch (listenerName) {
                case "BeforeDetachEntityListener":
                    source.setBeforeDetachEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "BeforeInsertEntityListener":
                    source.setBeforeInsertEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "AfterInsertEntityListener":
                    source.setAfterInsertEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "BeforeUpdateEntityListener":
                    source.setBeforeUpdateEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "AfterUpdateEntityListener":
                    source.setAfterUpdateEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "BeforeDeleteEntityListener":
                    source.setBeforeDeleteEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "AfterDeleteEntityListener":
                    source.setAfterDeleteEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
                case "BeforeAttachEntityListener":
                    source.setBeforeAttachEntityListener(true);
                    if (entityTypeName != null && source.getSimpleEntityType() == null)
                        source.setSimpleEntityType(entityTypeName);
                    break;
            }
        }
    }

    /**
     * Returns the normalised first type argument of an interface name node. It returns null when
     * the interface has no type arguments or no argument has an identifier. In Java the arguments
     * follow the name as its next sibling; otherwise they are searched among its descendants by
     * node type.
     */
    @Nullable
    private String extractEntityType(AstNode implementsClause) {
        AstNode entityType = language == SourceLanguage.JAVA ? implementsClause.getNextSibling() :
                implementsClause.findFirst(AstTypes.ofType(70));
        if (entityType.getType() == grammar.typeArguments()) {
            AstNode name = entityType.findChild(AstTypes.ofType(grammar.typeArgument()))
                    .findFirst(AstTypes.ofType(grammar.identifier()));
            if (name != AstNode.EMPTY)
                return NodeValues.normalize(name.getText());
        }
        return null;
    }
}
