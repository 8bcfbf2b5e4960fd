/*
 * Reads and rewrites the Java source of a transaction listener. analyzeListener parses the source
 * and lets ListenerSourceVisitor copy the package, class, bean name and interface flags into the
 * model. finalizeSource goes the other way, writing the model's package, class name, bean
 * annotation and interfaces back into the text. Each edit works on a StringBuilder and re-parses
 * it before using token offsets, because any earlier edit shifts the offsets after it. Adding an
 * interface also inserts its method stub and imports, and removing one deletes or comments out the
 * matching method.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.codegen.ClassTemplate;
import com.telsaria.studio.backend.codegen.MethodSource;
import com.telsaria.studio.backend.parser.AstTraverser;
import com.telsaria.studio.backend.parser.JavaSourceParser;
import com.telsaria.studio.backend.parser.JavaToken;
import com.telsaria.studio.backend.parser.TokenFilter;
import com.telsaria.studio.backend.parser.util.DatatypeParser;
import com.telsaria.studio.backend.parser.util.JavaNameResolver;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.FileType;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.TransactionListener;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TransactionListenerEditor
{

    public static final String MANAGED_BEAN_ANNOTATION = "ManagedBean";
    public static final String COMPONENT_ANNOTATION_NAME = "org.springframework.stereotype.Component";
    public static final String COMPONENT_ANNOTATION = "Component";
    public static final String ENTITY_CLASS = "com.telsaria.cuba.core.entity.Entity";
    private JavaSourceParser parser;
    private DatatypeParser resolver;

    private static final String AFTER_COMPLETE_METHOD_TEMPLATE = "    @Override\n" +
            "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n\n    }";
    private static final String BEFORE_COMMIT_METHOD_TEMPLATE = "    @Override\n" +
            "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n\n    }";

    /**
     * Maps each listener interface's fully qualified name to the one method it declares; used both
     * to name generated stubs and to find the method to drop.
     */
    private static final Map<String, String> LISTENER_METHODS = new HashMap<>();

    public static final String AFTER_COMPLETE_LISTENER = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    public static final String BEFORE_COMMIT_LISTENER = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    public static final String ENTITY_MANAGER = "com.telsaria.cuba.core.EntityManager";

    static {
        LISTENER_METHODS.put(AFTER_COMPLETE_LISTENER, "afterComplete");
        LISTENER_METHODS.put(BEFORE_COMMIT_LISTENER, "beforeCommit");
    }

    public TransactionListenerEditor(JavaSourceParser parser, DatatypeParser resolver)
    {
        this.parser = parser;
        this.resolver = resolver;
    }


    public void analyzeListener(TransactionListener listener)
    {
        // Cleared first so a bean name from an earlier analysis does not survive when the source
        // no longer carries an annotation value.
        clearBeanName(listener);

        AST ast = parser.parse(new StringReader(listener.getSource()), "", FileType.JAVA);
        JavaToken token = parser.buildTree(ast, null);
        ListenerSourceVisitor visitor = new ListenerSourceVisitor(listener);
        new AstTraverser(visitor).traverse(token);
    }

    private void clearBeanName(TransactionListener listener)
    {
        listener.setBeanName(null);
    }

    public void finalizeSource(TransactionListener listener)
    {
        StringBuilder source = new StringBuilder(listener.getSource());

        JavaToken ast = parseSource(source);
        JavaNameResolver.setPackageName(source, listener.getPackageName(), ast);
        // Re-parsed because setting the package may change the text length and with it every later
        // offset.
        ast = parseSource(source);
        JavaNameResolver.setClassName(source, listener.getClassName(), ast);

        // Bean annotation first, then interfaces; each of these steps re-parses the builder itself
        // before editing.
        applyBeanDeclaration(source, listener);
        applyListenerMethods(source, listener);

        listener.setSource(source.toString());
    }

    private void applyListenerMethods(StringBuilder source, TransactionListener listener)
    {
        applyListenerMethod(source, listener, listener.isAfterCompleteTransactionListener(), AFTER_COMPLETE_LISTENER);
        applyListenerMethod(source, listener, listener.isBeforeCommitTransactionListener(), BEFORE_COMMIT_LISTENER);
    }

    private void applyListenerMethod(StringBuilder source, TransactionListener listener, boolean needMethod, String listenerInterface)
    {
        // If the interface is needed, it is added, and only when it was newly added are the method
        // stub and its imports inserted; if it was already present, the source is left as is. If
        // it is not needed, the interface is removed, and only if it was actually there is its
        // method removed too.
        if (needMethod) {
            SourceChange sourceChange = addInterface(source, listenerInterface, listener);
            switch (sourceChange) {
                case NEW:
                    ClassTemplate template = createMethodTemplate(listenerInterface);
                    insertMethods(source, template.getMethods().values());
                    resolver.addImports(source, "", template.getImports());
                    break;
            }
        } else {
            boolean removed = resolver.removeInterface(source, "", listenerInterface);
            if (removed) {
                removeMethod(source, LISTENER_METHODS.get(listenerInterface));
            }
        }
    }

    private void removeMethod(StringBuilder source, String method)
    {
        JavaToken ast = parseSource(source);
        List<JavaToken> methodDeclarations = JavaNameResolver.getTopLevelClass(ast).findChildren(TokenFilter.byType(9));
        // iterate backwards so that offsets of earlier declarations stay valid
        for (int i = methodDeclarations.size() - 1; i >= 0; i--) {
            JavaToken decl = methodDeclarations.get(i);
            String name = JavaNameResolver.getMethodName(decl);
            if (method.equals(name)) {
                int si = JavaNameResolver.getStartOffset(source, decl);
                int ei = JavaNameResolver.getEndOffset(source, decl);

                // A declaration whose child matched by filter 7 has a single child is deleted
                // outright; any other is wrapped in a block comment so its code is not lost.
                if (decl.findChild(TokenFilter.byType(7)).getChildren().size() == 1) {
                    source.replace(si, ei, "");
                } else {
                    String s = "    /*" + source.substring(si, ei) + "*/\n";
                    source.replace(si, ei, s);
                }
            }
        }
    }

    private void insertMethods(StringBuilder source, Collection<MethodSource> contents)
    {
        JavaToken ast = parseSource(source);
        JavaToken classNode = JavaNameResolver.getTopLevelClass(ast);
        // The insertion point is the start offset of the class token's last child, so new text
        // goes in front of it.
        int insertPoint = JavaNameResolver.getStartOffset(source, classNode.getLastChild());

        List<JavaToken> methods = classNode.findChildren(TokenFilter.byType(9));
        Set<String> methodsToInsert = new LinkedHashSet<>();
        Set<String> existing = JavaNameResolver.getMethodNames(methods);
        // Methods whose name already exists in the class are skipped, so a hand-written
        // afterComplete or beforeCommit is never duplicated.
        for (MethodSource ms : contents) {
            if (!existing.contains(ms.getMethod().getName())) {
                methodsToInsert.add(ms.getText());
            }
        }

        if (!methodsToInsert.isEmpty()) {
            // One newline separates the old content from the new; insertPoint moves past it so the
            // methods go after that newline.
            source.insert(insertPoint, "\n");
            insertPoint++;
        }

        // Every method is inserted at the same point, so with several methods the later ones end
        // up ahead of the earlier ones.
        for (String methodContent : methodsToInsert) {
            source.insert(insertPoint, methodContent + "\n\n");
        }
    }

    private SourceChange addInterface(StringBuilder source, String interfaceFqn, TransactionListener listener)
    {
        JavaToken ast = parseSource(source);
        JavaToken classDeclaration = ast.findChild(TokenFilter.byType(14));
        // The simple name is taken after the last dot, e.g.
        // com.telsaria.cuba.core.listener.BeforeCommitTransactionListener becomes
        // BeforeCommitTransactionListener, and the clause is searched for that text.
        String className = interfaceFqn.substring(interfaceFqn.lastIndexOf('.') + 1);
        JavaToken impl = classDeclaration.findChild(TokenFilter.byType(19));
        JavaToken type = impl.findChild(TokenFilter.byText(className));
        if (type != JavaToken.NONE) {
            return SourceChange.UNCHANGED;
        }
        // An empty implements clause is replaced outright by implements, the name and a trailing
        // space.
        if (impl.getChildren().size() == 0) {
            TextRange ri = impl.getRange(source);
            source.replace(ri.getStart(), ri.getEnd(), "implements " + className + " ");
            resolver.addImport(source, "", interfaceFqn);
            return SourceChange.NEW;
        }
        JavaToken typeList = impl.getLastChild();
        int ei = typeList.getRange(source).getEnd();
        // Step back over a trailing space so the addition lands right after the last type:
        // implements Foo followed by a space becomes implements Foo,
        // BeforeCommitTransactionListener, with the space kept after it.
        if (source.charAt(ei - 1) == ' ') {
            ei--;
        }

        source.insert(ei, ", " + className);
        resolver.addImport(source, "", interfaceFqn);

        return SourceChange.NEW;
    }

    private ClassTemplate createMethodTemplate(String interfaceFqn)
    {
        ClassTemplate template = new ClassTemplate();

        Map<String, MethodSource> methods = new LinkedHashMap<>();
        MethodInfo method = new MethodInfo();
        method.setModifiers("public");
        String methodName = LISTENER_METHODS.get(interfaceFqn);
        method.setName(methodName);

        List<String> imports = new ArrayList<>();

        String methodBody;
        switch (interfaceFqn) {
            case AFTER_COMPLETE_LISTENER:
                methodBody = AFTER_COMPLETE_METHOD_TEMPLATE;
                break;
            case BEFORE_COMMIT_LISTENER:
                methodBody = BEFORE_COMMIT_METHOD_TEMPLATE;
                // Only beforeCommit takes an EntityManager, so only it adds that import; Entity
                // and Collection are needed by both signatures.
                imports.add(ENTITY_MANAGER);
                break;
            default:
                methodBody = "";
        }
        imports.add(ENTITY_CLASS);
        imports.add("java.util.Collection");

        methods.put(methodName, new MethodSource(method, methodBody));
        template.setMethods(methods);
        template.setImports(imports);

        return template;
    }

    private void applyBeanDeclaration(StringBuilder source, TransactionListener listener)
    {
        applyBeanName(source, listener);
    }

    private void applyBeanName(StringBuilder source, TransactionListener listener)
    {

        JavaToken ast = parseSource(source);
        JavaToken classDecl = ast.findChild(TokenFilter.byType(14));
        JavaToken modifiers = classDecl.findChild(TokenFilter.byType(5));

        // Component is looked for first, then ManagedBean, as the text of any descendant of the
        // class modifiers; the annotation is that token's parent.
        JavaToken annotation = modifiers.findDescendant(TokenFilter.byText(COMPONENT_ANNOTATION)).getParent();

        if (annotation == JavaToken.NONE) {
            annotation = modifiers.findDescendant(TokenFilter.byText(MANAGED_BEAN_ANNOTATION)).getParent();
        }

        // With neither annotation present, a Component annotation carrying the bean name is
        // inserted at the start of the modifiers, followed by a newline, and its import is added.
        // For bean name demo_MyListener the text is @Component("demo_MyListener").
        if (annotation == JavaToken.NONE) {
            TextRange ri = modifiers.getRange(source);
            source.insert(ri.getStart(), String.format("@%s(\"%s\")\n", COMPONENT_ANNOTATION, listener.getBeanName()));
            resolver.addImport(source, "", COMPONENT_ANNOTATION_NAME);
        } else {
            JavaToken elementValue = JavaNameResolver.getAnnotationValue(annotation);
            // The value is rewritten only when its unquoted text differs from the bean name, so an
            // unchanged source keeps its exact formatting.
            if (!Objects.equals(JavaNameResolver.unquote(elementValue.getText()), listener.getBeanName())) {
                TextRange ri = elementValue.getRange(source);

                source.replace(ri.getStart(), ri.getEnd(), "\"" + listener.getBeanName() + "\"");
            }
        }
    }

    private JavaToken parseSource(StringBuilder source)
    {
        return resolver.parse(source.toString(), "");
    }

}
