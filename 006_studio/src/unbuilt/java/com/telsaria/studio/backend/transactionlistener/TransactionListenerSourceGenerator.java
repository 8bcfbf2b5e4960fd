/*
 * Keeps a listener class's source in step with which of two transaction listener interfaces it is
 * flagged to implement. For each interface, generateMethods either adds the interface and, if that
 * succeeds, a stub method plus its imports, or removes the interface and, if that succeeds, the
 * method named for it in LISTENER_METHOD_NAMES. Stub texts are fixed string templates, and
 * existing source is read through a TransactionListenerVisitor built on the inherited adapter.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.codegen.GeneratedCode;
import com.telsaria.studio.backend.codegen.GeneratedMethod;
import com.telsaria.studio.backend.source.AbstractSourceGenerator;
import com.telsaria.studio.backend.source.AbstractSourceVisitor;
import com.telsaria.studio.backend.traversal.SourceTraverser;
import com.telsaria.studio.backend.traversal.reading.SourceReader;
import com.telsaria.studio.backend.traversal.writing.SourceWriter;
import com.telsaria.studio.common.model.MethodDeclaration;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListenerSourceGenerator extends AbstractSourceGenerator {

    /**
     * Holds the full method text, with the annotation, the signature and an empty body, indented
     * by four spaces. It uses the simple names Collection and Entity, which buildMethodSpec
     * imports.
     */
    private static final String AFTER_COMPLETE_TEMPLATE =
            "    @Override\n" +
            "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n\n" +
            "    }";

    /**
     * Holds the before-commit stub. It also uses EntityManager, which is imported only for this
     * interface.
     */
    private static final String BEFORE_COMMIT_TEMPLATE =
            "    @Override\n" +
            "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n\n" +
            "    }";

    private static final String AFTER_COMPLETE_TRANSACTION_LISTENER_CLASS =
            "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private static final String BEFORE_COMMIT_TRANSACTION_LISTENER_CLASS =
            "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private static final String ENTITY_MANAGER_CLASS = "com.telsaria.cuba.core.EntityManager";

    /**
     * Maps each interface's qualified name to the single method it declares, both to name
     * generated stubs and to find the method to remove. Its keys are the same constants
     * buildMethodSpec switches on.
     */
    private final static Map<String, String> LISTENER_METHOD_NAMES = new HashMap<>();
    static {
        LISTENER_METHOD_NAMES.put(AFTER_COMPLETE_TRANSACTION_LISTENER_CLASS, "afterComplete");
        LISTENER_METHOD_NAMES.put(BEFORE_COMMIT_TRANSACTION_LISTENER_CLASS, "beforeCommit");
    }

    public TransactionListenerSourceGenerator(SourceTraverser model, SourceWriter writer, SourceReader reader) {
        super(model, writer, reader);
    }

    @Override
    protected AbstractSourceVisitor createVisitor(SourceElement model) {
        return new TransactionListenerVisitor(model, adapter);
    }

    @Override
    protected void generateMethods(StringBuilder newSrc, SourceElement model) {
        // The cast requires a TransactionListener, so any other SourceElement fails with
        // ClassCastException.
        TransactionListener transactionListener = (TransactionListener) model;
        // The two interfaces are handled independently, after-complete first, so one pass can add
        // one interface and drop the other.
        appendListenerMethod(newSrc, transactionListener,
                transactionListener.isAfterCompleteTransactionListener(),
                AFTER_COMPLETE_TRANSACTION_LISTENER_CLASS);
        appendListenerMethod(newSrc, transactionListener,
                transactionListener.isBeforeCommitTransactionListener(),
                BEFORE_COMMIT_TRANSACTION_LISTENER_CLASS);
    }

    private void appendListenerMethod(StringBuilder newSrc, TransactionListener transactionListener, boolean listenerIsImplemented, String listenerName) {
        if (listenerIsImplemented) {
            // The stub and its imports are added only when addInterface returns true, and a false
            // result leaves the method part untouched.
            if (sourceEditor.addInterface(newSrc, transactionListener.getClassName(), listenerName)) {
                GeneratedCode methodSpec = buildMethodSpec(listenerName);
                addMethods(newSrc, methodSpec.getMethods().values());
                sourceEditor.addImports(newSrc, "", methodSpec.getImports());
            }
        } else {
            // The method, named through LISTENER_METHOD_NAMES, is removed only when
            // removeInterface returns true.
            if (sourceEditor.removeInterface(newSrc, "", listenerName)) {
                removeMethod(newSrc, LISTENER_METHOD_NAMES.get(listenerName));
            }
        }
    }

    private GeneratedCode buildMethodSpec(String listenerName) {
        GeneratedCode methodSpec = new GeneratedCode();

        // A LinkedHashMap keeps insertion order, though only one method is ever put here.
        Map<String, GeneratedMethod> methods = new LinkedHashMap<>();
        MethodDeclaration methodDeclaration = new MethodDeclaration();
        methodDeclaration.setModifiers("public");
        String methodName = LISTENER_METHOD_NAMES.get(listenerName);
        methodDeclaration.setName(methodName);
        String methodBody;
        List<String> imports = new ArrayList<>();
        // Switching on a String works because the case labels are compile-time constants. The
        // default branch yields an empty body for any other name, and generateMethods never passes
        // one.
        switch (listenerName) {
            case AFTER_COMPLETE_TRANSACTION_LISTENER_CLASS:
                methodBody = AFTER_COMPLETE_TEMPLATE;
                break;
            case BEFORE_COMMIT_TRANSACTION_LISTENER_CLASS:
                methodBody = BEFORE_COMMIT_TEMPLATE;
                imports.add(ENTITY_MANAGER_CLASS);
                break;
            default:
                methodBody = "";
        }
        // Entity and Collection are imported for both interfaces because both stub signatures use
        // them.
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");
        methods.put(methodName, new GeneratedMethod(methodDeclaration, methodBody));

        methodSpec.setMethods(methods);
        methodSpec.setImports(imports);
        return methodSpec;
    }
}
