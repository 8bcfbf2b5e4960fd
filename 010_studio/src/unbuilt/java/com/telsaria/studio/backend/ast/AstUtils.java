package com.telsaria.studio.backend.ast;

import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.Language;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class AstUtils {

    public static Language languageOf(@Nonnull Path path) {
        // Any path not ending with the Groovy extension counts as Java.
        if (path.toString().endsWith(Language.GROOVY.getExt())) {
            return Language.GROOVY;
        } else {
            return Language.JAVA;
        }
    }

    public static boolean endsWithAny(@Nonnull Path path, String... extensions) {
        String pathString = path.toString();
        for (String extension : extensions) {
            if (pathString.endsWith(extension))
                return true;
        }
        return false;
    }

    /**
     * Returns the biggest end offset along the chain of last children of the given node
     */
    public static int findInsertOffset(StringBuilder source, AstNode node) {
        // Starts from the node's start and takes the largest end along the chain of last children,
        // then steps past one '\n'. The result offset may equal the text length.
        TextRange classSpan = node.getSpan(source);
        int resultOffset = classSpan.getStart();
        while (node.getLastChild() != AstNode.EMPTY) {
            node = node.getLastChild();
            classSpan = node.getSpan(source);
            resultOffset = Math.max(resultOffset, classSpan.getEnd() );
        }
        if (resultOffset < source.length() && source.charAt(resultOffset) == '\n')
            resultOffset++;
        return resultOffset;
    }

    /**
     * Replaces the class name of given node
     */
    public static void replaceNodeText(StringBuilder sourceCode, String newText, AstNode node, AstNames grammar) {
        // Expects a node whose direct child is the class declaration. Only that declaration's
        // first identifier is replaced.
        node = node.findChild(AstTokenType.ofType(grammar.classDeclaration()));
        node = node.findChild(AstTokenType.ofType(grammar.identifier()));

        TextRange nodeSpan = node.getSpan(sourceCode);
        sourceCode.replace(nodeSpan.getStart(), nodeSpan.getEnd(), newText);
    }

    /**
     * Finds the string literal under the given node, or else the last part of its qualified name
     * @param rootNode  node to search in
     * @return          found node
     */
    public static AstNode findBodyNode(AstNode rootNode, AstNames grammar) {
        AstNode valueNode = rootNode.findDescendant(AstTokenType.ofType(grammar.stringLiteral()));
        if (valueNode != AstNode.EMPTY)
            return valueNode;
        // Falls back to the last child of the first qualified name. When neither is present, the
        // result depends on how the empty node handles getLastChild.
        return rootNode.findDescendant(AstTokenType.ofType(grammar.qualifiedName())).getLastChild();
    }

    public static Set<String> collectNames(List<AstNode> beans, AstNames grammar) {
        // For empty input the shared empty set is returned, so callers must not add to it.
        // Otherwise a new set is returned, with duplicate names collapsed.
        if (beans.isEmpty())
            return Collections.emptySet();

        Set<String> beanNames = new HashSet<>();
        for (AstNode bean : beans) {
            String beanName = getNodeName(bean, grammar);
            beanNames.add(beanName);
        }
        return beanNames;
    }

    public static String getNodeName(AstNode node, AstNames grammar) {
        AstNode nameNode = node.findDescendant(AstTokenType.ofType(grammar.identifier()));
        return nameNode.getText();
    }

    public static List<AstNode> getChildren(AstNode node, AstNames grammar) {
        // Collects only the annotations under the node's modifiers child.
        return node.findChild(AstTokenType.ofType(grammar.modifiers()))
                .findDescendants(AstTokenType.ofType(grammar.annotation()));
    }

    /**
     * Returns the name from the qualified name node of the given node
     * @param classHeader       parent of name node
     * @param grammar           grammar
     * @return                  name (not resolved)
     */
    public static String getQualifiedName(AstNode classHeader, AstNames grammar) {
        // Only the first identifier child of the qualified name node is returned.
        return classHeader.findChild(AstTokenType.ofType(grammar.qualifiedName()))
                .findChild(AstTokenType.ofType(grammar.identifier()))
                .getText();
    }

}
