/*
 * Fills an AbstractListener from a parsed listener source while a traversal walks its syntax tree.
 * The class name and the bean name are taken from the top-level class and its annotations, and the
 * package name comes from the package definition. The source type is worked out once, from the
 * class of the token set: JavaSourceTokens means JAVA and anything else means GROOVY. That choice
 * later decides which parser's name builder joins the package path. Subclasses extend the adapter
 * and override further visit methods to read more listener attributes.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.backend.ast.SourceTokens;
import com.telsaria.studio.backend.ast.Visitor;
import com.telsaria.studio.backend.ast.VisitorAdapter;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ast.java.JavaSourceTokens;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.SourceType;

import java.util.List;

/**
 * Base visitor, created per parse by a parser subclass; the fields are protected so subclass visit
 * methods can use the main class node and the tokens.
 */
public abstract class AbstractListenerLoadVisitor extends VisitorAdapter {
    protected AstNode mainClassDef;
    protected AbstractListener listener;
    protected SourceTokens sourceTokens;
    protected SourceType sourceType;

    public AbstractListenerLoadVisitor(AbstractListener listener, SourceTokens sourceTokens) {
        this.listener = listener;
        this.sourceTokens = sourceTokens;
        this.sourceType = sourceTokens instanceof JavaSourceTokens
                ? SourceType.JAVA : SourceType.GROOVY;
    }

    @Override
    public void visitClassDef(AstNode t, Visitor.VisitType visit) {
        // The closing visit is ignored, so each class definition is processed once, on entry.
        if (visit == Visitor.VisitType.CLOSING_VISIT) return;

        // get main class declaration
        if (t.getParent().getType() == 0) {
            // Only a class whose parent node has type 0 counts as the main class, so nested class
            // definitions never overwrite mainClassDef or the class name.
            mainClassDef = t;
            listener.setClassName(SourceParserHelper.getIdentifier(t, sourceTokens));

            List<AstNode> annotations = SourceParserHelper.getAnnotations(t, sourceTokens);
            for (AstNode annotation : annotations) {
                processListenerAnnotation(annotation);
            }
        }
    }

    @Override
    public void visitPackageDef(AstNode t, Visitor.VisitType visit) {
        StringBuilder sb = new StringBuilder();
        // The name sits under the child at index 1; the in-order traversal appends its parts to
        // sb, which is then stored as the package name.
        AstNode packageDefNode = JavaParserHelper.getChild(t, 1);

        Function<AstNode, Void> nameBuilder = sourceType == SourceType.JAVA
                ? new JavaParser.NameBuilder(sb) : new GroovyParser.NameBuilder(sb);
        JavaParserHelper.inOrderTraverse(packageDefNode, nameBuilder);

        listener.setPackageName(sb.toString());
    }

    private void processListenerAnnotation(AstNode annotation) {
        // Falls back to the identifier read from a fully qualified annotation name when the simple
        // identifier is null or empty.
        String ident = SourceParserHelper.getIdentifier(annotation, sourceTokens);
        if (Strings.isNullOrEmpty(ident)) {
            ident = SourceParserHelper.getAnnotationIdentifierFromFQN(annotation, sourceTokens);
        }
        // Only the Component and ManagedBean annotations set the bean name; any other annotation
        // is ignored.
        switch (ident) {
            case AbstractListenerParser.MANAGED_BEAN_NAME:
            case AbstractListenerParser.COMPONENT_NAME:
                AstNode manageBeanNode =
                        SourceParserHelper.getAnnotationParamValue(annotation, sourceTokens);
                // With no parameter value the bean name stays as the parser cleared it before the
                // traversal.
                if (manageBeanNode != AstNode.NOT_FOUND)
                    listener.setBeanName(JavaParserHelper.trimQuotes(manageBeanNode.getText())); //with quotes
                break;
        }
    }
}
