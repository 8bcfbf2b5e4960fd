/*
 * Mutable wrapper tree over ANTLR AST nodes, with parent links, child lists, searches and offset
 * mapping. A node joins its parent's child list in the constructor. Navigation returns the
 * NOT_FOUND sentinel instead of null, so lookups can be chained. removeChild edits the wrapper
 * list and the underlying ANTLR links together, and getLocationIn turns zero-based line and column
 * pairs into character offsets within a text.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.collect.Iterables;
import com.telsaria.studio.common.Location;

import groovyjarjarantlr.collections.AST;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.groovy.antlr.SourceInfo;

public class AstNode {
    private AstNode parent;
    private List<AstNode> children = new ArrayList<>();
    private AST ast;

    /**
     * Null-object sentinel whose navigation methods return itself, with empty text and type 0.
     * Line and column throw UnsupportedOperationException, and getLineLast and getColumnLast throw
     * IllegalStateException because its ast is null.
     */
    public static final AstNode NOT_FOUND = new AstNode(null, null) {
        @Nonnull
        @Override
        public AstNode getParent() {
            return this;
        }

        @Nonnull
        @Override
        public AstNode getFirstChild() {
            return this;
        }

        @Nonnull
        @Override
        public AstNode getLastChild() {
            return this;
        }

        @Nonnull
        @Override
        public AstNode getNextSibling() {
            return this;
        }

        @Override
        public String getText() {
            return "";
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public int getLine() {
            throw new UnsupportedOperationException("Node is NOT_FOUND");
        }

        @Override
        public int getColumn() {
            throw new UnsupportedOperationException("Node is NOT_FOUND");
        }

        @Override
        public String toString() {
            return "NOT_FOUND";
        }
    };

    /**
     * Child order equals construction order, since each node appends itself to its parent's list.
     */
    public AstNode(AST ast, AstNode parent) {
        this.ast = ast;
        this.parent = parent;

        if (parent != null) {
            parent.getChildren().add(this);
        }
    }

    @Nullable
    public AST getAst() {
        return ast;
    }

    @Nonnull
    public AstNode getParent() {
        return parent == null ? NOT_FOUND : parent;
    }

    @Nonnull
    public List<AstNode> getParents() {
        // Nearest ancestor first, ending with the root; a root gets an empty list.
        AstNode currParent = getParent();
        if (currParent == NOT_FOUND) {
            return Collections.emptyList();
        }

        List<AstNode> result = new ArrayList<>();

        while (true) {
            result.add(currParent);
            currParent = currParent.getParent();
            if (currParent == NOT_FOUND) {
                break;
            }
        }

        return result;
    }

    @Nonnull
    public AstNode getNthParent(int level) {
        AstNode parent = getParent();
        // A level of 1 or less yields the direct parent and 3 yields the great-grandparent;
        // running past the root yields NOT_FOUND.
        while (level-- > 1 && parent != NOT_FOUND) {
            parent = parent.getParent();
        }
        return parent;
    }

    @Nonnull
    public List<AstNode> getChildren() {
        return children;
    }

    @Nonnull
    public AstNode getFirstChild() {
        if (children.isEmpty()) {
            return NOT_FOUND;
        }

        return children.get(0);
    }

    @Nonnull
    public AstNode getLastChild() {
        if (children.isEmpty()) {
            return NOT_FOUND;
        }

        return children.get(children.size() - 1);
    }

    @Nonnull
    public AstNode getNextSibling() {
        if (parent == null) {
            return NOT_FOUND;
        }

        // indexOf relies on equals, which AstNode does not override, so this is an identity lookup
        // that scans the siblings.
        int i = parent.getChildren().indexOf(this);
        if (i == parent.getChildren().size() - 1) {
            return NOT_FOUND;
        }

        return parent.getChildren().get(i + 1);
    }

    /**
     * Keeps the ANTLR first-child and next-sibling links in step with the wrapper list. Removing
     * the first child points this node's AST at the second child, a middle child links its
     * neighbours, and the last child cuts the previous sibling's link. With more than one child, a
     * node not in the list gives index -1 and ends in IllegalArgumentException.
     */
    public void removeChild(@Nonnull AstNode node) {
        if (children.isEmpty()) {
            return;
        }

        int index = children.indexOf(node);

        if (children.size() == 1) {
            children.clear();
            ast.setFirstChild(null);
        } else if (index == 0) {
            ast.setFirstChild(children.get(1).getAst());

            children.remove(0);
        } else if (index > 0 && index < children.size() - 1) {
            AstNode previous = children.get(index - 1);
            AstNode next = children.get(index + 1);

            @SuppressWarnings("ConstantConditions") AST previousAst = previous.getAst();
            if (previousAst != null) {
                previousAst.setNextSibling(next.getAst());
            }

            children.remove(index);
        } else if (index == children.size() - 1) {
            //noinspection ConstantConditions
            AST ast = children.get(index - 1).getAst();
            if (ast != null) {
                ast.setNextSibling(null);
            }

            children.remove(index);
        } else {
            throw new IllegalArgumentException("Node was not found");
        }
    }

    public String getText() {
        return ast.getText();
    }

    public int getType() {
        return ast.getType();
    }

    public int getLine() {
        return ast.getLine() - 1;
    }

    public int getColumn() {
        return  ast.getColumn() - 1;
    }

    public int getLineLast() {
        // Only SourceInfo nodes carry an end position; any other AST throws.
        if (ast instanceof SourceInfo)
            return ((SourceInfo) ast).getLineLast() - 1;
        else {
            throw new IllegalStateException("Not a SourceInfo");
        }
    }

    public int getColumnLast() {
        if (ast instanceof SourceInfo)
            return ((SourceInfo) ast).getColumnLast() - 1;
        else {
            throw new IllegalStateException("Not a SourceInfo");
        }
    }

    public Location getLocationIn(CharSequence contents) {
        int line = 0;
        //noinspection UnusedAssignment
        int i = 0;

        // In antlr lines and columns start with 1

        int columnStart = 0;
        int columnEnd = 0;
        boolean completed = false;

        for (i = 0; i < contents.length(); i++) {
            char ch = contents.charAt(i);

            if (ch == '\n') {
                line++;
            } else if (line == getLine()) {
                columnStart = i + getColumn();

                if (line == getLineLast()) {
                    columnEnd = i + getColumnLast();
                    completed = true;
                }

                break;
            }
        }

        // When the end lies on a later line, scanning resumes at columnStart with the counter
        // still on the start line, and stops at the first character of the end line.
        if (!completed) {
            for (i = columnStart; i < contents.length(); i++) {
                char ch = contents.charAt(i);

                if (ch == '\n') {
                    line++;
                } else if (line == getLineLast()) {
                    columnEnd = i + getColumnLast();
                    break;
                }
            }
        }

        return new Location(columnStart, columnEnd);
    }

    public boolean exist(AstNodePredicate predicate) {
        return find(predicate) != NOT_FOUND;
    }

    @Nonnull
    @SuppressWarnings("NullableProblems")
    public AstNode find(AstNodePredicate predicate) {
        // Tests this node first, then the direct children, and only then recurses into each child
        // in order. A matching direct child therefore wins over a deeper match under an earlier
        // child.
        if (predicate.apply(this)) {
            return this;
        }

        AstNode result = Iterables.find(children, predicate, NOT_FOUND);

        if (result == NOT_FOUND) {
            for (AstNode child : children) {
                result = child.find(predicate);
                if (result != NOT_FOUND)
                    break;
            }
        }

        return result;
    }

    @Nonnull
    public AstNode findChild(AstNodePredicate predicate) {
        return Iterables.find(children, predicate, NOT_FOUND);
    }

    @Nonnull
    public List<AstNode> findAll(AstNodePredicate predicate) {
        List<AstNode> list = new ArrayList<>();
        findAll(this, predicate, list);
        return list;
    }

    private static void findAll(AstNode me, AstNodePredicate predicate, List<AstNode> list) {
        // The contains check skips a node that its parent already added through the child filter
        // below, so each match appears once. That list scan makes the cost grow with the square of
        // the match count.
        if (predicate.apply(me) && !list.contains(me)) {
            list.add(me);
        }

        //noinspection unchecked
        Iterables.addAll(list, Iterables.filter(me.getChildren(), predicate));

        for (AstNode child : me.getChildren()) {
            findAll(child, predicate, list);
        }
    }

    @Nonnull
    public List<AstNode> findChildren(AstNodePredicate predicate) {
        List<AstNode> list = new ArrayList<>();
        findChildren(this, predicate, list);
        return list;
    }

    /**
     * Only direct children are examined, unlike findAll.
     */
    private static void findChildren(AstNode me, AstNodePredicate predicate, List<AstNode> list) {
        //noinspection unchecked
        Iterables.addAll(list, Iterables.filter(me.getChildren(), predicate));
    }

    @Override
    public String toString() {
        return "AstNode{" +
                "ast=" + ast.toString() +
                '}';
    }
}
