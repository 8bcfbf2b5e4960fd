/*
 * Parses Java or Groovy source into ANTLR trees with the ANTLR runtime bundled in Groovy, then
 * wraps them in AstNode trees for navigation. generate chooses the parser by SourceType and hangs
 * each parse result under a synthetic root. getRootNode turns that root into an AstNode tree
 * through wrap. A main method prints and shows the tree of a file named on the command line.
 */
package com.telsaria.studio.backend.ast;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.java.JavaLexer;
import com.telsaria.studio.backend.ast.java.JavaRecognizer;
import com.telsaria.studio.backend.ast.java.JavaSourceAST;
import com.telsaria.studio.common.exceptions.ParseException;
import com.telsaria.studio.common.model.SourceType;

import groovyjarjarantlr.ASTFactory;
import groovyjarjarantlr.CommonAST;
import groovyjarjarantlr.RecognitionException;
import groovyjarjarantlr.TokenStreamException;
import groovyjarjarantlr.TokenStreamHiddenTokenFilter;
import groovyjarjarantlr.collections.AST;
import groovyjarjarantlr.debug.misc.ASTFrame;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

public class AstGenerator {

    /**
     * Any SourceType other than JAVA, null included, goes to the Groovy parser.
     */
    public AST generate(File file, SourceType sourceType) {
        if (SourceType.JAVA == sourceType) {
            return generateJava(file);
        } else {
            return generateGroovy(file);
        }
    }

    public AST generate(Reader reader, String sourceName, SourceType sourceType) {
        if (SourceType.JAVA == sourceType) {
            return generateJava(reader, sourceName);
        } else {
            return generateGroovy(reader, sourceName);
        }
    }

