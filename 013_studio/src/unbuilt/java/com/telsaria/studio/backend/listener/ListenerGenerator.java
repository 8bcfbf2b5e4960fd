/*
 * Reads and rewrites the Java source of an entity listener held in an EntityDescriptor.
 * generateListeners parses that source and lets ListenerInfoVisitor fill the descriptor, then
 * resolves the simple entity type to a project entity. updateSource edits a StringBuilder copy: it
 * sets the package and class name, and adds, updates or removes the Component annotation. For each
 * of eight listener interfaces it then adds or removes the implements entry, its type argument,
 * the imports and the callback method. Almost every helper reparses the current buffer first,
 * since earlier edits shift text offsets.
 */
package com.telsaria.studio.backend.listener;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.NodeSetWalker;
import com.telsaria.studio.backend.ast2.GroovyAstUtils;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.backend.entity.GeneratedCode;
import com.telsaria.studio.backend.entity.GeneratedMethod;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.EntityDescriptor;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodInfo;
import com.telsaria.studio.common.model.Project;

import groovyjarjarantlr.collections.AST;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ListenerGenerator {

    /**
     * Fallback annotation name, looked for when no Component annotation is found.
     */
    public static final String MANAGED_BEAN_ANNOTATION = "ManagedBean";
    public static final String COMPONENT_FQN = "org.springframework.stereotype.Component";
    public static final String COMPONENT_NAME = "Component";
    public static final String ENTITY_ANNOTATION = "Entity";
    public static final String ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";

    private AstParser sourceParser;
    /**
     * Does the parsing, import edits, interface removal and class name resolution on the buffer.
     */
    private ReservedWords modelService;
    private Project projectModel;

    /**
     * %1$s is the callback method name and %2$s the descriptor's generic type; the two templates
     * below add an EntityManager or a Connection parameter.
     */
    private static final String METHOD_TEMPLATE =
            "    @Override\n" +
            "    public void %1$s(%2$s entity) {\n\n" +
            "    }";

    private static final String METHOD_TEMPLATE_WITH_ENTITY_MANAGER =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, EntityManager entityManager) {\n\n" +
            "    }";
    private static final String METHOD_TEMPLATE_WITH_CONNECTION =
            "    @Override\n" +
            "    public void %1$s(%2$s entity, Connection connection) {\n\n" +
            "    }";

    /**
     * Maps each listener interface fqn to its callback method name; the static block fills it for
     * all eight listener constants.
     */
    private static final Map<String, String> LISTENER_METHOD_NAMES = new HashMap<>();
    /**
     * Parameter type names that replaceGenericParameters leaves as they are.
     */
    private static final List<String> ENTITY_MANAGER_TYPES = Collections.singletonList("EntityManager");

    public static final String BEFORE_DETACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeDetachEntityListener";
    public static final String BEFORE_DELETE_LISTENER = "com.telsaria.cuba.core.listener.BeforeDeleteEntityListener";
    public static final String BEFORE_INSERT_LISTENER = "com.telsaria.cuba.core.listener.BeforeInsertEntityListener";
    public static final String BEFORE_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.BeforeUpdateEntityListener";
    public static final String AFTER_INSERT_LISTENER = "com.telsaria.cuba.core.listener.AfterInsertEntityListener";
    public static final String AFTER_DELETE_LISTENER = "com.telsaria.cuba.core.listener.AfterDeleteEntityListener";
    public static final String AFTER_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.AfterUpdateEntityListener";
    public static final String BEFORE_ATTACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeAttachEntityListener";
    public static final String ENTITY_MANAGER_FQN = "com.telsaria.cuba.core.EntityManager";

    static {
        LISTENER_METHOD_NAMES.put(BEFORE_DETACH_LISTENER, "onBeforeDetach");
        LISTENER_METHOD_NAMES.put(BEFORE_DELETE_LISTENER, "onBeforeDelete");
        LISTENER_METHOD_NAMES.put(BEFORE_INSERT_LISTENER, "onBeforeInsert");
        LISTENER_METHOD_NAMES.put(BEFORE_UPDATE_LISTENER, "onBeforeUpdate");
        LISTENER_METHOD_NAMES.put(AFTER_DELETE_LISTENER, "onAfterDelete");
        LISTENER_METHOD_NAMES.put(AFTER_INSERT_LISTENER, "onAfterInsert");
        LISTENER_METHOD_NAMES.put(AFTER_UPDATE_LISTENER, "onAfterUpdate");
        LISTENER_METHOD_NAMES.put(BEFORE_ATTACH_LISTENER, "onBeforeAttach");
    }

    public ListenerGenerator(AstParser sourceParser, ReservedWords modelService, Project projectModel) {
        this.sourceParser = sourceParser;
        this.modelService = modelService;
        this.projectModel = projectModel;
    }

    /**
     * Bean name and both entity types are cleared first, so values from an earlier parse cannot
     * survive when the new source lacks them. The entity type is looked up only when the visitor
     * set a simple type: it is resolved against the source text and then searched for by fqn among
     * the project entities.
     */
    public void generateListeners(EntityDescriptor descriptor) {

        clearEntityMetadata(descriptor);
        AST classTree = sourceParser.parse(new StringReader(descriptor.getSource()), "", Language.JAVA);
        AstNode root = sourceParser.buildTree(classTree, null);
        ListenerInfoVisitor entityTypeVisitor = new ListenerInfoVisitor(descriptor);
        new NodeSetWalker(entityTypeVisitor).walk(root);

        if (descriptor.getSimpleEntityType() != null) {
            String entityFqn = modelService.resolveClassName(descriptor.getSimpleEntityType(), descriptor.getSource(), "");
            descriptor.setEntityType(projectModel.findEntityByFqn(entityFqn));
        }
    }

    private void clearEntityMetadata(EntityDescriptor descriptor) {
        descriptor.setBeanName(null);
        descriptor.setSimpleEntityType(null);
        descriptor.setEntityType(null);
    }

    /**
     * Package and class name are set before annotations and listeners, and every helper changes sb
     * in place. The descriptor's source is replaced only at the end, so an exception partway
     * through leaves the stored source unchanged.
     */
    public void updateSource(EntityDescriptor descriptor) {

        StringBuilder sb = new StringBuilder(descriptor.getSource());

        GroovyAstUtils.setPackageName(sb, descriptor.getPackageName(), parseBuilder(sb));
        GroovyAstUtils.replaceIdentifier(sb, descriptor.getClassName(), parseBuilder(sb));

        applyBeanAnnotations(sb, descriptor);

        applyAllListeners(sb, descriptor);

        descriptor.setSource(sb.toString());
    }

    /**
     * Interfaces are handled one at a time in this fixed order, and each call reparses, so the
     * next one sees the edits of the one before.
     */
    private void applyAllListeners(StringBuilder sb, EntityDescriptor descriptor) {
        applyListener(sb, descriptor, descriptor.isBeforeDeleteEntityListener(), BEFORE_DELETE_LISTENER);
        applyListener(sb, descriptor, descriptor.isBeforeDetachEntityListener(), BEFORE_DETACH_LISTENER);
        applyListener(sb, descriptor, descriptor.isBeforeInsertEntityListener(), BEFORE_INSERT_LISTENER);
        applyListener(sb, descriptor, descriptor.isBeforeUpdateEntityListener(), BEFORE_UPDATE_LISTENER);
        applyListener(sb, descriptor, descriptor.isAfterDeleteEntityListener(), AFTER_DELETE_LISTENER);
        applyListener(sb, descriptor, descriptor.isAfterInsertEntityListener(), AFTER_INSERT_LISTENER);
        applyListener(sb, descriptor, descriptor.isAfterUpdateEntityListener(), AFTER_UPDATE_LISTENER);
        applyListener(sb, descriptor, descriptor.isBeforeAttachEntityListener(), BEFORE_ATTACH_LISTENER);
    }

    /**
     * When the descriptor flag is set, the outcome of adding the interface picks the next step.
     * GENERIC retypes the callback's entity parameter, NEW appends the callback method with its
     * imports, and UNCHANGED does nothing. When the flag is clear and the interface was actually
     * removed from the source, the matching callback is deleted or commented out.
     */
    private void applyListener(StringBuilder sb, EntityDescriptor descriptor,
                               boolean isMarkedByAnnotation, String fqn) {
        if (isMarkedByAnnotation) {
            switch (addImplementsInterface(sb, fqn, descriptor)) {
                case GENERIC:
                    replaceGenericParameters(sb, LISTENER_METHOD_NAMES.get(fqn), descriptor);
                    break;
                // Falls through into UNCHANGED's break, so nothing else follows the insert and the
                // imports.
                case NEW:
                    GeneratedCode result = createListenerMethod(fqn, descriptor);
                    insertMethodBodies(sb, result.getMethods().values());
                    modelService.addImports(sb, "", result.getImports());
                case UNCHANGED:
                    break;
            }
        } else {
            if (modelService.removeImplementedInterface(sb, "", fqn)) {
                String name = LISTENER_METHOD_NAMES.get(fqn);
                removeListenerMethods(sb, name);
            }
        }
    }

    /**
     * For every node collected as a method whose identifier equals the callback name, this looks
     * at the first parameter only. If that parameter's type passes the check, it is replaced with
     * the descriptor's generic type and the entity fqn is imported. For example,
     * onBeforeInsert(OldType entity) becomes onBeforeInsert(<generic type> entity).
     */
    private void replaceGenericParameters(StringBuilder sb, String methodName, EntityDescriptor descriptor) {

        AstNode argList = GroovyAstUtils.findArgumentList(parseBuilder(sb));
        List<AstNode> methods = argList.findChildren(NodePredicates.ofType(9));

        for (AstNode method : methods) {

            String simpleFqn = GroovyAstUtils.childIdentifier(method);
            if (!methodName.equals(simpleFqn)) {
                continue;
            }

            AstNode parameterList = method.findChild(NodePredicates.ofType(20));
            for (AstNode parameter : parameterList.getChildren()) {
                AstNode type = parameter.findChild(NodePredicates.ofType(13))
                        .getFirstChild();
                // only plain type names, EntityManager parameters are left as they are
                if (type.getType() == 58 && !ENTITY_MANAGER_TYPES.contains(type.getText())) {
                    TextRange span = type.getSpan(sb);
                    sb.replace(span.getStart(), span.getEnd(), descriptor.getGenericType());
                    modelService.addImport(sb, "", descriptor.getFqnEntityType());
                }
                // only the first parameter holds the entity
                break;
            }
        }
    }

    /**
     * Matching methods are edited from last to first, so removing or wrapping a later one does not
     * shift the offsets of earlier ones, which all come from the same parse.
     */
    private void removeListenerMethods(StringBuilder sb, String methodName) {

        AstNode argList = GroovyAstUtils.findArgumentList(parseBuilder(sb));
        List<AstNode> methods = argList.findChildren(NodePredicates.ofType(9));

        for (int i = methods.size() - 1; i >= 0; i--) {
            AstNode method = methods.get(i);
            String simpleFqn = GroovyAstUtils.childIdentifier(method);
            if (!methodName.equals(simpleFqn)) {
                continue;
            }

            // The range runs from the start of the method's indentation to the end that
            // endOfSiblings reports, so the leading whitespace goes with the method.
            int from = GroovyAstUtils.indentStart(sb, method);
            int to = GroovyAstUtils.endOfSiblings(sb, method);
            AstNode methodBody = method.findChild(NodePredicates.ofType(7));
            List<AstNode> children = methodBody.getChildren();
            // an empty method is removed, a method with code is commented out
            if (children.size() == 1) {
                sb.replace(from, to, "");
                continue;
            }
            // The removed text keeps its original indentation inside the block comment, which is
            // indented by four spaces and followed by a newline.
            sb.replace(from, to, "    /*" + sb.substring(from, to) + "*/\n");
        }
    }

    /**
     * Inserts generated bodies at the indentation start of the class body's last child, skipping
     * any method whose name already exists, so a callback is never duplicated. One newline goes in
     * first. Every later insert then uses the same position, so with several bodies they end up in
     * reverse iteration order.
     */
    private void insertMethodBodies(StringBuilder sb, Collection<GeneratedMethod> methods) {

        AstNode classBody = GroovyAstUtils.findArgumentList(parseBuilder(sb));

        AstNode lastSibling = classBody.getLastChild();
        int where = GroovyAstUtils.indentStart(sb, lastSibling);
        List<AstNode> existingMethods = classBody.findChildren(NodePredicates.ofType(9));
        // Holds body text, so two generated methods with identical text are inserted only once.
        Set<String> newMethods = new LinkedHashSet<>();
        Set<String> existingNames = GroovyAstUtils.namesOf(existingMethods);
        for (GeneratedMethod listenerMethod : methods) {
            if (existingNames.contains(listenerMethod.getMethod().getName())) {
                continue;
            }

            newMethods.add(listenerMethod.getBody());
        }
        if (!newMethods.isEmpty()) {
            sb.insert(where, "\n");
            where += 1;
        }
        for (String newMethod : newMethods) {
            sb.insert(where, newMethod + "\n\n");
        }
    }

    /**
     * If the simple name is already listed under the implements node, only its type argument is
     * reconciled. Otherwise the interface is added as SimpleName<genericType> together with its
     * import, and NEW is returned.
     */
    private ChangeResult addImplementsInterface(StringBuilder sb, String fqn, EntityDescriptor descriptor) {
        AstNode classDef = parseBuilder(sb).findChild(NodePredicates.ofType(14));
        // For example "com.telsaria.cuba.core.listener.BeforeInsertEntityListener" gives
        // "BeforeInsertEntityListener".
        String simpleFqn = fqn.substring(fqn.lastIndexOf('.') + 1);
        AstNode implementsNode = classDef.findChild(NodePredicates.ofType(19));
        AstNode existingInterfaceType = implementsNode.findChild(NodePredicates.textEquals(simpleFqn));
        if (existingInterfaceType != AstNode.notFound) {
            return replaceExistingGeneric(existingInterfaceType, descriptor, sb);
        }
        String fullListenerName = simpleFqn + "<" + descriptor.getGenericType() + ">";
        // An empty implements node has its span replaced by a whole "implements ... " clause, and
        // the trailing space keeps it apart from the text that follows.
        if (implementsNode.getChildren().size() == 0) {
            TextRange span = implementsNode.getSpan(sb);
            sb.replace(span.getStart(), span.getEnd(),"implements " + fullListenerName + " ");
            modelService.addImport(sb, "", fqn);
            return ChangeResult.NEW;
        }
        int pos = implementsNode.getLastChild().getSpan(sb).getEnd();
        // When the last entry's span ends with a space, the insert moves in front of that space.
        // For example, "implements Foo " becomes "implements Foo, Bar<T> " rather than "implements
        // Foo , Bar<T>".
        if (sb.charAt(pos - 1) == ' ') {
            pos--;
        }
        sb.insert(pos, ", " + fullListenerName);
        modelService.addImport(sb, "", fqn);
        return ChangeResult.NEW;
    }

    /**
     * Returns GENERIC only when it changes the interface's type argument, and UNCHANGED in every
     * other case, including when the descriptor has no entity type.
     */
    private ChangeResult replaceExistingGeneric(AstNode existingInterfaceType, EntityDescriptor descriptor,
                                                StringBuilder sb) {
        AstNode sibling = existingInterfaceType.getNextSibling();
        // the interface already has type arguments
        if (sibling.getType() == 163) {
            AstNode argument = sibling.findChild(NodePredicates.ofType(164));
            AstNode typeArg = argument.findChild(NodePredicates.ofType(58));
            // The argument is compared by resolved fqn, so Foo imported from a different package
            // than the descriptor's entity is still replaced, and a matching one is left alone.
            if (typeArg != AstNode.notFound) {
                String simple = typeArg.getText();
                String fqn = modelService.resolveClassName(simple, sb.toString(), "");
                if (descriptor.getEntityType() != null && !descriptor.getFqnEntityType().equals(fqn)) {
                    TextRange span = typeArg.getSpan(sb);
                    sb.replace(span.getStart(), span.getEnd(), descriptor.getGenericType());
                    return ChangeResult.GENERIC;
                }
            }
        } else {
            // With no type argument yet, "<genericType>" is inserted directly after the interface
            // name, for example Foo becomes Foo<Bar>.
            if (descriptor.getEntityType() != null) {
                int pos = existingInterfaceType.getSpan(sb).getEnd();
                sb.insert(pos, "<" + descriptor.getGenericType() + ">");
                return ChangeResult.GENERIC;
            }
        }
        return ChangeResult.UNCHANGED;
    }

    /**
     * Builds one public callback named after the interface. Before-detach always gets an
     * EntityManager parameter. Before-delete, before-insert and before-update also get one, and
     * the three after-listeners get a java.sql.Connection, but only when isPlatformAboveSix2 holds
     * for the project's base group. Every other case takes only the entity, for example
     * onBeforeAttach in all cases, or onBeforeInsert when the check is false.
     */
    private GeneratedCode createListenerMethod(String fqn, EntityDescriptor descriptor) {

        GeneratedCode result = new GeneratedCode();
        Map<String, GeneratedMethod> newMethods = new LinkedHashMap<>();
        MethodInfo method = new MethodInfo();
        method.setModifiers("public");
        String methodName = LISTENER_METHOD_NAMES.get(fqn);
        method.setName(methodName);
        List<String> typesToImport = new ArrayList<>();

        String methodText;

        boolean isNewListeners = VersionUtils.isPlatformAboveSix2(projectModel.getBaseProjectsGroup());

        if (fqn.equals(BEFORE_DETACH_LISTENER) || (isNewListeners &&
                (fqn.equals(BEFORE_DELETE_LISTENER) || fqn.equals(BEFORE_INSERT_LISTENER) || fqn.equals(BEFORE_UPDATE_LISTENER)))) {

            methodText = String.format(METHOD_TEMPLATE_WITH_ENTITY_MANAGER, methodName, descriptor.getGenericType());
            typesToImport.add(ENTITY_MANAGER_FQN);

        } else if (isNewListeners && (fqn.equals(AFTER_DELETE_LISTENER) || fqn.equals(AFTER_INSERT_LISTENER) || fqn.equals(AFTER_UPDATE_LISTENER))) {

            methodText = String.format(METHOD_TEMPLATE_WITH_CONNECTION, methodName, descriptor.getGenericType());
            typesToImport.add("java.sql.Connection");

        } else {
            methodText = String.format(METHOD_TEMPLATE, methodName, descriptor.getGenericType());
        }

        newMethods.put(methodName, new GeneratedMethod(method, methodText));
        result.setMethods(newMethods);
        // The entity fqn is always imported, after any EntityManager or Connection import added
        // above.
        typesToImport.add(descriptor.getFqnEntityType());
        result.setImports(typesToImport);
        return result;
    }

    private void applyBeanAnnotations(StringBuilder sb, EntityDescriptor descriptor) {
        applyComponentAnnotation(sb, descriptor);
    }

    private void applyComponentAnnotation(StringBuilder result, EntityDescriptor descriptor) {
        AstNode classBody = parseBuilder(result).findChild(NodePredicates.ofType(14)).findChild(NodePredicates.ofType(5));
        AstNode componentAnnotation = classBody.findFirst(NodePredicates.textEquals(COMPONENT_NAME)).getParent();
        if (componentAnnotation == AstNode.notFound) {
            componentAnnotation = classBody.findFirst(NodePredicates.textEquals(MANAGED_BEAN_ANNOTATION)).getParent();
        }
        if (componentAnnotation == AstNode.notFound) {
            if (descriptor.isBean()) {
                result.insert(classBody.getSpan(result).getStart(), String.format("@%s(\"%s\")\n", COMPONENT_NAME,
                        descriptor.getBeanName()));
                modelService.addImport(result, "", COMPONENT_FQN);
            }
        } else if (!descriptor.isBean()) {
            GroovyAstUtils.deleteNode(componentAnnotation, result);
        } else {
            AstNode superClause = GroovyAstUtils.findSuperClause(componentAnnotation);
            if (!Objects.equals(GroovyAstUtils.stripQuotes(superClause.getText()), descriptor.getBeanName())) {
                TextRange span = superClause.getSpan(result);
                result.replace(span.getStart(), span.getEnd(), "\"" + descriptor.getBeanName() + "\"");
            }
        }
    }

    /**
     * Parses a snapshot of the current buffer text, so spans taken from it are valid only until
     * the next edit.
     */
    private AstNode parseBuilder(StringBuilder sb) {
        return modelService.parseSource(sb.toString(), "");
    }
}
