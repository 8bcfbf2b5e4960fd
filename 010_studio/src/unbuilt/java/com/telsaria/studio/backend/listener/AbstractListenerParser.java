/*
 * Reads listener source into model fields and writes model changes back into the text. One Java
 * and one Groovy tree editor are held, and setLanguage chooses which one and which token type
 * table later calls use, so the language must be set before parse or generate. parse clears old
 * model data, builds a node tree and walks it with a visitor from the subclass. generate edits the
 * source in a StringBuilder step by step, re-parsing before each step so node offsets match the
 * current text.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.AstNames;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.backend.ast.AstVisitor2;
import com.telsaria.studio.backend.ast.groovy.GroovyAstEditor;
import com.telsaria.studio.backend.ast.groovy.GroovyAstTextExtractor;
import com.telsaria.studio.backend.ast.java.AstTextExtractor;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.entitydesigner.MethodSpec;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.TextRange;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractListenerParser {

    /**
     * Simple names of the bean annotations looked for on the class; the qualified Component class
     * is what gets imported when one is added.
     */
    public static final String MANAGED_BEAN = "ManagedBean";
    public static final String SPRING_COMPONENT_CLASS = "org.springframework.stereotype.Component";
    public static final String COMPONENT_ANNOTATION = "Component";
    public static final String ENTITY_ANNOTATION = "Entity";
    public static final String CORE_ENTITY_CLASS = "com.telsaria.cuba.core.entity.Entity";

    protected AstParser listenerModel;
    protected Language language;

    protected AstNames tokenTypes;

    protected AbstractSourceEditor treeBuilder;
    protected JavaParser javaBuilder;
    protected GroovyAstEditor groovyBuilder;

    public AbstractListenerParser(AstParser listenerModel,
                                  JavaParser javaTree,
                                  GroovyAstEditor groovyBuilder) {
        this.listenerModel = listenerModel;
        this.javaBuilder = javaTree;
        this.groovyBuilder = groovyBuilder;
        // Starts in Java mode so the editor and token types are set from construction on.
        setLanguage(Language.JAVA);
    }

    public void setLanguage(Language language) {
        this.language = language;
        // Any language other than GROOVY falls back to the Java editor; tokenTypes is taken from
        // the chosen editor so node type numbers match its grammar.
        if (language == Language.GROOVY) {
            treeBuilder = groovyBuilder;
        } else {
            treeBuilder = javaBuilder;
        }
        tokenTypes = treeBuilder.getGrammar();
    }

    public void parse(SourceElement listener) {
        // Clearing first keeps a bean name from a removed annotation from surviving the new parse.
        resetListener(listener);

        AST tree = listenerModel.parse(new StringReader(listener.getSource()), "", language);
        AstNode nodeTree = listenerModel.toNode(tree, null);

        ClassInfoVisitor astVisitor = createVisitor(listener);

        AstVisitor2 scanner = new AstVisitor2(astVisitor, language);
        scanner.walk(nodeTree);
    }

    protected void resetListener(SourceElement listener) {
        listener.setBeanName(null);
    }

    protected abstract ClassInfoVisitor createVisitor(SourceElement listener);

    public void generate(SourceElement sourceElement) {
        StringBuilder code = new StringBuilder(sourceElement.getSource());
        // The steps run in order: package, class name, bean annotation, callbacks. Each step gets
        // a freshly parsed tree because the one before may have shifted offsets. Languages other
        // than Java and Groovy skip the package step.
        if (language == Language.JAVA) {
            AstTextExtractor.replacePackage(code, sourceElement.getPackageName(), parseTree(code));
        } else if (language == Language.GROOVY) {
            GroovyAstTextExtractor.replacePackage(code, sourceElement.getPackageName(), parseTree(code));
        }
        AstUtils.replaceNodeText(code, sourceElement.getClassName(), parseTree(code), tokenTypes);
        updateAnnotations(code, sourceElement);
        appendListenerMethods(code, sourceElement);
        sourceElement.setSource(code.toString());
    }

    protected abstract void appendListenerMethods(StringBuilder code, SourceElement sourceElement);

    protected void removeMethods(StringBuilder code, String methodName) {
        List<AstNode> methods = treeBuilder.findTypeNode(code).findAll(
                AstTokenType.of(tokenTypes.memberListType()));
        // Walks backward so edits to a later method leave the offsets of earlier ones, taken from
        // the same parse, still valid.
        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            if (methodName.equals(AstUtils.getNodeName(method, tokenTypes))) {
                int methodBegin = AstTextExtractor.offsetOf(code, method);
                int methodEnd = AstUtils.findInsertOffset(code, method);
                AstNode comment = method.child(AstTokenType.of(tokenTypes.commentType()));
                // A method whose commentType child has no children or ends in a semicolon token is
                // deleted outright; any other is kept inside a block comment.
                if (comment.children().isEmpty() || comment.lastChild().getType() == tokenTypes.semicolonType()) {
                    code.replace(methodBegin, methodEnd, "");
                } else {
                    code.replace(methodBegin, methodEnd, "    /*" + code.substring(methodBegin, methodEnd) + "*/\n");
                }
            }
        }
    }

    protected void insertMethods(StringBuilder code, Collection<MethodSpec> methodSpecs) {
        AstNode node = treeBuilder.findTypeNode(code);
        int offset;
        // Groovy asks its editor for the insert point; Java inserts at the start of the type
        // node's first child.
        if (language == Language.GROOVY) {
            offset = groovyBuilder.findInsertOffset(code, node);
        } else {
            offset = AstTextExtractor.offsetOf(code, node.firstChild());
        }

        List<AstNode> methods = node.findAll(AstTokenType.of(tokenTypes.memberListType()));
        Set<String> additionalCode = new LinkedHashSet<>();
        // Only specs whose method name is not yet among the members are added, and the linked set
        // drops identical code strings while keeping order.
        Set<String> methodNames = AstUtils.collectNames(methods, tokenTypes);

        for (MethodSpec methodSpec : methodSpecs) {
            if (!methodNames.contains(methodSpec.getMethod().getName())) {
                additionalCode.add(methodSpec.getCode());
            }
        }

        if (!additionalCode.isEmpty()) {
            code.insert(offset, "\n");
            // Moves past the inserted line break: two positions for Groovy, one for Java.
            offset += language == Language.GROOVY ? 2 : 1;
        }

        // Every method goes to the same offset, so later specs land above earlier ones: specs A
        // then B leave B first in the text.
        for (String methodCode : additionalCode) {
            code.insert(offset, methodCode + "\n\n");
        }
    }

    private void updateAnnotations(StringBuilder code, SourceElement listener) {
        updateBeanAnnotation(code, listener);
    }

    private void updateBeanAnnotation(StringBuilder listener, SourceElement listenerModel) {
        AstNode child = parseTree(listener).child(AstTokenType.of(tokenTypes.classDefType()))
                .child(AstTokenType.of(tokenTypes.modifiersType()));

        // Component is looked for first, then ManagedBean, among the class definition's modifiers.
        AstNode beanAnnotation = child.findChild(AstTokenType.of(tokenTypes.identifierType(), COMPONENT_ANNOTATION)).value();
        if (beanAnnotation == AstNode.NULL_NODE) {
            beanAnnotation = child.findChild(AstTokenType.of(tokenTypes.identifierType(), MANAGED_BEAN)).value();
        }

        // With no annotation and a bean name such as listenerBean, @Component("listenerBean") is
        // inserted before the modifiers and the Component class is imported. With no annotation
        // and a blank name nothing changes.
        if (beanAnnotation == AstNode.NULL_NODE) {
            if (StringUtils.isNotBlank(listenerModel.getBeanName())) {
                listener.insert(child.range(listener).getStart(),
                        String.format("@%s(\"%s\")\n", COMPONENT_ANNOTATION, listenerModel.getBeanName()));
                treeBuilder.addImport(listener, "", SPRING_COMPONENT_CLASS);
            }
        } else {
            // With an annotation present, a non-blank name replaces the quoted value only when it
            // differs; a blank name passes the annotation node to AstTextExtractor.extractTo.
            if (StringUtils.isNotBlank(listenerModel.getBeanName())) {
                AstNode body = AstUtils.findBodyNode(beanAnnotation, tokenTypes);
                String beanName = AstTextExtractor.unquote(body.getText());
                if (!Objects.equals(beanName, listenerModel.getBeanName())) {
                    TextRange range = body.range(listener);
                    listener.replace(range.getStart(), range.getEnd(), "\"" + listenerModel.getBeanName() + "\"");
                }
            } else {
                AstTextExtractor.extractTo(beanAnnotation, listener);
            }
        }
    }

    protected AstNode parseTree(StringBuilder code) {
        // Parses the text as it is now, so the returned offsets match the current builder
        // contents.
        return treeBuilder.findNode(code.toString(), "");
    }
}
