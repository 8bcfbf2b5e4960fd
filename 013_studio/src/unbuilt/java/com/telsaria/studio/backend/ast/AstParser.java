package com.telsaria.studio.backend.ast;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast2.JavaLexer;
import com.telsaria.studio.backend.ast2.JavaParser;
import com.telsaria.studio.backend.ast2.SourceAST;
import com.telsaria.studio.common.exceptions.LocatedException;
import com.telsaria.studio.common.model.Language;

import groovyjarjarantlr.ASTFactory;
import groovyjarjarantlr.CommonAST;
import groovyjarjarantlr.RecognitionException;
import groovyjarjarantlr.TokenStreamException;
import groovyjarjarantlr.TokenStreamHiddenTokenFilter;
import groovyjarjarantlr.collections.AST;
import groovyjarjarantlr.debug.misc.ASTFrame;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.annotation.Nullable;

import org.codehaus.groovy.antlr.SourceBuffer;
import org.codehaus.groovy.antlr.UnicodeEscapingReader;
import org.codehaus.groovy.antlr.parser.GroovyLexer;
import org.codehaus.groovy.antlr.parser.GroovyRecognizer;

/**
 * Wrapper around parsers generated from antlr grammars for groovy and java languages.
 *
 */
public class AstParser {

    /**
     * Any language other than JAVA, including null, is parsed as Groovy.
     */
    public AST parse(File file, Language language) {
        if (Language.JAVA == language) {
            return parseJavaFile(file);
        } else{
            return parseGroovyFile(file);
        }
    }

    /**
     * This has the same dispatch rule as parse(File, Language). A null or non-JAVA language goes
     * to the Groovy parser.
     */
    public AST parse(Reader reader, String filename, Language language) {
        if (Language.JAVA == language) {
            return parseJava(reader, filename);
        }else{
            return parseGroovy(reader, filename);
        }
    }

