// Stands in for IntelliJ's com.intellij.lang.properties.parsing.PropertiesParserDefinition (Properties
// plug-in, not in kotlin-compiler): the Properties language's lexer, parser and PSI for the core, which
// the host registers for .properties files. A file holds one properties list, which holds its properties.
package com.intellij.lang.properties.parsing;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.properties.PropertiesLanguage;
import com.intellij.lang.properties.psi.impl.PropertiesFileImpl;
import com.intellij.lang.properties.psi.impl.PropertiesListImpl;
import com.intellij.lang.properties.psi.impl.PropertyImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Builds the same tree shape as IntelliJ's Properties parser: one properties list holding a
 * property for each key with its optional separator and value.
 */
public class PropertiesParserDefinition implements ParserDefinition {
    public static final IFileElementType FILE_ELEMENT_TYPE = new IFileElementType("PROPERTIES_FILE", PropertiesLanguage.INSTANCE);

    @Override
    public Lexer createLexer(Project project) {
        return new PropertiesLexer();
    }

    @Override
    public PsiParser createParser(Project project) {
        return (root, builder) -> {
            PsiBuilder.Marker file = builder.mark();
            PsiBuilder.Marker list = builder.mark();
            while (!builder.eof()) {
                if (builder.getTokenType() == PropertiesTokenTypes.KEY_CHARACTERS) {
                    PsiBuilder.Marker property = builder.mark();
                    builder.advanceLexer();
                    if (builder.getTokenType() == PropertiesTokenTypes.KEY_VALUE_SEPARATOR) {
                        builder.advanceLexer();
                    }
                    if (builder.getTokenType() == PropertiesTokenTypes.VALUE_CHARACTERS) {
                        builder.advanceLexer();
                    }
                    property.done(PropertiesElementTypes.PROPERTY);
                } else {
                    // Stray tokens are skipped silently here; IntelliJ's parser also marks each
                    // with a key-expected error.
                    builder.advanceLexer();
                }
            }
            list.done(PropertiesElementTypes.PROPERTIES_LIST);
            file.done(root);
            return builder.getTreeBuilt();
        };
    }

    @Override
    public IFileElementType getFileNodeType() {
        return FILE_ELEMENT_TYPE;
    }

    @Override
    public TokenSet getCommentTokens() {
        return TokenSet.create(PropertiesTokenTypes.END_OF_LINE_COMMENT);
    }

    @Override
    public TokenSet getStringLiteralElements() {
        return TokenSet.EMPTY;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
        if (node.getElementType() == PropertiesElementTypes.PROPERTY) {
            return new PropertyImpl(node);
        }
        if (node.getElementType() == PropertiesElementTypes.PROPERTIES_LIST) {
            return new PropertiesListImpl(node);
        }
        return new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
        return new PropertiesFileImpl(viewProvider);
    }
}
