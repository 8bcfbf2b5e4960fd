/*
 * Tree node for a Groovy ANTLR parse tree that keeps a start position (line, column) and an end
 * position (lineLast, columnLast) for each node. The initialize methods copy positions when the
 * parser builds a node from a token or from another node, and setLastPosition or the setters fill
 * in the end afterwards. The child helpers walk the first-child and next-sibling chain to find
 * children by index or token type.
 */
package com.telsaria.studio.backend.ast2;

import groovyjarjarantlr.CommonASTWithHiddenTokens;
import groovyjarjarantlr.Token;
import groovyjarjarantlr.collections.AST;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.groovy.antlr.SourceInfo;

public class SourceAST extends CommonASTWithHiddenTokens implements SourceInfo {

    private int line;
    private int column;
    /**
     * End position. It stays 0 until it is set from a SourceInfo token, from a copied SourceAST,
     * by setLastPosition or by the setters.
     */
    private int lineLast;
    private int columnLast;
    private String text;

    public SourceAST() {
    }

    public SourceAST(Token tok) {
        super(tok);
    }

    @Override
    public void initialize(AST t) {
        super.initialize(t);
        line = t.getLine();
        column = t.getColumn();
        if (t instanceof SourceAST) {
            SourceAST sa = (SourceAST) t;
            lineLast = sa.getLineLast();
            columnLast = sa.getColumnLast();
        }
    }

    @Override
    public void initialize(Token tok) {
        super.initialize(tok);
        line = tok.getLine();
        column = tok.getColumn();
        if (tok instanceof SourceInfo) {
            SourceInfo src = (SourceInfo) tok;
            lineLast = src.getLineLast();
            columnLast = src.getColumnLast();
        }
    }

    public void setLastPosition(Token tok) {
        lineLast = tok.getLine();
        columnLast = tok.getColumn();
    }

    @Override
    public int getLineLast() {
        return lineLast;
    }

    public void setLineLast(int lineLast) {
        this.lineLast = lineLast;
    }

    @Override
    public int getColumnLast() {
        return columnLast;
    }

    public void setColumnLast(int columnLast) {
        this.columnLast = columnLast;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getColumn() {
        return column;
    }

    // Orders nodes by start line, then start column; anything that is not an AST compares as equal.
    public int comparePosition(Object o) {
        if (o == null) return 0;
        if (!(o instanceof AST)) return 0;
        AST a = (AST) o;
        if (this.getLine() < a.getLine()) return -1;
        if (this.getLine() > a.getLine()) return 1;
        if (this.getColumn() < a.getColumn()) return -1;
        if (this.getColumn() > a.getColumn()) return 1;
        return 0;
    }

    /**
     * Collects the children in sibling order and then indexes that list, so an index outside
     * 0..size-1, negative included, gives null. Each call walks the whole chain again.
     */
    public SourceAST childAt(int index) {
        List<AST> children = new ArrayList<>();
        AST child = getFirstChild();
        while (child != null) {
            children.add(child);
            child = child.getNextSibling();
        }
        try {
            return (SourceAST) children.get(index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public SourceAST firstChildOfType(int type) {
        AST child = getFirstChild();
        while (child != null) {
            if (child.getType() == type)
                return (SourceAST) child;
            child = child.getNextSibling();
        }
        return null;
    }

    /**
     * Matches are returned in sibling order, and the list is empty rather than null when none
     * match.
     */
    public List<SourceAST> childrenOfType(int type) {
        List<SourceAST> children = new ArrayList<>();
        AST child = getFirstChild();
        while (child != null) {
            if (child.getType() == type)
                children.add((SourceAST) child);
            child = child.getNextSibling();
        }
        return children;
    }
}