    /**
     * Parses groovy file from disk. For java files please use parseJavaFile() function.
     * @param input file to parse
     * @return AST tree parsed from file
     */
    private AST parseGroovyFile(File input) {
        // FileReader decodes with the JVM default charset. The reader is closed even when parsing
        // throws.
        try (
                FileReader reader = new FileReader(input);
        ) {
            return parseGroovy(reader, input.getName());
        } catch (IOException e) {
            // I/O failures are rethrown unchecked. Parse errors pass through as LocatedException,
            // not wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses java file from disk. For groovy files please use parseGroovyFile() function
     * @param input file to parse
     * @return AST tree parsed from file
     */
    private AST parseJavaFile(File input){
        try (
            FileReader reader = new FileReader(input);
        ) {
            return parseJava(reader, input.getName());
        } catch (IOException  e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses groovy file represented by reader
     * @param reader to groovy file that should be parsed
     * @param filename should be passed here, so AST tree will save location of nodes;
     *                 errors will point to file with specified filename
     * @return ast tree parsed from given reader
     */
    @SuppressWarnings("unchecked")
    private AST parseGroovy(Reader reader, String filename){
        SourceBuffer sourceBuffer = new SourceBuffer();
        // The unicode-escape reader also records the raw text into sourceBuffer, which the parser
        // is given below.
        UnicodeEscapingReader unicodeReader = new UnicodeEscapingReader(reader, sourceBuffer);
        GroovyLexer lexer = new GroovyLexer(unicodeReader);
        // The reader and lexer refer to each other, so the lexer can only be attached after both
        // exist.
        unicodeReader.setLexer(lexer);
        GroovyRecognizer parser = GroovyRecognizer.make(lexer);
        parser.setSourceBuffer(sourceBuffer);
        parser.setFilename(filename);
        try {
            //ast tree builds as a side effect here
            parser.compilationUnit(); // parse
            // This setting is static. It changes how every CommonAST in this JVM prints, not only
            // this tree.
            CommonAST.setVerboseStringConversion(true, parser.getTokenNames());
            ASTFactory factory = new ASTFactory();
            // The synthetic root has type 0 and text "AST ROOT". The parsed compilation unit hangs
            // below it as its first child, so callers must step past this node to reach real code.
            AST rootAST = factory.create(0, "AST ROOT");
            rootAST.setFirstChild(parser.getAST());
            return rootAST;
        } catch (RecognitionException e) {
            // Grammar errors carry a line and column but no file name here. Token stream errors
            // below carry the file name but no position.
            throw new LocatedException (null, e.getLine(), e.getColumn(), e);
        } catch (TokenStreamException e) {
            throw new LocatedException (filename, e);
        }
    }

    /**
     * Parses java file represented by reader
     * @param reader to java file that should be parsed
     * @param filename should be passed here, so AST tree will save location of nodes;
     *                 errors will point to file with specified filename
     * @return ast tree parsed from given reader
     */
    private AST parseJava(Reader reader, String filename){
        SourceBuffer sourceBuffer = new SourceBuffer();
        UnicodeEscapingReader unicodeReader = new UnicodeEscapingReader(reader, sourceBuffer);
        JavaLexer lexer = new JavaLexer(unicodeReader);
        unicodeReader.setLexer(lexer);
        // The filter sits between lexer and parser. Token types passed to hide() never reach the
        // grammar, but they stay reachable through the filter. The numbers must be token type
        // values of JavaLexer.
        TokenStreamHiddenTokenFilter filter = new TokenStreamHiddenTokenFilter(lexer);
        // token types kept away from the parser
        filter.hide(144);
        filter.hide(145);
        JavaParser parser = new JavaParser(filter);
        parser.setFilename(filename);
        // This must be set before compilationUnit() runs. It makes the parser create SourceAST
        // nodes, whose end positions toDebugString prints.
        parser.setASTNodeClass(SourceAST.class.getName());
        try {
            parser.compilationUnit();
            CommonAST.setVerboseStringConversion(true, parser.getTokenNames());
            ASTFactory factory = new ASTFactory();
            AST rootAST = factory.create(0, "AST ROOT");
            rootAST.setFirstChild(parser.getAST());
            return rootAST;
        } catch (RecognitionException e) {
            throw new LocatedException (null, e.getLine(), e.getColumn(), e);
        } catch (TokenStreamException e) {
            throw new LocatedException (filename, e);
        }
    }

    /**
     * This turns ANTLR's first-child/next-sibling links into parent links. The first child gets
     * current as its parent, and every sibling gets the same parent as node. Only the node built
     * for node itself is returned. Recursion goes one level per sibling as well as per depth.
     */
    public AstNode buildTree(AST node, @Nullable AstNode parent){
        AstNode current = new AstNode(node, parent);
        AST firstChild = node.getFirstChild();
        if (firstChild != null){
            buildTree(firstChild, current);
        }
        AST nextSibling = node.getNextSibling();
        if (nextSibling != null){
            buildTree(nextSibling, parent);
        }
        return current;
    }

    public AstNode parseToTree(Reader reader, String filename, Language language){
        AST ast = parse(reader, filename, language);
        // The returned node wraps the synthetic "AST ROOT", not the compilation unit.
        return buildTree(ast, null);
    }

    public AstNode parseText(String source, String filename, Language language){
        return parseToTree(new StringReader(source), filename, language);
    }

    /**
     * Provide groovy or java file as first argument, the ast tree will be drawn in special frame.
     */
    public static void main(String[] args) {
        // A missing argument or a missing file ends the process with status -1 before any parsing.
        if (args.length == 0){
            System.out.println("Expect one parameter: file to parse");
            System.exit(-1);
        }
        File input = new File(args[0]);
        if (!input.exists()){
            System.out.println("File doesn't exist: " + input.getAbsolutePath());
            System.exit(-1);
        }
        AstParser parser = new AstParser();
        AST ast;
        //Java files are recognized by their extension, everything else is parsed as groovy.
        if (input.getName().endsWith(".java")){
            ast = parser.parseJavaFile(input);
        }else {
            ast = parser.parseGroovyFile(input);
        }
        System.out.println(toDebugString(ast, 0));

        // The frame outlives main. The process ends only when the window is closed, through
        // FrameCloseHandler.
        ASTFrame frame = new ASTFrame("AST", ast);
        frame.setVisible(true);
        frame.addWindowListener(new FrameCloseHandler(frame));
    }

    /**
     * Each nesting level indents by two spaces. Children go one level deeper, and siblings stay at
     * the same level. For example, a SourceAST node at offset 1, spanning 3,5 to 3,9, prints as "
     * text (3,5)-(3,9)". Other node types omit the "-(…)" part.
     */
    static private String toDebugString(AST ast, int offset) {
        String space = Strings. repeat("  ", offset);
        String res = "" + space + ast.toString() + " (" + ast.getLine() + "," +ast.getColumn() + ")"
                + (ast instanceof SourceAST ? "-(" + ((SourceAST) ast).getLineLast() + "," +((SourceAST) ast).getColumnLast() + ")" : "");
        if (ast.getFirstChild() != null){
            res += "\n" + toDebugString(ast.getFirstChild(), offset + 1);
        }
        if (ast.getNextSibling() != null){
            res += "\n" + toDebugString(ast.getNextSibling(), offset);
        }
        return res;
    }
}
