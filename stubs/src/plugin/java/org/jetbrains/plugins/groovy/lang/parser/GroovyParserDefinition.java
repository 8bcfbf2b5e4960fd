// Stand-in for the Groovy plug-in's parser definition (org.jetbrains.plugins.groovy.lang.parser, not in
// kotlin-compiler): the host's Groovy language for the core, its lexer, parser and PSI, which PluginHost
// registers for .gradle build scripts. Spaces and comments are skipped by the parser and stay in the tree
// as leaves; line breaks are leaves of GroovyElementTypes.NL, which end statements.
package org.jetbrains.plugins.groovy.lang.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.plugins.groovy.GroovyLanguage;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyLexer;
import org.jetbrains.plugins.groovy.lang.lexer.GroovyTokenTypes;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class GroovyParserDefinition implements ParserDefinition {
    public static final IFileElementType GROOVY_FILE = new IFileElementType("GROOVY_FILE", GroovyLanguage.INSTANCE);

    @Override
    public Lexer createLexer(Project project) {
        return new GroovyLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return new GroovyParser();
    }

    @Override
    public IFileElementType getFileNodeType() {
        return GROOVY_FILE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return GroovyTokenTypes.COMMENTS;
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return GroovyTokenTypes.STRINGS;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        return node.getElementType() instanceof GroovyElementType
                ? ((GroovyElementType) node.getElementType()).createPsi(node) : new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new GroovyFileImpl(viewProvider);
    }
}
