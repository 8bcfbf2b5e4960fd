/*
 * Static helpers for Groovy AST trees and the source text they came from. They look up children
 * and descendants by numeric node type, read identifier text, compute offsets around nodes and
 * edit a StringBuilder in place. findChild-based lookups see only direct children, while
 * find-based ones search all descendants. The edit helpers take each node's location in the
 * current text at call time, so offsets computed before an edit no longer match the text after it.
 */
package com.telsaria.studio.backend.ast2;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.common.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GroovyAstUtils {

    /**
     * Starts at the node's first child, or at the node itself if it has none, then steps back over
     * at most four spaces, one '\n' and one '\r'. For "a\r\n    int x" with the node at 7, it
     * passes four spaces to reach 3, then the '\n' and the '\r', and returns 1.
     */
    public static int indentStart(StringBuilder newContent, AstNode antlrFieldMetadata) {
        if (antlrFieldMetadata.getFirstChild() != AstNode.NOT_FOUND) {
            antlrFieldMetadata = antlrFieldMetadata.getFirstChild();
        }

        int offset = antlrFieldMetadata.getLocationIn(newContent).getStart();
        int count = 1;
        while (count <= 4 && offset - 1 >= 0 && newContent.charAt(offset - 1) == ' ') {
            offset--;
            count++;
        }

        if (newContent.charAt(offset - 1) == '\n') {
            offset--;
        }

        if (newContent.charAt(offset - 1) == '\r') {
            offset--;
        }

        return offset;
    }

    /**
     * Reads the first type-58 node anywhere below the node, while ownIdentifier checks only direct
     * children.
     */
    public static String childIdentifier(AstNode fieldTypeNode) {
        return fieldTypeNode.find(NodePredicates.ofType(58)).getText();
    }

    public static String ownIdentifier(AstNode node) {
        return node.findChild(NodePredicates.ofType(58)).getText();
    }

    /**
     * Descends through last children to the deepest last node and returns its end, plus one when a
     * '\n' follows. A '\r' in that place stops it.
     */
    public static int endOfSiblings(StringBuilder newContent, AstNode lastNode) {
        while (lastNode.getLastChild() != AstNode.NOT_FOUND) {
            lastNode = lastNode.getLastChild();
        }

        int end = lastNode.getLocationIn(newContent).getEnd();
        if (end < newContent.length() && newContent.charAt(end) == '\n') {
            end++;
        }

        return end;
    }

    public static AstNode findArgumentList(AstNode methodCall) {
        return methodCall.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(6));
    }

    /**
     * Duplicate identifiers collapse. Empty input returns the immutable empty set, so callers must
     * not add to the result.
     */
    public static Set<String> namesOf(List<AstNode> args) {
        if (args.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<>();
        for (AstNode node : args) {
            result.add(childIdentifier(node));
        }
        return result;
    }

    /**
     * Prefers any type-139 descendant, and falls back to the last child of the first type-59
     * descendant.
     */
    public static AstNode findSuperClause(AstNode modifiers) {
        AstNode result = modifiers.find(NodePredicates.ofType(139));
        if (result != AstNode.NOT_FOUND) {
            return result;
        }

        return modifiers.find(NodePredicates.ofType(59)).getLastChild();
    }

    /**
     * A direct type-28 child is tried first. Otherwise only a type-160 child whose type-58 child
     * reads "value" is searched.
     */
    public static AstNode findValueMember(AstNode node) {
        AstNode interfaceDecl = node.findChild(NodePredicates.ofType(28));
        if (interfaceDecl != AstNode.NOT_FOUND) {
            return interfaceDecl.find(NodePredicates.ofTypes(new int[]{59, 58}));
        }

        AstNode opMethodDef = node.findChild(NodePredicates.ofType(160));
        if (opMethodDef != AstNode.NOT_FOUND && opMethodDef.findChild(NodePredicates.ofType(58)).getText().equals("value")) {
            return opMethodDef.findChild(NodePredicates.ofTypes(new int[]{28})).findFirst(NodePredicates.ofTypes(new int[]{59, 58}));
        }

        return AstNode.NOT_FOUND;
    }

    public static void deleteNode(AstNode modifiers, StringBuilder newContent) {
        Location range = modifiers.getLocationIn(newContent);
        newContent.delete(range.getStart(), range.getEnd());
    }

    public static void replaceIdentifier(StringBuilder newContent, String javaName, AstNode typeNode) {
        Location range = typeNode.findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(58)).getSpan(newContent);
        newContent.replace(range.getStart(), range.getEnd(), javaName);
    }

    /**
     * className is written as the package name. With no package node, a non-empty name is
     * prepended as "package x;\n\n". An empty name deletes the existing statement. Otherwise the
     * statement is replaced by "package x;", reaching to the end of the span from
     * ReservedWords.lastSiblingSpan when that span is not null.
     */
    public static void setPackageName(StringBuilder newContent, String className, AstNode root) {
        AstNode packageNode = root.find(NodePredicates.ofType(16));
        if (packageNode == AstNode.NOT_FOUND) {
            if (!Strings.isNullOrEmpty(className)) {
                newContent.insert(0, "package " + className + ";\n\n");
            }
        } else {
            Location range = packageNode.getLocationIn(newContent);
            if (Strings.isNullOrEmpty(className)) {
                newContent.replace(range.getStart(), range.getEnd(), "");
            } else {
                Location lastSiblingSpan = ReservedWords.lastSiblingSpan(packageNode, newContent);
                newContent.replace(range.getStart(), lastSiblingSpan != null ? lastSiblingSpan.getEnd() : range.getEnd(), "package " + className + ";");
            }
        }
    }

    /**
     * Removes at most one leading and one trailing double quote and keeps inner ones, so "a"b"
     * becomes a"b.
     */
    public static String stripQuotes(String annotationValue) {
        return annotationValue.replaceAll("^\"|\"$", "");
    }

    /**
     * Collects the unquoted text of the type-139 child of every type-28 node in the tree; nodes
     * without such a child are skipped.
     */
    public static List<String> listDeclaredNames(AstNode node) {
        List<AstNode> fields = node.findAll(NodePredicates.ofType(28));
        List<String> result = new ArrayList<>();
        for (AstNode field : fields) {
            AstNode arrayDefinitionNode = field.findChild(NodePredicates.ofType(139));
            if (arrayDefinitionNode != AstNode.NOT_FOUND) {
                result.add(stripQuotes(arrayDefinitionNode.getText()));
            }
        }
        return result;
    }

    /**
     * Searches only the direct children of the type-5 child.
     */
    public static boolean hasChildOfType(AstNode type, int tokenType) {
        return type.findChild(NodePredicates.ofType(5)).findChild(NodePredicates.ofType(tokenType)) != AstNode.NOT_FOUND;
    }

    /**
     * Returns the first direct child of node that an ImportNodeFilter built on node accepts.
     */
    public static AstNode findNodeByFilter(AstNode node) {
        return node.findChild(new ImportNodeFilter(node));
    }

    /**
     * True only for a non-null type-14 node that sits directly under a type-0 node and has a
     * type-62 child under its type-5 child.
     */
    public static boolean isDeclarationTarget(AstNode node) {
        return node != null &&
                hasExpressionMark(node) &&
                node.getType() == 14 &&
                node.getParent().getType() == 0;
    }

    public static boolean hasExpressionMark(AstNode node) {
        return hasChildOfType(node, 62);
    }

    public static String qualifiedName(AstNode type) {
        return type.findChild(NodePredicates.ofType(59)).findChild(NodePredicates.ofType(58)).getText();
    }

    public static List<AstNode> listParameters(AstNode node) {
        return node.findChild(NodePredicates.ofType(5))
                .findChildren(NodePredicates.ofType(159));
    }

    /**
     * n counts sibling steps from the first child, so n = 0 returns the first child.
     */
    @Nonnull
    public static AstNode nthChild(AstNode parent, int n) {
        AstNode node = parent.getFirstChild();
        for (int i = 0; i < n; i++) {
            node = node.getNextSibling();
        }
        return node;
    }

    /**
     * Visits the first child's subtree, then the node itself, then each later child's subtree. A
     * node with children a and b is therefore seen in the order a, node, b. The loop's final call
     * receives NOT_FOUND and returns at once.
     */
    public static void traverse(AstNode root, Function<AstNode, ?> visitor) {
        if (AstNode.NOT_FOUND.equals(root)) {
            return;
        }

        AstNode child = root.getFirstChild();
        traverse(child, visitor);

        visitor.apply(root);

        while (child != AstNode.NOT_FOUND) {
            child = child.getNextSibling();
            traverse(child, visitor);
        }
    }

    /**
     * Returns null for any other type and for a type-59 node with no children.
     */
    @Nullable
    public static String nodeStringValue(AstNode node) {
        int type = node.getType();
        if (type == 58) {
            return node.getText();
        }

        if (type == 59 && !node.getChildren().isEmpty()) {
            return node.getLastChild().getText();
        }

        return null;
    }

    /**
     * Walks back to just after the nearest '\r' or '\n' before index, or to 0 if there is none. In
     * "ab\ncd", index 4 gives 3.
     */
    public static int findLineStartIndex(CharSequence sequence, int index) {
        if (index <= 0) {
            return 0;
        }

        while (index > 0 && sequence.charAt(index - 1) != '\r' && sequence.charAt(index - 1) != '\n') {
            index--;
        }

        return index < 0 ? 0 : index;
    }

}
