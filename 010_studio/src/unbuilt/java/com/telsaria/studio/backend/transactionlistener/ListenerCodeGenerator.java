/*
 * Edits a transaction listener's source so its methods match the two interface flags on the
 * TransactionListener model. For each enabled interface it adds the interface, a stub override and
 * that stub's imports. For each disabled interface that is present, it removes the matching
 * method. On the parsing side, TransactionListenerVisitor reads those flags back from the
 * implements clause.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.groovy.GroovyAstEditor;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntityMetadata;
import com.telsaria.studio.backend.entitydesigner.MethodSpec;
import com.telsaria.studio.backend.listener.AbstractListenerParser;
import com.telsaria.studio.backend.listener.ClassInfoVisitor;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.SourceElement;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListenerCodeGenerator extends AbstractListenerParser {

    /**
     * Stubs are inserted exactly as written, with four-space indentation and an empty body.
     */
    private static final String AFTER_COMPLETE_TEMPLATE =
            "    @Override\n" +
            "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n" +
            "\n" +
            "    }";

    private static final String BEFORE_COMMIT_TEMPLATE =
            "    @Override\n" +
            "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n" +
            "\n" +
            "    }";

    private static final String AFTER_COMPLETE_LISTENER_CLASS = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private static final String BEFORE_COMMIT_LISTENER_CLASS = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private static final String ENTITY_MANAGER_CLASS = "com.telsaria.cuba.core.EntityManager";

    /**
     * Maps each interface's fully qualified name to the method it declares. The same name is used
     * both when building a stub and when removing it.
     */
    private static final Map<String, String> METHOD_NAMES;

    static {
        METHOD_NAMES = new HashMap<>();
        METHOD_NAMES.put(AFTER_COMPLETE_LISTENER_CLASS, "afterComplete");
        METHOD_NAMES.put(BEFORE_COMMIT_LISTENER_CLASS, "beforeCommit");
    }

    public ListenerCodeGenerator(AstParser parser, JavaParser javaParser, GroovyAstEditor groovyEditor) {
        super(parser, javaParser, groovyEditor);
    }

    @Override
    protected ClassInfoVisitor createVisitor(SourceElement listener) {
        return new TransactionListenerVisitor(listener, tokenTypes);
    }

    @Override
    protected void appendListenerMethods(StringBuilder builder, SourceElement listener) {
        TransactionListener transactionListener = (TransactionListener) listener;
        appendMethod(builder, transactionListener, transactionListener.isAfterCompleteTransactionListener(), AFTER_COMPLETE_LISTENER_CLASS);
        appendMethod(builder, transactionListener, transactionListener.isBeforeCommitTransactionListener(), BEFORE_COMMIT_LISTENER_CLASS);
    }

    /**
     * When enabled, nothing is added if treeBuilder.needsInterface reports false; otherwise the
     * stub and its imports are inserted. When disabled, the method is removed only if hasInterface
     * finds the interface, so a class without it is left untouched.
     */
    private void appendMethod(StringBuilder builder, TransactionListener listener, boolean enabled, String interfaceName) {
        if (enabled) {
            if (!treeBuilder.needsInterface(builder, listener.getClassName(), interfaceName)) {
                return;
            }
            EntityMetadata metadata = buildMethod(interfaceName);
            insertMethods(builder, metadata.getViews().values());
            treeBuilder.addImports(builder, "", metadata.getFieldNames());
        } else {
            if (!treeBuilder.hasInterface(builder, "", interfaceName)) {
                return;
            }
            removeMethods(builder, METHOD_NAMES.get(interfaceName));
        }
    }

    /**
     * Packs one method into EntityMetadata: the views map holds the MethodSpec keyed by method
     * name, and fieldNames carries the imports. Both stubs import Entity and Collection, and the
     * before-commit stub also imports the entity manager class. An unmapped interface name gives
     * empty code.
     */
    private EntityMetadata buildMethod(String interfaceName) {
        EntityMetadata metadata = new EntityMetadata();
        Map<String, MethodSpec> methodMap = new LinkedHashMap<>();
        MethodDescriptor descriptor = new MethodDescriptor();
        descriptor.setModifiers("public");
        String methodName = METHOD_NAMES.get(interfaceName);
        descriptor.setName(methodName);
        String code;
        List<String> imports = new ArrayList<>();
        switch (interfaceName) {
            case AFTER_COMPLETE_LISTENER_CLASS:
                code = AFTER_COMPLETE_TEMPLATE;
                break;
            case BEFORE_COMMIT_LISTENER_CLASS:
                code = BEFORE_COMMIT_TEMPLATE;
                imports.add(ENTITY_MANAGER_CLASS);
                break;
            default:
                code = "";
        }
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");
        methodMap.put(methodName, new MethodSpec(descriptor, code));
        metadata.setViews(methodMap);
        metadata.setFieldNames(imports);
        return metadata;
    }
}
