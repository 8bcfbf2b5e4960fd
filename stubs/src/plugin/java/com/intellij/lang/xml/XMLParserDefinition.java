// Stands in for IntelliJ's com.intellij.lang.xml.XMLParserDefinition (XML support, not in kotlin-compiler):
// the XML language's lexer, parser and file for the core, which the host registers for .xml files.
package com.intellij.lang.xml;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

public class XMLParserDefinition implements ParserDefinition {
    public static final IFileElementType XML_FILE = new IFileElementType("XML_FILE", XMLLanguage.INSTANCE);

    @Override
    public Lexer createLexer(Project project) {
        return new XmlLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new XmlParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return XML_FILE;
    }

    /** None: a comment is an element of its own (XmlComment), built by the parser. */
    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.EMPTY;
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.EMPTY;
    }

    /**
     * The XML element types (XmlElementType) make their nodes, which are their PSI (as the plug-in
     * expects of XML_TEXT and XML_CDATA), so the core asks this only of other composite nodes.
     */
    @Override
    public PsiElement createElement(ASTNode node) {
        return new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new XmlFileImpl(viewProvider);
    }
}
