/*
 * Adds or removes the transaction-listener callback stubs in a listener class's source text.
 * appendMethods reads the two flags on the descriptor and handles each of the two listener
 * interfaces separately: an enabled one gets the interface, a stub method and its imports added,
 * and a disabled one gets the interface and its method removed. The static map from interface name
 * to callback name is shared by both paths. The flags visitor returned by createVisitor is the
 * code that fills those flags from parsed source.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.ast.ScriptParser;
import com.telsaria.studio.backend.ast.groovy.GroovyEditor;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.codegen.GenerationResult;
import com.telsaria.studio.backend.codegen.MethodBody;
import com.telsaria.studio.backend.resources.AbstractCodeGenerator;
import com.telsaria.studio.backend.resources.AbstractModelVisitor;
import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.TransactionListenerDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListenerCodeGenerator extends AbstractCodeGenerator {

    /**
     * The stub is inserted verbatim, including its indentation and empty body. Its Collection and
     * Entity types resolve through the imports that buildMethodSpec adds.
     */
    private static final String AFTER_COMPLETE_TEMPLATE =
            "    @Override\n" +
                    "    public void afterComplete(boolean committed, Collection<Entity> detachedEntities) {\n\n    }";

    private static final String BEFORE_COMMIT_TEMPLATE =
            "    @Override\n" +
                    "    public void beforeCommit(EntityManager entityManager, Collection<Entity> managedEntities) {\n\n    }";

    /**
     * Maps each listener interface's fully qualified name to the one callback it declares. It is
     * filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> LISTENER_METHOD_NAMES = new HashMap<>();

    private static final String AFTER_COMPLETE_LISTENER
            = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private static final String BEFORE_COMMIT_LISTENER
            = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private static final String ENTITY_MANAGER_CLASS
            = "com.telsaria.cuba.core.EntityManager";

    static {
        LISTENER_METHOD_NAMES.put(AFTER_COMPLETE_LISTENER, "afterComplete");
        LISTENER_METHOD_NAMES.put(BEFORE_COMMIT_LISTENER, "beforeCommit");
    }

    public TransactionListenerCodeGenerator(ScriptParser scriptParser,
                                            JavaSourceEditor javaEditor,
                                            GroovyEditor groovyEditor) {
        super(scriptParser, javaEditor, groovyEditor);
    }

    @Override
    protected AbstractModelVisitor createVisitor(ClassDescriptor model) {
        return new TransactionListenerFlagsVisitor(model, editorSettings);
    }

    @Override
    protected void appendMethods(StringBuilder code, ClassDescriptor model) {
        TransactionListenerDescriptor entityListener = (TransactionListenerDescriptor) model;
        // Each flag is checked on its own, so a class can end up implementing both interfaces, one
        // of them or neither.
        appendListener(code, entityListener, entityListener.isAfterCompleteTransactionListener(), AFTER_COMPLETE_LISTENER);
        appendListener(code, entityListener, entityListener.isBeforeCommitTransactionListener(), BEFORE_COMMIT_LISTENER);
    }

    private void appendListener(StringBuilder code, TransactionListenerDescriptor listener, boolean enabled, String ifc) {
        if (enabled) {
            // The stub and its imports are added only when addImplementedInterface returns true.
            // When it returns false, the code is left as the editor left it.
            if (sourceEditor.addImplementedInterface(code, listener.getClassName(), ifc)) {
                GenerationResult result = buildMethodSpec(ifc);
                addMethods(code, result.getMethods().values());
                sourceEditor.addImports(code, "", result.getImports());
            }
        } else {
            // Likewise, the callback is removed by name only when removeImplementedInterface
            // returns true. The name comes from LISTENER_METHOD_NAMES, so BEFORE_COMMIT_LISTENER
            // gives beforeCommit.
            if (sourceEditor.removeImplementedInterface(code, "", ifc)) {
                removeMethod(code, LISTENER_METHOD_NAMES.get(ifc));
            }
        }
    }

    /**
     * Builds a one-method result for the given interface: a public method named from
     * LISTENER_METHOD_NAMES, its stub text, and the imports the stub needs. For
     * BEFORE_COMMIT_LISTENER the imports are EntityManager, Entity and Collection, while
     * AFTER_COMPLETE_LISTENER needs only the last two. An interface missing from the map gets a
     * null name and an empty body.
     */
    private GenerationResult buildMethodSpec(String ifc) {
        GenerationResult generationResult = new GenerationResult();

        Map<String, MethodBody> methods = new LinkedHashMap<>();

        MethodInfo method = new MethodInfo();
        method.setModifiers("public");
        String methodName = LISTENER_METHOD_NAMES.get(ifc);
        method.setName(methodName);

        List<String> imports = new ArrayList<>();

        String methodBody;
        switch (ifc) {
            case AFTER_COMPLETE_LISTENER:
                methodBody = AFTER_COMPLETE_TEMPLATE;
                break;
            case BEFORE_COMMIT_LISTENER:
                methodBody = BEFORE_COMMIT_TEMPLATE;
                imports.add(ENTITY_MANAGER_CLASS);
                break;
            default:
                methodBody = "";
        }
        // Both stubs declare a Collection<Entity> parameter, so these two imports are added in
        // every case.
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");

        methods.put(methodName, new MethodBody(method, methodBody));

        generationResult.setMethods(methods);
        generationResult.setImports(imports);

        return generationResult;
    }
}
