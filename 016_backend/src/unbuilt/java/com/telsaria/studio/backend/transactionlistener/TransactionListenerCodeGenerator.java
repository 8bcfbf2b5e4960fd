/*
 * Generates or strips the listener-interface parts of a transaction listener's source. append
 * casts the item and runs appendSection once per listener kind. When the kind's flag is set and
 * addImplementedInterface returns true, buildMethodSpec supplies an empty stub method and its
 * imports. When the flag is clear and the interface is removed, the matching method is removed by
 * name. METHOD_NAMES ties each interface to its one method name and serves both paths.
 */
package com.telsaria.studio.backend.transactionlistener;

import com.telsaria.studio.backend.visit.VisitContext;
import com.telsaria.studio.backend.visit.rules.VisitRules;
import com.telsaria.studio.backend.visit.keywords.JavaKeywords;
import com.telsaria.studio.backend.template.ListenerTemplate;
import com.telsaria.studio.backend.template.MethodTemplate;
import com.telsaria.studio.backend.listener.AbstractVisitor;
import com.telsaria.studio.backend.listener.AbstractCodeGenerator;
import com.telsaria.studio.common.model.MethodDeclaration;
import com.telsaria.studio.common.model.ModuleItem;
import com.telsaria.studio.common.model.TransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListenerCodeGenerator extends AbstractCodeGenerator {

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

    /**
     * Keys are the fully qualified interface names declared below; filled once in the static block
     * and only read after that.
     */
    private static final Map<String, String> METHOD_NAMES = new HashMap<>();

    private static final String AFTER_COMPLETE_LISTENER = "com.telsaria.cuba.core.listener.AfterCompleteTransactionListener";
    private static final String BEFORE_COMMIT_LISTENER = "com.telsaria.cuba.core.listener.BeforeCommitTransactionListener";
    private static final String ENTITY_MANAGER_CLASS = "com.telsaria.cuba.core.EntityManager";

    static {
        METHOD_NAMES.put(AFTER_COMPLETE_LISTENER, "afterComplete");
        METHOD_NAMES.put(BEFORE_COMMIT_LISTENER, "beforeCommit");
    }

    public TransactionListenerCodeGenerator(VisitContext visitContext, JavaKeywords keywords, VisitRules rules) {
        super(visitContext, keywords, rules);
    }

    @Override
    protected AbstractVisitor createVisitor(ModuleItem item) {
        return new TransactionListenerVisitor(item, javaSyntax);
    }

    @Override
    protected void append(StringBuilder s, ModuleItem item) {
        TransactionListener listener = (TransactionListener) item;

        // The after-complete section is processed before the before-commit one, so with both flags
        // set its stub is appended first.
        appendSection(s, listener, listener.isAfterCompleteTransactionListener(), AFTER_COMPLETE_LISTENER);

        appendSection(s, listener, listener.isBeforeCommitTransactionListener(), BEFORE_COMMIT_LISTENER);
    }

    private void appendSection(StringBuilder s, TransactionListener listener, boolean flag, String listenerClass) {
        if (flag) {
            // The stub method and imports are added only when this call returns true, so the class
            // gets no new members otherwise.
            if (sourceEditor.addImplementedInterface(s, listener.getClassName(), listenerClass)) {
                ListenerTemplate template = buildMethodSpec(listenerClass);
                appendMethods(s, template.getMethods().values());
                sourceEditor.addImports(s, "", template.getImports());
            }
        } else {
            if (sourceEditor.removeImplementedInterface(s, "", listenerClass)) {
                // Removal goes by bare method name, e.g. "beforeCommit" for the before-commit
                // interface, so any method of that name is targeted.
                removeMethod(s, METHOD_NAMES.get(listenerClass));
            }
        }
    }

    private ListenerTemplate buildMethodSpec(String listenerClass) {
        ListenerTemplate template = new ListenerTemplate();
        Map<String, MethodTemplate> methods = new LinkedHashMap<>();

        // Stays empty if listenerClass matches neither case; METHOD_NAMES.get would then also
        // yield a null name.
        String source = "";
        MethodDeclaration methodDeclaration = new MethodDeclaration();
        methodDeclaration.setModifiers("public");
        String name = METHOD_NAMES.get(listenerClass);
        methodDeclaration.setName(name);
        List<String> imports = new ArrayList<>();
        switch (listenerClass) {
            case AFTER_COMPLETE_LISTENER:
                source = AFTER_COMPLETE_TEMPLATE;
                break;
            case BEFORE_COMMIT_LISTENER:
                source = BEFORE_COMMIT_TEMPLATE;
                // Only the before-commit signature takes an EntityManager, so only it needs this
                // import; Entity and Collection below appear in both signatures.
                imports.add(ENTITY_MANAGER_CLASS);
                break;
        }
        imports.add("com.telsaria.cuba.core.entity.Entity");
        imports.add("java.util.Collection");

        // The map always holds exactly one entry keyed by the method name; LinkedHashMap fixes the
        // order appendMethods sees.
        methods.put(name, new MethodTemplate(methodDeclaration, source));
        template.setMethods(methods);
        template.setImports(imports);

        return template;
    }
}
