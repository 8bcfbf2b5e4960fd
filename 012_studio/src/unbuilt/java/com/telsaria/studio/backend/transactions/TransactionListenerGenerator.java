/*
 * Generates Java source members for a transaction listener model by appending to a shared
 * StringBuilder. appendMembers handles the after-complete interface and then the before-commit
 * interface, each through appendListener, which checks the model's flag for that interface. When
 * the flag is set and SourceWriter.appendImport returns true, createTemplate supplies a stub
 * method and its imports. When the flag is unset and SourceWriter.appendNonImport returns true,
 * the interface's method name from the static map goes to appendMethod instead.
 */
package com.telsaria.studio.backend.transactions;

import com.telsaria.studio.backend.codegen.MethodSource;
import com.telsaria.studio.backend.codegen.SourceTemplate;
import com.telsaria.studio.backend.context.ControllerContext;
import com.telsaria.studio.backend.context.ast.AstQuery;
import com.telsaria.studio.backend.context.component.ComponentFactory;
import com.telsaria.studio.backend.listener.ListenerBase;
import com.telsaria.studio.backend.listener.ListenerGenerator;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.TransactionListenerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListenerGenerator extends ListenerGenerator {
    private static final String afterCompleteTemplate = "    @Override\n" +
            "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n\n" +
            "    }";
    private static final String beforeCommitTemplate = "    @Override\n" +
            "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n\n" +
            "    }";

    /**
     * Filled once in the static block and read by both appendListener and createTemplate, so
     * supporting another interface needs an entry here as well as a case in createTemplate.
     */
    private static final Map<String, String> methodNamesByListener = new HashMap<>();

    private final static String afterCompleteListenerClass = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private final static String beforeCommitListenerClass = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private final static String entityManagerClass = "com.telsaria.cuba.core.EntityManager";

    static {
        methodNamesByListener.put(afterCompleteListenerClass, "afterComplete");
        methodNamesByListener.put(beforeCommitListenerClass, "beforeCommit");
    }

    public TransactionListenerGenerator(ControllerContext controllerContext, AstQuery astQuery, ComponentFactory componentFactory) {
        super(controllerContext, astQuery, componentFactory);
    }

    @Override
    protected ListenerBase createAdapter(com.telsaria.studio.common.model.SourceElement source) {
        return new ListenerAdapter(source, astQuery);
    }

    @Override
    protected void appendMembers(StringBuilder sb, com.telsaria.studio.common.model.SourceElement source) {
        // The cast assumes the source is a TransactionListenerModel; any other SourceElement
        // throws ClassCastException.
        TransactionListenerModel listener = (TransactionListenerModel) source;
        appendListener(sb, listener, listener.isAfterCompleteTransactionListener(), afterCompleteListenerClass);
        appendListener(sb, listener, listener.isBeforeCommitTransactionListener(), beforeCommitListenerClass);
    }

    private void appendListener(StringBuilder sb, TransactionListenerModel listener, boolean hasListener, String fqn) {
        if (hasListener) {
            if (SourceWriter.appendImport(sb, listener.getClassName(), fqn)) {
                SourceTemplate template = createTemplate(fqn);
                appendTemplates(sb, template.getEntityAttributes().values());
                SourceWriter.appendImports(sb, "", template.getEntityNames());
            }
        } else {
            if (SourceWriter.appendNonImport(sb, "", fqn))
                appendMethod(sb, methodNamesByListener.get(fqn));
        }
    }

    // Builds the stub method and the imports it needs for the given listener interface.
    private SourceTemplate createTemplate(String fqn) {
        SourceTemplate template = new SourceTemplate();

        Map<String, MethodSource> entityAttributes = new LinkedHashMap<>();
        MethodModel method = new MethodModel();
        method.setModifiers("public");
        String methodName = methodNamesByListener.get(fqn);
        method.setName(methodName);
        String body = "";
        List<String> imports = new ArrayList<>();
        // The case labels work because the FQN fields are compile-time constant strings. For an
        // FQN outside both cases, body stays empty and the map lookup above returns a null name.
        switch (fqn) {
            case afterCompleteListenerClass:
                body = afterCompleteTemplate;
                break;
            case beforeCommitListenerClass:
                body = beforeCommitTemplate;
                // Only the beforeCommit signature takes an EntityManager, so its import is added
                // here; Entity and Collection appear in both signatures and are added below for
                // either case.
                imports.add(entityManagerClass);
                break;
        }
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");

        // Keyed by method name, so the map holds exactly one entry.
        entityAttributes.put(methodName, new MethodSource(method, body));

        template.setEntityAttributes(entityAttributes);
        template.setEntityNames(imports);

        return template;
    }
}
