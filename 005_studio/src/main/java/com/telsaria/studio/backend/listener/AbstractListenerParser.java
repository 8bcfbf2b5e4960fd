/*
 * Converts a listener between source text and model attributes, in both directions.
 * sourceToAttributes clears the bean name, parses the text into an AST and walks it pre-order with
 * a subclass visitor. attributeToSource writes the package, class name, bean annotation and
 * interfaces back into a StringBuilder, re-parsing the current text before each step because
 * earlier edits move offsets. sourceType, sourceParser and sourceTokens always change together
 * through setSourceType and start as Java. removeMethod and insertMethods are text-editing helpers
 * for subclasses.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.PreOrderTraversal;
import com.telsaria.studio.backend.ast.SourceParser;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.backend.ast.SourceTokens;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.groovy.GroovyParserHelper;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.MethodImpl;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.SourceType;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractListenerParser {

    public static final String MANAGED_BEAN_NAME = "ManagedBean";

    public static final String COMPONENT_FQN = "org.springframework.stereotype.Component";

    public static final String COMPONENT_NAME = "Component";

    public static final String COMMON_ENTITY_CLASS = "Entity";

    public static final String COMMON_ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";

    protected AstGenerator astGenerator;

    protected SourceType sourceType;

    protected SourceTokens sourceTokens;

    protected SourceParser sourceParser;

    protected JavaParser javaParser;

    protected GroovyParser groovyParser;

    public AbstractListenerParser(AstGenerator astGenerator, JavaParser javaParser,
                          GroovyParser groovyParser) {
        this.astGenerator = astGenerator;
        this.javaParser = javaParser;
        this.groovyParser = groovyParser;

        setSourceType(SourceType.JAVA);
    }

    /**
     * Any value other than GROOVY, null included, selects the Java parser; the token set always
     * follows the chosen parser.
     */
    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
        if (sourceType == SourceType.GROOVY) {
            sourceParser = groovyParser;
        } else {
            sourceParser = javaParser;
        }
        sourceTokens = sourceParser.getSourceTokens();
    }

    public void sourceToAttributes(AbstractListener listener) {
        // reset listener fields before parsing the source
        clearListenerFields(listener);

        // The source is parsed under an empty file name and wrapped with no parent, so the wrapped
        // root is the top of the tree that the visitor sees.
        AST ast = astGenerator.generate(new StringReader(listener.getSource()), "", sourceType);
        AstNode root = astGenerator.wrap(ast, null);

        AbstractListenerLoadVisitor loadVisitor = getListenerLoadVisitor(listener);
        PreOrderTraversal traversal = new PreOrderTraversal(loadVisitor, sourceType);
        traversal.process(root);
    }

    /**
     * The visitor sets the bean name only when it finds an annotation value, so clearing it first
     * leaves null for a source that has none.
     */
    protected void clearListenerFields(AbstractListener listener) {
        listener.setBeanName(null);
    }

    protected abstract AbstractListenerLoadVisitor getListenerLoadVisitor(AbstractListener listener);

    public void attributeToSource(AbstractListener listener) {
        StringBuilder sb = new StringBuilder(listener.getSource());
        if (sourceType == SourceType.JAVA) {
            JavaParserHelper.packageToSource(sb, listener.getPackageName(), getRootNode(sb));
        } else if (sourceType == SourceType.GROOVY) {
            GroovyParserHelper.packageToSource(sb, listener.getPackageName(), getRootNode(sb));
        }

        // getRootNode is called again here because the package step may already have changed the
        // text.
        SourceParserHelper.classNameToSource(sb, listener.getClassName(), getRootNode(sb), sourceTokens);
        entityAnnotationsToSource(sb, listener);
        interfacesToSource(sb, listener);
        listener.setSource(sb.toString());
    }

    protected abstract void interfacesToSource(StringBuilder source, AbstractListener listener);

    /**
     * Every method with this name is handled, overloads included; empty ones are deleted and those
     * with statements are wrapped in a block comment.
     */
    protected void removeMethod(StringBuilder source, String methodName) {
        AstNode objDef = sourceParser.getMainObjDef(source);

        List<AstNode> methods = objDef.findChildren(
                AstNodePredicates.type(sourceTokens.methodDef()));

        // iterate for modify source in reverse order
        for (int i = methods.size() - 1; i >= 0; i--) {
            // Working from the last method to the first means that replacing a later method's text
            // never shifts the begin and end offsets of earlier ones.
            AstNode method = methods.get(i);

            if (methodName.equals(
                    SourceParserHelper.getIdentifier(method, sourceTokens))) {
                int beginIdx = JavaParserHelper.getDeepBeginIndex(source, method);
                int endIdx = SourceParserHelper.getDeepEndIndex(source, method);
                AstNode slistNode = method.findChild(
                        AstNodePredicates.type(sourceTokens.slist()));

                if (slistNode.getChildren().isEmpty() ||
                        slistNode.getFirstChild().getType() == sourceTokens.rcurly()) {
                    // method has no body or an empty body
                    // so method can be safely deleted
                    source.replace(beginIdx, endIdx, "");
                } else {
                    // for case of methods with body we just comment it
                    source.replace(beginIdx, endIdx, "    /*"
                            + source.substring(beginIdx, endIdx) + "*/\n");
                }
            }
        }
    }

    /**
     * Groovy asks its parser for the insert position; Java inserts at the start of the main type's
     * last child node.
     */
    protected void insertMethods(StringBuilder source, Collection<MethodImpl> methods) {
        AstNode objDef = sourceParser.getMainObjDef(source);

        int indexToInsertFrom;
        if (sourceType == SourceType.GROOVY) {
            indexToInsertFrom = groovyParser.getInsertPosForMethodNode(source, objDef);
        } else {
            indexToInsertFrom = JavaParserHelper.getDeepBeginIndex(source, objDef.getLastChild());
        }

        List<AstNode> methodsNodes = objDef.findChildren(
                AstNodePredicates.type(sourceTokens.methodDef()));

        Set<String> toInsert = new LinkedHashSet<>();

        // Methods are matched by name only, so an implementation is skipped whenever any method of
        // that name already exists, whatever its parameters.
        Set<String> definedMethods = SourceParserHelper.getIdentifiers(methodsNodes, sourceTokens);
        for (MethodImpl method : methods) {
            if (!definedMethods.contains(method.getMethod().getName()))
                toInsert.add(method.getImplementation());
        }

        // One newline is inserted before the methods; the index then moves past it by 2 for Groovy
        // and by 1 for Java.
        if (!toInsert.isEmpty()) {
            source.insert(indexToInsertFrom, "\n");

            int increment = sourceType == SourceType.GROOVY ? 2 : 1;
            indexToInsertFrom += increment;
        }

        // Each method goes in at the same index, so the final order is reversed: for toInsert [a,
        // b] the text becomes "b\n\na\n\n".
        for (String method : toInsert) {
            source.insert(indexToInsertFrom, method + "\n\n");
        }
    }

    private void entityAnnotationsToSource(StringBuilder source, AbstractListener listener) {
        checkManagedBeanAnnotation(source, listener);
    }

    private void checkManagedBeanAnnotation(StringBuilder source, AbstractListener listener) {
        AstNode rootNode = getRootNode(source);
        AstNode classNode = rootNode.findChild(
                AstNodePredicates.type(sourceTokens.classDef()));
        AstNode modifiers = classNode.findChild(
                AstNodePredicates.type(sourceTokens.modifiers()));
        //check both Component and ManagedBean
        AstNode beanAnnotation = modifiers.find(
                AstNodePredicates.sourceIdentifierName(sourceTokens.ident(),
                        COMPONENT_NAME)).getParent();
        if (beanAnnotation == AstNode.NOT_FOUND) {
            beanAnnotation = modifiers.find(
                    AstNodePredicates.sourceIdentifierName(sourceTokens.ident(),
                            MANAGED_BEAN_NAME)).getParent();
        }

        if (beanAnnotation == AstNode.NOT_FOUND) {
            if (!StringUtils.isNotBlank(listener.getBeanName())) return;

            Location loc = modifiers.getLocationIn(source);
            int begin = loc.getStart();

            source.insert(begin, String.format("@%s(\"%s\")\n",
                    COMPONENT_NAME, listener.getBeanName()));
            sourceParser.addImport(source, "", COMPONENT_FQN);
        } else {
            if (!StringUtils.isNotBlank(listener.getBeanName())) {
                JavaParserHelper.removeAnnotation(beanAnnotation, source);
            } else {
                AstNode annotationValueNode = SourceParserHelper.getAnnotationParamValue(beanAnnotation, sourceTokens);
                if (annotationValueNode == AstNode.NOT_FOUND) {
                    // The annotation has no value yet, so it is rewritten with the bean name as its value.
                    Location annotationLocation = beanAnnotation.getLocationIn(source);
                    source.replace(annotationLocation.getStart(), annotationLocation.getEnd(),
                            String.format("@%s(\"%s\")",
                                    SourceParserHelper.getIdentifier(beanAnnotation, sourceTokens),
                                    listener.getBeanName()));
                    return;
                }
                String prevBeanName = JavaParserHelper.trimQuotes(annotationValueNode.getText());

                if (!Objects.equals(prevBeanName, listener.getBeanName())) {
                    Location location = annotationValueNode.getLocationIn(source);
                    source.replace(location.getStart(), location.getEnd(),
                            "\"" + listener.getBeanName() + "\"");
                }
            }
        }
    }

    /**
     * The whole current text is reparsed on each call, so the nodes returned match the latest
     * edits.
     */
    protected AstNode getRootNode(StringBuilder source) {
        return sourceParser.getRootNode(source.toString(), "");
    }
}
