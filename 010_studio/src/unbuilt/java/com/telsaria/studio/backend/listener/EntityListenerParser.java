/*
 * Reads which entity a listener handles and rewrites its class so it implements exactly the
 * lifecycle interfaces that the model's flags turn on. After the base parse, the simple entity
 * type found by the visitor is resolved to a qualified name against the source and looked up in
 * the project. During generate, each of the eight interfaces passes through appendMethod. It adds
 * or retypes an enabled interface, inserting a callback when the interface is new, and removes a
 * disabled one with its callback. Callbacks take an extra EntityManager or Connection parameter
 * depending on the interface and on whether the project has base projects.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.backend.ast.groovy.GroovyAstEditor;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntityMetadata;
import com.telsaria.studio.backend.entitydesigner.MethodSpec;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodDescriptor;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityListenerParser extends AbstractListenerParser {

    private Project project;

    /**
     * In the three templates %1$s is the callback name and %2$s the entity type, so onBeforeInsert
     * with Customer gives public void onBeforeInsert(Customer entity).
     */
    private static final String entityMethodTemplate =
            "    @Override\n" +
            "    public void %1$s(%2$s entity) {\n\n" +
            "    }";

    private static final String entityManagerMethodTemplate =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, EntityManager entityManager) {\n\n" +
            "    }";

    private static final String connectionMethodTemplate =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, Connection connection) {\n\n" +
            "    }";

    /**
     * Maps each interface's qualified name to its callback name; filled once in the static block
     * and used both to build and to find callbacks.
     */
    private static final Map<String, String> listenerMethodNames = new HashMap<>();

    /**
     * Parameter types that are not the entity; replaceGenericType skips identifiers with these
     * texts so only the entity parameter is retyped.
     */
    private static final List<String> extraParamTypes =
            new ImmutableList.Builder<String>()
                    .add("EntityManager")
                    .add("Connection")
                    .build();

    private static final String BEFORE_DETACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeDetachEntityListener";
    private static final String BEFORE_DELETE_LISTENER = "com.telsaria.cuba.core.listener.BeforeDeleteEntityListener";
    private static final String BEFORE_INSERT_LISTENER = "com.telsaria.cuba.core.listener.BeforeInsertEntityListener";
    private static final String BEFORE_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.BeforeUpdateEntityListener";
    private static final String AFTER_INSERT_LISTENER = "com.telsaria.cuba.core.listener.AfterInsertEntityListener";
    private static final String AFTER_DELETE_LISTENER = "com.telsaria.cuba.core.listener.AfterDeleteEntityListener";
    private static final String AFTER_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.AfterUpdateEntityListener";
    private static final String BEFORE_ATTACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeAttachEntityListener";
    /**
     * Imported whenever a callback gets the EntityManager parameter.
     */
    private static final String ENTITY_MANAGER_CLASS = "com.telsaria.cuba.core.EntityManager";

    static {
        listenerMethodNames.put(BEFORE_DETACH_LISTENER, "onBeforeDetach");
        listenerMethodNames.put(BEFORE_DELETE_LISTENER, "onBeforeDelete");
        listenerMethodNames.put(BEFORE_INSERT_LISTENER, "onBeforeInsert");
        listenerMethodNames.put(BEFORE_UPDATE_LISTENER, "onBeforeUpdate");

        listenerMethodNames.put(AFTER_DELETE_LISTENER, "onAfterDelete");
        listenerMethodNames.put(AFTER_INSERT_LISTENER, "onAfterInsert");
        listenerMethodNames.put(AFTER_UPDATE_LISTENER, "onAfterUpdate");

        listenerMethodNames.put(BEFORE_ATTACH_LISTENER, "onBeforeAttach");
    }

    public EntityListenerParser(AstParser listenerModel,
                                JavaParser javaTree,
                                GroovyAstEditor groovyBuilder,
                                Project project) {
        super(listenerModel, javaTree, groovyBuilder);
        this.project = project;
    }

    @Override
    public void parse(SourceElement listener) {
        // The base parse runs first so the visitor has set the simple entity type this resolution
        // reads.
        super.parse(listener);

        EntityListener entityListener = (EntityListener) listener;
        // With no entity type found, both entity fields stay null from resetListener.
        if (entityListener.getSimpleEntityType() != null) {
            // resolveType reads the current source, so the imports there decide which qualified
            // name the simple type becomes.
            String fqn = treeBuilder.resolveType(entityListener.getSimpleEntityType(), listener.getSource(), "", language);
            entityListener.setEntityType(project.findEntityByFqn(fqn));
        }
    }

    @Override
    protected void resetListener(SourceElement listener) {
        // Clearing both entity fields stops an entity from an earlier parse from lingering once
        // the type argument is gone.
        super.resetListener(listener);
        ((EntityListener) listener).setSimpleEntityType(null);
        ((EntityListener) listener).setEntityType(null);
    }

    @Override
    protected ClassInfoVisitor createVisitor(SourceElement listener) {
        // The visitor gets the current language's token types, so setLanguage must run before
        // parse.
        return new EntityListenerAstVisitor(listener, tokenTypes);
    }

    @Override
    protected void appendListenerMethods(StringBuilder code, SourceElement listener) {
        EntityListener entityListener = (EntityListener) listener;
        // Each call edits the text and re-parses it, so the flags are applied one by one to the
        // text left by the previous call.
        appendMethod(code, entityListener, entityListener.isBeforeDeleteEntityListener(), BEFORE_DELETE_LISTENER);
        appendMethod(code, entityListener, entityListener.isBeforeDetachEntityListener(), BEFORE_DETACH_LISTENER);
        appendMethod(code, entityListener, entityListener.isBeforeInsertEntityListener(), BEFORE_INSERT_LISTENER);
        appendMethod(code, entityListener, entityListener.isBeforeUpdateEntityListener(), BEFORE_UPDATE_LISTENER);

        appendMethod(code, entityListener, entityListener.isAfterDeleteEntityListener(), AFTER_DELETE_LISTENER);
        appendMethod(code, entityListener, entityListener.isAfterInsertEntityListener(), AFTER_INSERT_LISTENER);
        appendMethod(code, entityListener, entityListener.isAfterUpdateEntityListener(), AFTER_UPDATE_LISTENER);

        appendMethod(code, entityListener, entityListener.isBeforeAttachEntityListener(), BEFORE_ATTACH_LISTENER);
    }

    /**
     * An enabled flag makes sure the interface is declared and its callback exists; a disabled one
     * removes the interface, and the callback when the interface was there.
     */
    private void appendMethod(StringBuilder code, EntityListener okListener, boolean enabled, String listenerClass) {
        if (enabled) {
            InterfaceChangeType changeType = insertInterface(code, listenerClass, okListener);
            // GENERIC retypes the existing callback's parameter, NEW inserts a callback and
            // imports its parameter types, and UNCHANGED leaves the code as is.
            switch (changeType) {
                case GENERIC: {
                    replaceGenericType(code, listenerMethodNames.get(listenerClass), okListener);
                    break;
                }
                case NEW: {
                    EntityMetadata methodMetadata = createMethodUnit(listenerClass, okListener);
                    // insertMethods skips the callback if a member with its name already exists,
                    // so a hand-written one is kept.
                    insertMethods(code, methodMetadata.getViews().values());
                    treeBuilder.addImportsFor(code, "", methodMetadata.getFieldNames());
                    break;
                }
            }
        } else {
            if (treeBuilder.removeInterface(code, "", listenerClass)) {
                // The callback name comes from the same map, so the removed method is the one
                // createMethodUnit would have generated.
                removeMethods(code, listenerMethodNames.get(listenerClass));
            }
        }
    }

    private void replaceGenericType(StringBuilder code, String methodName, EntityListener okListener) {
        // Every member with the callback's name is checked, overloads included.
        List<AstNode> methods = treeBuilder.findTypeNode(code).findAll(AstTokenType.of(tokenTypes.memberListType()));
        for (AstNode method : methods) {
            if (methodName.equals(AstUtils.getNodeName(method, tokenTypes))) {
                AstNode parameters = method.child(AstTokenType.of(tokenTypes.parametersType()));
                for (AstNode parameter : parameters.children()) {
                    AstNode parameterNode = parameter.child(AstTokenType.of(tokenTypes.parameterNameType())).lastChild();
                    // Only an identifier outside EntityManager and Connection is replaced, so in
                    // onBeforeUpdate(Order entity, EntityManager em) only Order is rewritten.
                    if (parameterNode.getType() == tokenTypes.identifierType() && !extraParamTypes.contains(parameterNode.getText())) {
                        TextRange textRange = parameterNode.range(code);
                        code.replace(textRange.getStart(), textRange.getEnd(), okListener.getGenericType());
                        treeBuilder.addImport(code, "", okListener.getFqnEntityType());
                    }
                }
            }
        }
    }

    private InterfaceChangeType insertInterface(StringBuilder listener, String listenerClass, EntityListener entity) {
        AstNode tree = parseTree(listener);
        AstNode classDef = tree.child(AstTokenType.of(tokenTypes.classDefType()));
        // Interfaces are matched by simple name, so BeforeInsertEntityListener is looked for
        // without its package.
        String className = listenerClass.substring(listenerClass.lastIndexOf('.') + 1);
        AstNode impl = classDef.child(AstTokenType.of(tokenTypes.implementsType()));

        AstNode found = impl.findChild(AstTokenType.of(tokenTypes.identifierType(), className));
        if (found != AstNode.NULL_NODE)
            return resolveExistingInterface(found, entity, listener);

        String typeinfo = className + "<" + entity.getGenericType() + ">";
        // An empty implements node is replaced by a whole clause, e.g. implements
        // BeforeInsertEntityListener<Customer> followed by a space.
        if (impl.children().size() == 0) {
            TextRange textRange = impl.range(listener);
            listener.replace(textRange.getStart(), textRange.getEnd(), "implements " + typeinfo + " ");
            treeBuilder.addImport(listener, "", listenerClass);
            return InterfaceChangeType.NEW;
        } else {
            int offset = impl.lastChild()
                    .range(listener)
                    .getEnd();
            // A trailing space is stepped over so the new entry joins the last interface directly:
            // implements Foo { becomes implements Foo, BeforeInsertEntityListener<Customer> {.
            if (listener.charAt(offset - 1) == ' ') {
                offset--;
            }

            listener.insert(offset, ", " + typeinfo);
            treeBuilder.addImport(listener, "", listenerClass);
            return InterfaceChangeType.NEW;
        }
    }

    private InterfaceChangeType resolveExistingInterface(AstNode node, EntityListener entity, StringBuilder builder) {
        AstNode generic;

        // Groovy keeps the type arguments under the interface node, Java right after it
        if (language == Language.GROOVY) {
            generic = node.findChild(AstTokenType.of(70));
        } else {
            generic = node.nextNode();
        }

        // Existing type arguments are compared by resolving their first type name. A qualified
        // name that differs from the model's entity is replaced; the same one returns UNCHANGED.
        if (generic.getType() == tokenTypes.typeArgumentsType()) {
            AstNode typeName =
                    generic.child(AstTokenType.of(tokenTypes.typeNameType()))
                            .findChild(AstTokenType.of(tokenTypes.identifierType()));
            if (typeName != AstNode.NULL_NODE) {
                String genType = typeName.getText();
                String currType = treeBuilder.resolveType(genType, builder.toString(), "", language);
                if (!entity.getFqnEntityType().equals(currType)) {
                    TextRange range = typeName.range(builder);
                    builder.replace(range.getStart(), range.getEnd(), entity.getGenericType());
                    return InterfaceChangeType.GENERIC;
                }
            }
        } else if (entity.getEntityType() != null) {
            builder.insert(node.range(builder).getEnd(), "<" + entity.getGenericType() + ">");
            return InterfaceChangeType.GENERIC;
        }
        return InterfaceChangeType.UNCHANGED;
    }

    /**
     * Packs one callback into EntityMetadata: views hold the method spec keyed by callback name,
     * and field names hold the qualified classes to import.
     */
    private EntityMetadata createMethodUnit(String listenerClass, EntityListener entity) {
        EntityMetadata result = new EntityMetadata();
        Map<String, MethodSpec> methods = new LinkedHashMap<>();

        MethodDescriptor methodDescriptor = new MethodDescriptor();
        methodDescriptor.setModifiers("public");

        String methodName = listenerMethodNames.get(listenerClass);
        methodDescriptor.setName(methodName);
        List<String> fieldNames = new ArrayList<>();

        String fullMethod;

        boolean isBase = ProjectUtils.hasBaseProjects(project.getBaseProjectsGroup());

        // BeforeDetach always gets the EntityManager form. The other before-callbacks except
        // attach get it only with base projects, and the after-callbacks get a Connection
        // parameter only with base projects. Everything else uses the entity-only form; without
        // base projects, onAfterInsert becomes public void onAfterInsert(Customer entity).
        if (listenerClass.equals(BEFORE_DETACH_LISTENER) ||
                (isBase && (listenerClass.equals(BEFORE_DELETE_LISTENER) ||
                listenerClass.equals(BEFORE_INSERT_LISTENER) ||
                listenerClass.equals(BEFORE_UPDATE_LISTENER))))
        {
            fullMethod = String.format(entityManagerMethodTemplate, methodName, entity.getGenericType());
            fieldNames.add(ENTITY_MANAGER_CLASS);
        } else if (isBase && (listenerClass.equals(AFTER_DELETE_LISTENER) ||
                listenerClass.equals(AFTER_INSERT_LISTENER) ||
                listenerClass.equals(AFTER_UPDATE_LISTENER)))
        {
            fullMethod = String.format(connectionMethodTemplate, methodName, entity.getGenericType());
            fieldNames.add("java.sql.Connection");
        } else {
            fullMethod = String.format(entityMethodTemplate, methodName, entity.getGenericType());
        }

        methods.put(methodName, new MethodSpec(methodDescriptor, fullMethod));

        result.setViews(methods);
        // The entity's qualified name is always added last, after any parameter class.
        fieldNames.add(entity.getFqnEntityType());

        result.setFieldNames(fieldNames);

        return result;
    }
}