    private AST generateGroovy(File file) {
        // Try-with-resources closes the reader. An IOException from opening or closing comes back
        // as an unchecked RuntimeException, while parse errors surface as ParseException.
        try (Reader reader = new FileReader(file)) {
            return generateGroovy(reader, file.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private AST generateJava(File file) {
        try (Reader reader = new FileReader(file)) {
            return generateJava(reader, file.getName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private AST generateGroovy(Reader reader, String sourceName) {
        SourceBuffer sourceBuffer = new SourceBuffer();
        // The escaping reader translates unicode escapes and records the text into sourceBuffer.
        // The lexer is built from this reader and then handed back to it with setLexer, so each
        // references the other.
        UnicodeEscapingReader unicodeReader = new UnicodeEscapingReader(reader, sourceBuffer);
        GroovyLexer lexer = new GroovyLexer(unicodeReader);
        unicodeReader.setLexer(lexer);
        GroovyRecognizer parser = GroovyRecognizer.make(lexer);
        parser.setSourceBuffer(sourceBuffer);
        parser.setFilename(sourceName);

        try {
            parser.compilationUnit();
            // setVerboseStringConversion is static, so it switches AST toString output to verbose
            // form with token names for every tree in the process, not only this one.
            CommonAST.setVerboseStringConversion(true, parser.getTokenNames());

            ASTFactory factory = new ASTFactory();
            // A synthetic node of type 0 with text "AST ROOT" becomes the single top node, with
            // the parse result and its sibling chain beneath it, so wrap starts from one root
            // without siblings.
            AST r = factory.create(0, "AST ROOT");
            r.setFirstChild(parser.getAST()); // Add Groovy ast as first child

            return r;
        } catch (RecognitionException e) {
            // Recognition errors carry line and column but no file name; token stream errors carry
            // only the source name.
            throw new ParseException(null, e.getLine(), e.getColumn(), e);
        } catch (TokenStreamException e) {
            throw new ParseException(sourceName, e);
        }
    }

    private AST generateJava(Reader reader, String sourceName) {
        SourceBuffer sourceBuffer = new SourceBuffer();
        UnicodeEscapingReader unicodeReader = new UnicodeEscapingReader(reader, sourceBuffer);
        JavaLexer lexer = new JavaLexer(unicodeReader);
        unicodeReader.setLexer(lexer);

        TokenStreamHiddenTokenFilter filter = new TokenStreamHiddenTokenFilter(lexer);
        // Tokens of types 144 and 145 are diverted to the filter's hidden stream, so the parser
        // never receives them.
        filter.hide(144);
        filter.hide(145);

        JavaRecognizer parser = new JavaRecognizer(filter);
        parser.setFilename(sourceName);
        // Each node the Java parser builds is a JavaSourceAST, and that is what lets toStringTree
        // print an end position.
        parser.setASTNodeClass(JavaSourceAST.class.getName());

        try {
            parser.compilationUnit();
            CommonAST.setVerboseStringConversion(true, parser.getTokenNames());

            ASTFactory factory = new ASTFactory();
            AST r = factory.create(0, "AST ROOT");
            r.setFirstChild(parser.getAST()); // Add ast as first child

            return r;
        } catch (RecognitionException e) {
            throw new ParseException(null, e.getLine(), e.getColumn(), e);
        } catch (TokenStreamException e) {
            throw new ParseException(sourceName, e);
        }
    }

    /**
     * The first child is wrapped under the new node, and the next sibling under the same parent,
     * whose list it joins through the constructor, so sibling order is kept. For R with children A
     * then B, wrap(R, null) makes R, wrap(A, R) adds A to R, and then wrap(B, R) adds B. Recursion
     * depth grows with the length of sibling chains.
     */
    public AstNode wrap(AST ast, @Nullable AstNode parentNode) {
        AstNode node = new AstNode(ast, parentNode);

        AST firstChild = ast.getFirstChild();
        if (firstChild != null) {
            wrap(firstChild, node);
        }

        AST nextSibling = ast.getNextSibling();
        if (nextSibling != null) {
            wrap(nextSibling, parentNode);
        }

        return node;
    }

    public AstNode getRootNode(Reader reader, String sourceName, SourceType sourceType) {
        AST ast = generate(reader, sourceName, sourceType);
        return wrap(ast, null);
    }

    public AstNode getRootNode(String text, String sourceName, SourceType sourceType) {
        StringReader reader = new StringReader(text);
        return getRootNode(reader, sourceName, sourceType);
    }

    /**
     * Debug entry point that takes one file path and exits with -1 if the argument is missing or
     * the file does not exist.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Expect one parameter: file to parse");
            System.exit(-1);
        }

        File file = new File(args[0]);

        if (!file.exists()) {
            System.out.println("File doesn't exist: " + file.getAbsolutePath());
            System.exit(-1);
        }

        AstGenerator astGenerator = new AstGenerator();

        AST ast;
        // Here the parser is chosen by the .java extension, not by a SourceType.
        if (file.getName().endsWith(".java")) {
            ast = astGenerator.generateJava(file);
        } else {
            ast = astGenerator.generateGroovy(file);
        }

        System.out.println(toStringTree(ast, 0));

        ASTFrame frame = new ASTFrame("AST", ast);
        frame.setVisible(true);
        // Closing the window ends the process with status 0.
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
                frame.dispose();
                System.exit(0);
            }
        });
    }

    /**
     * Renders one line per node, indented two spaces per depth level, as text (line,column), plus
     * -(lineLast,columnLast) for JavaSourceAST nodes. Siblings recurse at the same level and
     * children one level deeper.
     */
    private static String toStringTree(AST t, int level) {
        String offset = Strings.repeat("  ", level);

        String ts = "";

        ts += offset + t.toString() + " (" + t.getLine() + "," + t.getColumn() + ")"
                + (t instanceof JavaSourceAST ?
                "-(" + ((JavaSourceAST) t).getLineLast() + "," + ((JavaSourceAST) t).getColumnLast() + ")"
                : "");

        if (t.getFirstChild() != null) {
            ts += "\n" + toStringTree(t.getFirstChild(), level + 1);
        }
        if (t.getNextSibling() != null) {
            ts += "\n" + toStringTree(t.getNextSibling(), level);
        }

        return ts;
    }
}
