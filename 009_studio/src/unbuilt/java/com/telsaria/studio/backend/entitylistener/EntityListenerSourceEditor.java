/*
 * Writes the entity listener flags of an EntityListenerSource back into its source text, and
 * resolves the listener's entity type when source is applied to the model. For each of eight
 * interfaces, applyListenerFlags either adds the interface to the implements clause and fixes its
 * type argument, or removes it together with its callback. A newly added interface also gets a
 * callback stub and imports. An existing interface whose argument changed has its callback's
 * entity parameter retyped. Each step edits the same StringBuilder and parses it again, so later
 * steps see earlier edits.
 */
package com.telsaria.studio.backend.entitylistener;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ast.AstContext;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTypes;
import com.telsaria.studio.backend.ast.NodeUtils;
import com.telsaria.studio.backend.ast.factory.AstNodeFactory;
import com.telsaria.studio.backend.ast.source.AstTokenSource;
import com.telsaria.studio.backend.ed.MethodAddition;
import com.telsaria.studio.backend.ed.MethodDeclaration;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.EntityListenerSource;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityListenerSourceEditor extends SourceEditor {
    private Project project;

    /**
     * In the stub templates, %1$s is the method name and %2$s the entity type. The other two
     * templates add an EntityManager or a Connection parameter.
     */
    private final static String simpleMethodTemplate =
                    "    @Override\n" +
                    "    public void %1$s(%2$s entity) {\n" +
                    "\n" +
                    "    }";

    /**
     * Used for BeforeDetach, and on old platform versions for the before-callbacks other than
     * BeforeAttach.
     */
    private final static String entityManagerMethodTemplate =
                    "    @Override\n" +
                    "    public void %1$s(%2$s entity, EntityManager entityManager) {\n" +
                    "\n" +
                    "    }";

    /**
     * Used only on old platform versions, for the three after-callbacks.
     */
    private final static String connectionMethodTemplate =
                    "    @Override\n" +
                    "    public void %1$s(%2$s entity, Connection connection) {\n" +
                    "\n" +
                    "    }";

    /**
     * Maps each listener interface FQN to its callback method name. The map names generated stubs
     * and finds the method to remove or retype.
     */
    private final static Map<String, String> listenerMethodNames = new HashMap<>();
    /**
     * Parameter types left alone when a callback's entity parameter is retyped.
     */
    private final static List<String> extraParameterTypes = new ImmutableList.Builder<String>()
            .add("EntityManager")
            .add("Connection").build();
    private static final String BEFORE_DETACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeDetachEntityListener";
    private static final String BEFORE_DELETE_LISTENER = "com.telsaria.cuba.core.listener.BeforeDeleteEntityListener";
    private static final String BEFORE_INSERT_LISTENER = "com.telsaria.cuba.core.listener.BeforeInsertEntityListener";
    private static final String BEFORE_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.BeforeUpdateEntityListener";
    private static final String AFTER_INSERT_LISTENER = "com.telsaria.cuba.core.listener.AfterInsertEntityListener";
    private static final String AFTER_DELETE_LISTENER = "com.telsaria.cuba.core.listener.AfterDeleteEntityListener";
    private static final String AFTER_UPDATE_LISTENER = "com.telsaria.cuba.core.listener.AfterUpdateEntityListener";
    private static final String BEFORE_ATTACH_LISTENER = "com.telsaria.cuba.core.listener.BeforeAttachEntityListener";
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

    public EntityListenerSourceEditor(AstContext file, AstTokenSource fileContent, AstNodeFactory nodeFactory, Project project) {
        super(file, fileContent, nodeFactory);
        this.project = project;
    }

    /**
     * After the base class has read the source, a simple entity type taken from the implements
     * clause is resolved to a fully qualified name using the source text. That name is then looked
     * up among the project's entities.
     */
    @Override
    public void applyListenerSource(SourceFile source) {
        super.applyListenerSource(source);
        EntityListenerSource listenerSource = (EntityListenerSource) source;
        if (listenerSource.getSimpleEntityType() != null) {
            String fqn = sourceText.resolveFqn(listenerSource.getSimpleEntityType(), source.getSource(), "", language);
            listenerSource.setEntityType(project.findEntity(fqn));
        }
    }

    /**
     * Also clears both entity type fields, so a re-read of a source that no longer names an entity
     * does not keep the old one.
     */
    @Override
    protected void resetListenerSource(SourceFile source) {
        super.resetListenerSource(source);
        ((EntityListenerSource) source).setSimpleEntityType(null);
        ((EntityListenerSource) source).setEntityType(null);
    }

    /**
     * Supplies the visitor that reads the eight entity listener flags and the simple entity type.
     */
    @Override
    protected ListenerClauseVisitor createVisitor(SourceFile source) {
        return new EntityListenerClauseVisitor(source, file);
    }

    /**
     * The eight interfaces are handled one at a time, in this fixed order, on the same builder.
     */
    @Override
    protected void applyListenerFlags(StringBuilder source, SourceFile file) {
        EntityListenerSource listener = (EntityListenerSource) file;
        applyListenerFlag(source, listener, listener.isBeforeDeleteEntityListener(), BEFORE_DELETE_LISTENER);
        applyListenerFlag(source, listener, listener.isBeforeDetachEntityListener(), BEFORE_DETACH_LISTENER);
        applyListenerFlag(source, listener, listener.isBeforeInsertEntityListener(), BEFORE_INSERT_LISTENER);
        applyListenerFlag(source, listener, listener.isBeforeUpdateEntityListener(), BEFORE_UPDATE_LISTENER);
        applyListenerFlag(source, listener, listener.isAfterDeleteEntityListener(), AFTER_DELETE_LISTENER);
        applyListenerFlag(source, listener, listener.isAfterInsertEntityListener(), AFTER_INSERT_LISTENER);
        applyListenerFlag(source, listener, listener.isAfterUpdateEntityListener(), AFTER_UPDATE_LISTENER);
        applyListenerFlag(source, listener, listener.isBeforeAttachEntityListener(), BEFORE_ATTACH_LISTENER);
    }

    /**
     * With the flag set, NEW adds a callback stub and its imports, GENERIC retypes the existing
     * callback's entity parameter, and UNCHANGED does nothing. With the flag cleared, the callback
     * is removed only if the interface was actually removed from the implements clause. A
     * same-named method in a class that never implemented the interface is therefore kept.
     */
    private void applyListenerFlag(StringBuilder source, EntityListenerSource file,
                                          boolean flag, String listener) {
        if (flag) {
            ListenerMode mode = addListenerInterface(source, listener, file);
            switch (mode) {
                case NEW:
                    MethodAddition methodAddition = buildListenerMethod(listener, file);
                    addMethods(source, methodAddition.getMethods().values());
                    sourceText.addImports(source, "", methodAddition.getImports());
                    break;
                case GENERIC:
                    replaceGenericInEntities(source, listenerMethodNames.get(listener), file);
                    break;
                default:
                    break;
            }
        }
        else if (sourceText.removeInterface(source, "", listener))
            removeMethod(source, listenerMethodNames.get(listener));
    }

    /**
     * Parses the builder again and looks at every method named methodName. Each parameter whose
     * type is a plain identifier other than EntityManager or Connection gets the listener's
     * generic type, and the entity FQN is imported each time. Example: in onBeforeUpdate(Customer
     * entity, EntityManager entityManager), Customer is replaced and the EntityManager type is
     * kept.
     */
    private void replaceGenericInEntities(StringBuilder sb, String methodName,
                                            EntityListenerSource file) {
        List<AstNode> fields = sourceText.parse(sb).findDescendants(AstTypes.ofType(this.file.methodDeclaration()));
        for (AstNode field : fields) {
            String currentName = NodeUtils.getMethodName(field, this.file);
            if (methodName.equals(currentName)) {
                AstNode paramList = field.findChild(AstTypes.ofType(this.file.parameterList()));
                List<AstNode> params = paramList.getChildren();
                for (AstNode param : params) {
                    AstNode type = param.findChild(AstTypes.ofType(this.file.parameterType())).getFirstChild();
                    if (type.getType() == this.file.identifier() && !extraParameterTypes.contains(type.getText())) {
                        SourceRange range = type.getRange(sb);
                        sb.replace(range.getStart(), range.getEnd(), file.getGenericType());
                        sourceText.addImport(sb, "", file.getFqnEntityType());
                    }
                }
            }
        }
    }

    /**
     * Adds the interface whose FQN arrives as methodName to the implements clause, with the
     * generic type as its argument. An entry with the same short name, whatever its package, goes
     * to replaceEntityType instead. Example:
     * com.telsaria.cuba.core.listener.AfterInsertEntityListener gives the short name
     * AfterInsertEntityListener.
     */
    private ListenerMode addListenerInterface(StringBuilder sb, String methodName,
                                                   EntityListenerSource entityListenerSource) {
        AstNode classDecl = parseSource(sb).findChild(AstTypes.ofType(this.file.classDeclaration()));
        String shortName = methodName.substring(methodName.lastIndexOf('.') + 1);
        AstNode implementsList = classDecl.findChild(AstTypes.ofType(this.file.implementsClause()));
        AstNode foundInterface = implementsList.findFirst(AstTypes.ofTypeAndText(this.file.identifier(), shortName));
        if (foundInterface != AstNode.EMPTY) {
            return replaceEntityType(foundInterface, entityListenerSource, sb);
        }
        String genericType = shortName + "<" + entityListenerSource.getGenericType() + ">";
        // An empty implements node is replaced by a whole clause, with a trailing space that
        // separates it from the text after it.
        if (implementsList.getChildren().size() == 0) {
            SourceRange mark = implementsList.getRange(sb);
            sb.replace(mark.getStart(), mark.getEnd(), "implements " + genericType + " ");
            sourceText.addImport(sb, "", methodName);
            return ListenerMode.NEW;
        }
        // Otherwise the new entry goes after the last existing one. When that entry's range ends
        // just after a space, the insertion point moves back one, so the space stays after the
        // inserted text.
        int markPosition = implementsList.getLastChild().getRange(sb).getEnd();
        if (sb.charAt(markPosition - 1) == ' ')
            --markPosition;
        sb.insert(markPosition, ", " + genericType);
        sourceText.addImport(sb, "", methodName);
        return ListenerMode.NEW;
    }

    /**
     * A differing type argument is replaced by the generic type, and a raw entry gets one appended
     * when an entity type is set; both give GENERIC. A matching argument, an argument without an
     * identifier, or a raw entry with no entity type gives UNCHANGED.
     */
    private ListenerMode replaceEntityType(AstNode foundInterface,
                                                 EntityListenerSource SourceFile, StringBuilder sb) {
        AstNode entityType;
        // Groovy trees hold the type arguments below the name node; Java trees put them after it
        // as the next sibling.
        if (this.language == SourceLanguage.GROOVY)
            entityType = foundInterface.findFirst(AstTypes.ofType(70));
        else
            entityType = foundInterface.getNextSibling();
        if (entityType.getType() == this.file.typeArguments()) {
            AstNode identifier = entityType.findChild(AstTypes.ofType(this.file.typeArgument()))
                    .findFirst(AstTypes.ofType(this.file.identifier()));
            if (identifier != AstNode.EMPTY) {
                String currentType = identifier.getText();
                // The current name is resolved to an FQN before the comparison, since the source
                // may name the entity by its simple name.
                currentType = sourceText.resolveFqn(currentType, sb.toString(), "", this.language);
                if (!SourceFile.getFqnEntityType().equals(currentType)) {
                    SourceRange mark = identifier.getRange(sb);
                    sb.replace(mark.getStart(), mark.getEnd(), SourceFile.getGenericType());
                    return ListenerMode.GENERIC;
                }
            }
        } else if (SourceFile.getEntityType() != null) {
            SourceRange mark = foundInterface.getRange(sb);
            sb.insert(mark.getEnd(), "<" + SourceFile.getGenericType() + ">");
            return ListenerMode.GENERIC;
        }
        return ListenerMode.UNCHANGED;
    }
    
    /**
     * BeforeDetach always takes an EntityManager. On an old platform version, the other
     * before-callbacks except BeforeAttach also take one, and the after-callbacks take a
     * Connection, each adding the matching import. The entity FQN is always imported. Example: an
     * old version with AfterInsertEntityListener gives onAfterInsert with the generic type as
     * entity and a Connection parameter, plus an import of java.sql.Connection.
     */
    private MethodAddition buildListenerMethod(String methodName,
                                               EntityListenerSource file) {
        MethodAddition addition = new MethodAddition();
        Map<String, Object> declarations = new LinkedHashMap<>();
        MethodModel model = new MethodModel();
        model.setModifiers("public");
        String name = listenerMethodNames.get(methodName);
        model.setName(name);
        List<String> imports = new ArrayList<>();
        boolean oldVersion = com.telsaria.studio.backend.platform.PlatformVersions.isOldVersion(project.getBaseProjectsGroup());
        String methodSource;
        if (methodName.equals(BEFORE_DETACH_LISTENER) || (oldVersion &&
                (methodName.equals(BEFORE_DELETE_LISTENER) ||
                        methodName.equals(BEFORE_UPDATE_LISTENER) ||
                        methodName.equals(BEFORE_INSERT_LISTENER)))) {
            methodSource = String.format(entityManagerMethodTemplate, name, file.getGenericType());
            imports.add(ENTITY_MANAGER_CLASS);
        } else if (oldVersion && (methodName.equals(AFTER_DELETE_LISTENER) ||
                methodName.equals(AFTER_INSERT_LISTENER) || methodName.equals(AFTER_UPDATE_LISTENER))) {
            methodSource = String.format(connectionMethodTemplate, name, file.getGenericType());
            imports.add("java.sql.Connection");
        } else {
            methodSource = String.format(simpleMethodTemplate, name, file.getGenericType());
        }
        declarations.put(name, new MethodDeclaration(model, methodSource));
        addition.setMethods(declarations);
        imports.add(file.getFqnEntityType());
        addition.setImports(imports);
        return addition;
    }
}
