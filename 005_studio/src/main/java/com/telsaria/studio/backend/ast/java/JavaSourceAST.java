package com.telsaria.studio.backend.ast.java;

import groovyjarjarantlr.CommonAST;
import groovyjarjarantlr.Token;
import groovyjarjarantlr.collections.AST;

import org.codehaus.groovy.antlr.SourceInfo;

/**
 * Node of the Java tree built by JavaRecognizer (see AstGenerator). Besides the start position it
 * carries an end position, so AstNode can turn a node into a character range.
 * A token node starts at its token and ends just after the token's text. A node spans its whole
 * subtree: an imaginary node (CLASS_DEF, OBJBLOCK, EXPR, ...) has no token position of its own and
 * takes the span of its children, and a node like IMPORT or DOT widens to cover its children. An
 * imaginary node without children is an empty span where its next sibling starts.
 * Lines and columns start at 1, as in ANTLR.
 */
public class JavaSourceAST extends CommonAST implements SourceInfo {

    private int line;
    private int column;
    private int lineLast;
    private int columnLast;

    // Subtree spans, worked out on first use after the tree is built (AstNode asks often).
    private int[] start;
    private int[] end;

    public JavaSourceAST() {
    }

    public JavaSourceAST(Token t) {
        initialize(t);
    }

    @Override
    public void initialize(Token t) {
        super.initialize(t);
        line = t.getLine();
        column = t.getColumn();
        String text = t.getText();
        lineLast = line;
        columnLast = column + (text == null ? 0 : text.length());
    }

    @Override
    public void initialize(AST t) {
        super.initialize(t);
        if (t instanceof JavaSourceAST) {
            JavaSourceAST node = (JavaSourceAST) t;
            line = node.line;
            column = node.column;
            lineLast = node.lineLast;
            columnLast = node.columnLast;
        }
    }

    @Override
    public int getLine() {
        return start()[0];
    }

    @Override
    public void setLine(int line) {
        this.line = line;
        start = null;
        end = null;
    }

    @Override
    public int getColumn() {
        return start()[1];
    }

    @Override
    public void setColumn(int column) {
        this.column = column;
        start = null;
        end = null;
    }

    @Override
    public int getLineLast() {
        return end()[0];
    }

    @Override
    public void setLineLast(int lineLast) {
        this.lineLast = lineLast;
        start = null;
        end = null;
    }

    @Override
    public int getColumnLast() {
        return end()[1];
    }

    @Override
    public void setColumnLast(int columnLast) {
        this.columnLast = columnLast;
        start = null;
        end = null;
    }

    /**
     * Earliest (line, column) of this node and its subtree; (0, 0) when none of them has one.
     */
    private int[] start() {
        if (start != null) {
            return start;
        }
        int[] result = line > 0 ? new int[]{line, column} : null;
        for (AST child = getFirstChild(); child != null; child = child.getNextSibling()) {
            int childLine = child.getLine();
            int childColumn = child.getColumn();
            if (childLine > 0 && (result == null || childLine < result[0]
                    || (childLine == result[0] && childColumn < result[1]))) {
                result = new int[]{childLine, childColumn};
            }
        }
        if (result == null) {
            // An empty imaginary node, such as the IMPLEMENTS_CLAUSE of a class that implements
            // nothing, stands where the next node starts.
            AST sibling = getNextSibling();
            if (sibling != null && sibling.getLine() > 0) {
                result = new int[]{sibling.getLine(), sibling.getColumn()};
            }
        }
        start = result != null ? result : new int[]{0, 0};
        return start;
    }

    /**
     * Latest end (line, column) of this node and its subtree; (0, 0) when none of them has one.
     */
    private int[] end() {
        if (end != null) {
            return end;
        }
        int[] result = lineLast > 0 ? new int[]{lineLast, columnLast} : null;
        for (AST child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof SourceInfo)) {
                continue;
            }
            int childLine = ((SourceInfo) child).getLineLast();
            int childColumn = ((SourceInfo) child).getColumnLast();
            if (childLine > 0 && (result == null || childLine > result[0]
                    || (childLine == result[0] && childColumn > result[1]))) {
                result = new int[]{childLine, childColumn};
            }
        }
        // An empty node ends where it starts.
        end = result != null ? result : start();
        return end;
    }

    @Override
    public void setFirstChild(AST c) {
        super.setFirstChild(c);
        start = null;
        end = null;
    }

    @Override
    public void addChild(AST node) {
        super.addChild(node);
        start = null;
        end = null;
    }
}
