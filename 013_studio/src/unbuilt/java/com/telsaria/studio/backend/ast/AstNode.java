/*
 * Wraps an ANTLR AST node in a tree with explicit parent and child links, giving navigation,
 * search and child removal. Each node adds itself to its parent's child list when built, and every
 * lookup that can miss returns the shared notFound sentinel instead of null, so callers compare
 * results by identity. Searches take NodePredicate instances and filter child lists with Guava's
 * Iterables. Positions from the wrapped AST become 0-based lines and columns, which getSpan maps
 * to character offsets in the source text.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.collect.Iterables;

import groovyjarjarantlr.collections.AST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.antlr.SourceInfo;

import com.telsaria.studio.common.TextRange;

public class AstNode {

    private AstNode parent;
    /**
     * Filled by each child's constructor, so the order follows construction; removeChild keeps it
     * in step with the wrapped AST's first-child and sibling links.
     */
    private List<AstNode> children = new ArrayList<>();
    private AST ast;

    /**
     * Returned instead of null by every lookup that finds nothing, so test results with ==
     * notFound.
     */
    public static final AstNode notFound = new NotFoundNode(null, null);

    public AstNode(AST ast, AstNode parent) {
        this.ast = ast;
        this.parent = parent;
        if (parent != null)
            parent.getChildren().add(this);
    }

    @Nullable
    public AST getAst() {
        return ast;
    }

    @Nonnull
    public AstNode getParent() {
        return parent == null ? notFound : parent;
    }

    @Nonnull
    public List<AstNode> getAncestors() {
        // Nearest first: for root > A > B, calling this on B gives [A, root]; a node without a
        // parent gets an empty list.
        AstNode parent = getParent();
        if (parent == notFound)
            return Collections.emptyList();
        List<AstNode> res = new ArrayList<>();
        do {
            res.add(parent);
            parent = parent.getParent();
        } while (parent != notFound);

        return res;
    }

    @Nonnull
    public AstNode getAncestor(int level) {
        AstNode res = getParent();
        // A level of 1 or less yields the parent; level 3 steps up twice more, to the
        // great-grandparent; climbing past the root yields notFound.
        while (level-- > 1 && res != notFound) {
            res = res.getParent();
        }
        return res;
    }

    @Nonnull
    public List<AstNode> getChildren() {
        return children;
    }

    @Nonnull
    public AstNode getFirstChild() {
        if (children.isEmpty())
            return notFound;
        else
            return children.get(0);
    }

    @Nonnull
    public AstNode getLastChild() {
        if (children.isEmpty())
            return notFound;
        else
            return children.get(children.size() - 1);
    }

    @Nonnull
    public AstNode getNextSibling() {
        if (parent == null) {
            return notFound;
        }
        int indexOfThis = parent.getChildren().indexOf(this);
        if (indexOfThis == parent.getChildren().size() - 1)
            return notFound;
        return parent.getChildren().get(indexOfThis + 1);
    }

    /**
     * Keeps the AST links in step with the list: an empty list is a no-op, removing the first
     * child moves the AST's first-child link to the second, removing a later child relinks its
     * predecessor's next sibling, and a node absent from a list of two or more falls through to
     * IllegalArgumentException.
     */
    public void removeChild(@Nonnull AstNode node) {
        if (children.isEmpty()) {
            return;
        }
        int index = children.indexOf(node);
        if (children.size() == 1) {
            children.clear();
            ast.setFirstChild(null);
        }
        else if (index == 0) {
            ast.setFirstChild(children.get(1).getAst());
            children.remove(0);
        }
        else if (index > 0 && index < children.size() - 1) {
            AstNode prevNode = children.get(index - 1);
            AstNode nextNode = children.get(index + 1);
            AST prevAst = prevNode.getAst();
            if (prevAst != null) {
                prevAst.setNextSibling(nextNode.getAst());
            }
            children.remove(index);
        }
        else if (index == children.size() - 1) {
            AstNode prevNode = children.get(index - 1);
            AST prevAst = prevNode.getAst();
            if (prevAst != null) {
                prevAst.setNextSibling(null);
            }
            children.remove(index);
        }
        else {
            throw new IllegalArgumentException("Node was not found");
        }
    }

    public String getText() {
        return ast.getText();
    }

    public int getType() {
        return ast.getType();
    }

    /**
     * @return 0-based start line
     */
    public int getLine() {
        return ast.getLine() - 1;
    }

    /**
     * @return 0-based start column
     */
    public int getColumn() {
        return ast.getColumn() - 1;
    }

    /**
     * @return 0-based end line
     */
    public int getLineLast2() {
        // Only AST nodes that implement SourceInfo carry end positions; any other kind throws
        // IllegalStateException.
        if (ast instanceof SourceInfo)
            return ((SourceInfo) ast).getLineLast() - 1;
        else
            throw new IllegalStateException("Not a SourceInfo");
    }

    /**
     * @return 0-based end column
     */
    public int getColumnLast2() {
        if (ast instanceof SourceInfo)
            return ((SourceInfo) ast).getColumnLast() - 1;
        else
            throw new IllegalStateException("Not a SourceInfo");
    }

    /**
     * The first loop counts newlines up to the start line and adds the start column to the offset
     * of that line's first character, returning at once if the node ends on the same line; the
     * second loop goes on to the end line the same way. For source "ab\ncdef\ngh" and a node
     * spanning 0-based (1,1) to (2,1), start is 3+1=4 and end is 8+1=9.
     */
    public TextRange getSpan(CharSequence source) {
        int line = 0, column = 0, start = 0, end = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
            } else if (line == getLine()) {
                start = i + getColumn();
                if (line == getLineLast2()) {
                    end = i + getColumnLast2();
                    return new TextRange(start, end);
                } else
                    break;
            }
        }
        for (int i = start; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                line++;
            } else if (line == getLineLast2()) {
                end = i + getColumnLast2();
                break;
            }
        }
        return new TextRange(start, end);
    }

    /**
     * True when this node or any descendant matches.
     */
    public boolean containsMatch(NodePredicate predicate) {
        return findFirst(predicate) != notFound;
    }

    /**
     * Finds the first matching node: this node, then its direct children, then deeper descendants
     * @return the first matching node or NOT_FOUND
     */
    @Nonnull
    public AstNode findFirst(NodePredicate predicate) {
        if (predicate.apply(this)) {
            return this;
        }

        // Direct children are tested before any grandchild: with children A (whose child A1
        // matches) and B (which matches), B is returned rather than A1.
        AstNode res = Iterables.find(children, predicate, notFound);

        if (res == notFound) {
            // Each recursive call repeats that order below one child, so subtrees are searched one
            // at a time in child order.
            for (AstNode child : children) {
                res = child.findFirst(predicate);
                if (res != notFound)
                    return res;
            }
        }
        return res;
    }

    /**
     * Checks only direct children. Not recursive.
     * @return the first matching child or NOT_FOUND
     */
    @Nonnull
    public AstNode findChild(NodePredicate predicate) {
        return Iterables.find(children, predicate, notFound);
    }

    @Nonnull
    public List<AstNode> findAll(NodePredicate predicate) {
        List<AstNode> res = new ArrayList<>();
        collectMatching(this, predicate, res);
        return res;
    }

    private static void collectMatching(AstNode node, NodePredicate predicate, List<AstNode> result) {
        // The contains check skips a node that its parent's pass already added: for a root with
        // matching children A and B, where A has a matching child A1, the result is [A, B, A1],
        // each node once.
        if (predicate.apply(node) && !result.contains(node)) {
            result.add(node);
        }
        Iterables.addAll(result, Iterables.filter(node.getChildren(), predicate));
        for (AstNode child : node.getChildren()) {
            collectMatching(child, predicate, result);
        }
    }

    @Nonnull
    public List<AstNode> findChildren(NodePredicate predicate) {
        List<AstNode> res = new ArrayList<>();
        collectChildren(this, predicate, res);
        return res;
    }

    private static void collectChildren(AstNode node, NodePredicate predicate, List<AstNode> result) {
        // Unlike findAll, this looks only at direct children, in child order.
        Iterables.addAll(result, Iterables.filter(node.getChildren(), predicate));
    }

    @Override
    public String toString() {
        return "AstNode{" +
                "ast=" + ast.toString() +
                '}';
    }
}
