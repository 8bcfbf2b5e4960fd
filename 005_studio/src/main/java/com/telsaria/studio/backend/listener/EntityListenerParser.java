package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.SourceParserHelper;
import com.telsaria.studio.backend.ast.groovy.GroovyParser;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.Implementation;
import com.telsaria.studio.backend.ed.MethodImpl;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.AbstractListener;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Method;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits entity listener source to add or remove the CUBA entity listener interfaces, together with
 * their callback methods and imports, and keeps the entity type argument of the interfaces in line
 * with the listener's entity (written after the 010 EntityListenerParser variant).
 */
public class EntityListenerParser extends AbstractListenerParser {

    /**
     * %1$s is the callback method name and %2$s the entity type; for example, onAfterInsert and
     * Customer give "public void onAfterInsert(Customer entity)".
     */
    private static final String ENTITY_METHOD_TEMPLATE =
            "    @Override\n" +
            "    public void %1$s(%2$s entity) {\n\n" +
            "    }";

    private static final String ENTITY_MANAGER_METHOD_TEMPLATE =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, EntityManager entityManager) {\n\n" +
            "    }";

    private static final String CONNECTION_METHOD_TEMPLATE =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, Connection connection) {\n\n" +
            "    }";

    /**
     * Parameter type names that replaceGenericType leaves alone, so only the entity parameter is
     * retyped.
     */
    private static final List<String> EXTRA_PARAM_TYPES = Arrays.asList("EntityManager", "Connection");

    private static final String BEFORE_DETACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeDetachEntityListener";
    private static final String BEFORE_DELETE_LISTENER = "com.telsaria.cuba.core.listener.BeforeDeleteEntityListener";
    private static final String BEFORE_INSERT_LISTENER = "com.telsaria.cuba.core.listener.BeforeInsertEntityListener";
    private static final String BEFORE_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.BeforeUpdateEntityListener";
    private static final String AFTER_INSERT_LISTENER = "com.telsaria.cuba.core.listener.AfterInsertEntityListener";
    private static final String AFTER_DELETE_LISTENER = "com.telsaria.cuba.core.listener.AfterDeleteEntityListener";
    private static final String AFTER_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.AfterUpdateEntityListener";
    private static final String BEFORE_ATTACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeAttachEntityListener";
    private static final String ENTITY_MANAGER_FQN = "com.telsaria.cuba.core.EntityManager";
    private static final String CONNECTION_FQN = "java.sql.Connection";

    /**
     * Maps each listener interface FQN to its callback method name; the same name is used to
     * insert, retype and remove methods.
     */
    private static final Map<String, String> methodNames = new HashMap<>();
    static {
        methodNames.put(BEFORE_DETACH_LISTENER, "onBeforeDetach");
        methodNames.put(BEFORE_DELETE_LISTENER, "onBeforeDelete");
        methodNames.put(BEFORE_INSERT_LISTENER, "onBeforeInsert");
        methodNames.put(BEFORE_UPDATE_LISTENER, "onBeforeUpdate");
        methodNames.put(AFTER_DELETE_LISTENER, "onAfterDelete");
        methodNames.put(AFTER_INSERT_LISTENER, "onAfterInsert");
        methodNames.put(AFTER_UPDATE_LISTENER, "onAfterUpdate");
        methodNames.put(BEFORE_ATTACH_LISTENER, "onBeforeAttach");
    }

    private enum InterfaceChange {
        NEW, GENERIC, UNCHANGED
    }

    private Project project;

    public EntityListenerParser(AstGenerator astGenerator, JavaParser javaParser, GroovyParser groovyParser,
                                Project project) {
        super(astGenerator, javaParser, groovyParser);
        this.project = project;
    }

    /**
     * After the flags and the simple entity type are read, the simple name is resolved against
     * the listener's own imports to the project's entity.
     */
    @Override
    public void sourceToAttributes(AbstractListener listener) {
        super.sourceToAttributes(listener);

        EntityListener entityListener = (EntityListener) listener;
        if (entityListener.getSimpleEntityType() != null) {
            String fqn = sourceParser.getFQNType(entityListener.getSimpleEntityType(), listener.getSource(), "", sourceType);
            entityListener.setEntityType(fqn == null ? null : project.getEntity(fqn));
        }
    }

    /**
     * Clears values of an earlier parse, so a listener whose new source lacks them does not keep
     * stale ones.
     */
    @Override
    protected void clearListenerFields(AbstractListener listener) {
        super.clearListenerFields(listener);
        ((EntityListener) listener).setSimpleEntityType(null);
        ((EntityListener) listener).setEntityType(null);
    }

    @Override
    protected AbstractListenerLoadVisitor getListenerLoadVisitor(AbstractListener listener) {
        return new EntityListenerLoadVisitor(listener, sourceTokens);
    }

    /**
     * Each flag is applied in turn to the same buffer, and every step reparses it, so earlier edits
     * do not break later offsets.
     */
    @Override
    protected void interfacesToSource(StringBuilder source, AbstractListener listener) {
        EntityListener entityListener = (EntityListener) listener;
        checkInterface(source, entityListener, entityListener.isBeforeDeleteEntityListener(), BEFORE_DELETE_LISTENER);
        checkInterface(source, entityListener, entityListener.isBeforeDetachEntityListener(), BEFORE_DETACH_LISTENER);
        checkInterface(source, entityListener, entityListener.isBeforeInsertEntityListener(), BEFORE_INSERT_LISTENER);
        checkInterface(source, entityListener, entityListener.isBeforeUpdateEntityListener(), BEFORE_UPDATE_LISTENER);

        checkInterface(source, entityListener, entityListener.isAfterDeleteEntityListener(), AFTER_DELETE_LISTENER);
        checkInterface(source, entityListener, entityListener.isAfterInsertEntityListener(), AFTER_INSERT_LISTENER);
        checkInterface(source, entityListener, entityListener.isAfterUpdateEntityListener(), AFTER_UPDATE_LISTENER);

        checkInterface(source, entityListener, entityListener.isBeforeAttachEntityListener(), BEFORE_ATTACH_LISTENER);
    }

    /**
     * A set flag makes sure the interface is declared and its callback exists; a cleared one
     * removes the callback, but only when the interface was there to remove.
     */
    private void checkInterface(StringBuilder source, EntityListener listener, boolean required, String fqn) {
        if (required) {
            switch (insertInterface(source, fqn, listener)) {
                case GENERIC:
                    // The type argument was just changed, so the callback's entity parameter is
                    // retyped too.
                    replaceGenericType(source, methodNames.get(fqn), listener);
                    break;
                case NEW:
                    Implementation impl = getImpl(fqn, listener);
                    insertMethods(source, impl.getMethods().values());
                    sourceParser.addImports(source, "", impl.getImports());
                    break;
                default:
                    break;
            }
        } else {
            if (sourceParser.removeInterface(source, "", fqn)) {
                removeMethod(source, methodNames.get(fqn));
            }
        }
    }

    /**
     * Retypes the entity parameter of the callbacks with the given name. The replacements are made
     * from the last one back, so earlier offsets stay valid, and the entity import is added after
     * them.
     */
    private void replaceGenericType(StringBuilder source, String methodName, EntityListener listener) {
        List<Location> toReplace = new ArrayList<>();
        AstNode objDef = sourceParser.getMainObjDef(source);
        for (AstNode method : objDef.findChildren(AstNodePredicates.type(sourceTokens.methodDef()))) {
            if (methodName.equals(SourceParserHelper.getIdentifier(method, sourceTokens))) {
                AstNode parameters = method.findChild(AstNodePredicates.type(sourceTokens.parameters()));
                for (AstNode parameter : parameters.getChildren()) {
                    AstNode typeNode = parameter.findChild(AstNodePredicates.type(sourceTokens.getType())).getLastChild();
                    if (typeNode.getType() == sourceTokens.ident() && !EXTRA_PARAM_TYPES.contains(typeNode.getText())) {
                        toReplace.add(typeNode.getLocationIn(source));
                    }
                }
            }
        }
        for (int i = toReplace.size() - 1; i >= 0; i--) {
            Location location = toReplace.get(i);
            source.replace(location.getStart(), location.getEnd(), listener.getGenericType());
        }
        if (!toReplace.isEmpty()) {
            sourceParser.addImport(source, "", listener.getFqnEntityType());
        }
    }

    /**
     * Adds "Interface&lt;Entity&gt;" to the implements clause when the interface is not there yet.
     * An interface that is there gets its type argument brought in line with the listener's entity.
     */
    private InterfaceChange insertInterface(StringBuilder source, String fqn, EntityListener listener) {
        AstNode rootNode = getRootNode(source);
        AstNode classDef = rootNode.findChild(AstNodePredicates.type(sourceTokens.classDef()));
        // Interfaces are matched by simple name only.
        String className = fqn.substring(fqn.lastIndexOf('.') + 1);
        AstNode implementsNode = classDef.findChild(AstNodePredicates.type(sourceTokens.implementsClause()));

        AstNode found = implementsNode.find(AstNodePredicates.sourceIdentifierName(sourceTokens.ident(), className));
        if (found != AstNode.NOT_FOUND) {
            return resolveExistingInterface(found, listener, source);
        }

        String typeInfo = className + "<" + listener.getGenericType() + ">";
        Location location = implementsNode.getLocationIn(source);
        if (implementsNode.getChildren().isEmpty()) {
            // The empty clause is replaced outright; the trailing space keeps the class body brace
            // apart from the type.
            source.replace(location.getStart(), location.getEnd(), "implements " + typeInfo + " ");
        } else {
            // Appended after the last listed interface, type arguments included.
            int offset = location.getEnd();
            if (source.charAt(offset - 1) == ' ') {
                offset--;
            }
            source.insert(offset, ", " + typeInfo);
        }
        sourceParser.addImport(source, "", fqn);
        return InterfaceChange.NEW;
    }

    private InterfaceChange resolveExistingInterface(AstNode interfaceNode, EntityListener listener, StringBuilder source) {
        // Groovy keeps the type arguments under the interface node, Java right after it.
        AstNode typeArguments = sourceType == SourceType.GROOVY
                ? interfaceNode.findChild(AstNodePredicates.type(sourceTokens.typeArguments()))
                : interfaceNode.getNextSibling();

        // With type arguments present, the entity named there is resolved and replaced only when it
        // differs from the listener's.
        if (typeArguments.getType() == sourceTokens.typeArguments()) {
            AstNode typeName = typeArguments.findChild(AstNodePredicates.type(sourceTokens.typeArgument()))
                    .find(AstNodePredicates.type(sourceTokens.ident()));
            if (typeName != AstNode.NOT_FOUND) {
                String currentType = sourceParser.getFQNType(typeName.getText(), source.toString(), "", sourceType);
                if (!listener.getFqnEntityType().equals(currentType)) {
                    Location location = typeName.getLocationIn(source);
                    source.replace(location.getStart(), location.getEnd(), listener.getGenericType());
                    return InterfaceChange.GENERIC;
                }
            }
        } else if (listener.getEntityType() != null) {
            source.insert(interfaceNode.getLocationIn(source).getEnd(), "<" + listener.getGenericType() + ">");
            return InterfaceChange.GENERIC;
        }
        return InterfaceChange.UNCHANGED;
    }

    /**
     * The callback of a listener interface with its imports. From platform 6.3 on, the before
     * callbacks also take an EntityManager and the after callbacks a Connection (the migration to
     * 6.3 adds these parameters); BeforeDetach always takes an EntityManager.
     */
    private Implementation getImpl(String fqn, EntityListener listener) {
        Implementation impl = new Implementation();
        Map<String, MethodImpl> methodsImpl = new LinkedHashMap<>();

        Method method = new Method();
        method.setModifiers("public");
        String methodName = methodNames.get(fqn);
        method.setName(methodName);

        List<String> imports = new ArrayList<>();
        boolean platform63 = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        String methodImplementation;
        if (fqn.equals(BEFORE_DETACH_LISTENER)
                || (platform63 && (fqn.equals(BEFORE_DELETE_LISTENER)
                || fqn.equals(BEFORE_INSERT_LISTENER)
                || fqn.equals(BEFORE_UPDATE_LISTENER)))) {
            methodImplementation = String.format(ENTITY_MANAGER_METHOD_TEMPLATE, methodName, listener.getGenericType());
            imports.add(ENTITY_MANAGER_FQN);
        } else if (platform63 && (fqn.equals(AFTER_DELETE_LISTENER)
                || fqn.equals(AFTER_INSERT_LISTENER)
                || fqn.equals(AFTER_UPDATE_LISTENER))) {
            methodImplementation = String.format(CONNECTION_METHOD_TEMPLATE, methodName, listener.getGenericType());
            imports.add(CONNECTION_FQN);
        } else {
            methodImplementation = String.format(ENTITY_METHOD_TEMPLATE, methodName, listener.getGenericType());
        }
        // The entity is always imported, whatever signature was chosen.
        imports.add(listener.getFqnEntityType());

        methodsImpl.put(methodName, new MethodImpl(method, methodImplementation));
        impl.setMethods(methodsImpl);
        impl.setImports(imports);
        return impl;
    }
}
