/*
 * Edits a transaction listener's source text so the interfaces it implements match the model's two
 * flags. For each flag, interfacesToSource asks the inherited source parser to add or remove the
 * interface by fully qualified name. When an add succeeds, it inserts a stub method and the
 * imports built by getImpl; when a removal succeeds, it deletes the matching method by name. The
 * methodNames map ties each interface to its single callback method. The load visitor created here
 * reads the flags back from parsed sources.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.MethodImpl;
import com.telsaria.studio.backend.listener.AbstractListenerLoadVisitor;
import com.telsaria.studio.backend.listener.AbstractListenerParser;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListenerParser extends AbstractListenerParser {

    /**
     * Stub bodies inserted when an interface is added; their parameter types depend on the imports
     * getImpl supplies.
     */
    private static final String IMPL_AFTER_COMPLETE_METHOD_TEMPLATE =
            "    @Override\n" +
                    "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n\n" +
                    "    }";

    private static final String IMPL_BEFORE_COMMIT_METHOD_TEMPLATE =
            "    @Override\n" +
                    "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n\n" +
                    "    }";

    private static final String AFTER_COMPLETE_TRANSACTION_LISTENER_FQN = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private static final String BEFORE_COMMIT_TRANSACTION_LISTENER_FQN = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private static final String ENTITY_MANAGER_FQN = "com.telsaria.cuba.core.EntityManager";

    /**
     * Lookup from interface name to callback name, used both to name the stub and to find the
     * method to delete; filled once and only read afterwards.
     */
    private static final Map<String, String> methodNames = new HashMap<>();
    static {
        methodNames.put(AFTER_COMPLETE_TRANSACTION_LISTENER_FQN, "afterComplete");
        methodNames.put(BEFORE_COMMIT_TRANSACTION_LISTENER_FQN, "beforeCommit");
    }

    public TransactionListenerParser(AstGenerator astGenerator, JavaParser javaParser, GroovyParser groovyParser) {
        super(astGenerator, javaParser, groovyParser);
    }

    @Override
    protected AbstractListenerLoadVisitor getListenerLoadVisitor(AbstractListener listener) {
        return new TransactionListenerLoadVisitor(listener, sourceTokens);
    }

    @Override
    protected void interfacesToSource(StringBuilder sb, AbstractListener listener) {
        TransactionListener trListener = (TransactionListener) listener;
        checkInterface(sb, trListener, trListener.isAfterCompleteTransactionListener(), AFTER_COMPLETE_TRANSACTION_LISTENER_FQN);
        checkInterface(sb, trListener, trListener.isBeforeCommitTransactionListener(), BEFORE_COMMIT_TRANSACTION_LISTENER_FQN);
    }

    private void checkInterface(final StringBuilder source, final TransactionListener listener, final boolean required, String fqn) {
        if (required) {
            // Methods and imports are added only when addInterface returns true, so a call that
            // changes nothing inserts no duplicate stub or imports.
            if (sourceParser.addInterface(source, listener.getClassName(), fqn)) {
                Implementation impl = getImpl(fqn);
                insertMethods(source, impl.getMethods().values());
                sourceParser.addImports(source, "", impl.getImports());
            }
        } else {
            // Likewise the callback is deleted only when the interface was actually removed.
            if (sourceParser.removeInterface(source, "", fqn)) {
                removeMethod(source, methodNames.get(fqn));
            }
        }
    }

    /**
     * Builds a one-method implementation, a public method named after the interface's callback
     * with its stub body. Entity and Collection are imported for both interfaces, and
     * EntityManager only for beforeCommit, because only that signature uses it.
     */
    private Implementation getImpl(String fqn) {
        Implementation impl = new Implementation();

        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();
        Method method = new Method();
        method.setModifiers("public");

        String methodName = methodNames.get(fqn);
        method.setName(methodName);

        List<String> imports = new ArrayList<>();
        String methodImplementation;
        switch (fqn) {
            case AFTER_COMPLETE_TRANSACTION_LISTENER_FQN:
                methodImplementation = IMPL_AFTER_COMPLETE_METHOD_TEMPLATE;
                break;

            case BEFORE_COMMIT_TRANSACTION_LISTENER_FQN:
                methodImplementation = IMPL_BEFORE_COMMIT_METHOD_TEMPLATE;
                imports.add(ENTITY_MANAGER_FQN);
                break;

            default:
                // Any other name gets an empty body and a null method name from the map.
                methodImplementation = "";
        }
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");
        methodsImpl.put(methodName, new MethodImpl(method, methodImplementation));

        impl.setMethods(methodsImpl);
        impl.setImports(imports);

        return impl;
    }
}
