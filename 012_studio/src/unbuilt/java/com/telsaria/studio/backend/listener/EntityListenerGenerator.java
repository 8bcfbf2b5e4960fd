/*
 * Rewrites the source text of an entity listener class, held in a StringBuilder, so that its
 * implements clause and listener methods match the flags on an EntityListenerModel.
 * generateListeners passes eight listener interfaces, in a fixed order, to appendListener. When a
 * flag is set, addImplementsClause either adds the interface with the entity type as its generic
 * argument, after which a method stub and its imports are inserted, or adjusts the argument of an
 * existing entry, after which the method's entity parameter is retyped. When a flag is cleared and
 * the interface is imported, its method is removed. Each step parses the current text, so it sees
 * the edits made before it.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.backend.ast.ControllerContext;
import com.telsaria.studio.backend.ast.query.AstQuery;
import com.telsaria.studio.backend.ast.factory.ComponentFactory;
import com.telsaria.studio.backend.editor.EntityCatalog;
import com.telsaria.studio.backend.editor.MethodTemplate;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.EntityListenerModel;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.MethodModel;
import com.telsaria.studio.common.model.ModelElement;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import static com.telsaria.studio.backend.ast.NodeFilter.of;

public class EntityListenerGenerator extends AbstractGenerator {
  /**
   * Used to look up entity types by qualified name and to read the base-projects group, which
   * decides the generated method signature.
   */
  private Project project;

  /**
   * Stub with only the entity parameter; %1$s is the method name and %2$s the entity's generic
   * type, both filled by buildListenerMethod.
   */
  private static final String ENTITY_METHOD_TEMPLATE =
      "    @Override\n" +
      "    public void %1$s(%2$s entity) {\n" +
      "\n" +
      "    }";

  /**
   * Same stub with an extra EntityManager parameter, whose class is imported through
   * ENTITY_MANAGER_CLASS.
   */
  private static final String ENTITY_MANAGER_METHOD_TEMPLATE =
      "    @Override\n" +
      "    public void %1$s(%2$s entity, EntityManager entityManager) {\n" +
      "\n" +
      "    }";

  /**
   * Same stub with an extra Connection parameter; buildListenerMethod imports java.sql.Connection
   * for it.
   */
  private static final String CONNECTION_METHOD_TEMPLATE =
      "    @Override\n" +
      "    public void %1$s(%2$s entity, Connection connection) {\n" +
      "\n" +
      "    }";

  /**
   * Maps each listener interface's qualified name to the one method this generator writes, retypes
   * or removes for it; filled once in the static block below.
   */
  private static final Map<String, String> LISTENER_METHOD_NAMES = new HashMap<>();

  /**
   * Parameter type names that replaceGenericTypes leaves alone, so only the entity parameter is
   * retyped.
   */
  private static final List<String> KNOWN_PARAMETER_TYPES = (List) (new ImmutableList.Builder())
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
  private static final String ENTITY_MANAGER_CLASS = "com.telsaria.cuba.core.EntityManager";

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

  public EntityListenerGenerator(ControllerContext controllerContext, AstQuery parseNode, ComponentFactory factory, Project project) {
    super(controllerContext, parseNode, factory);
    this.project = project;
  }

  @Override
  public void resolveEntityType(ModelElement dataElement) {
    super.resolveEntityType(dataElement);

    EntityListenerModel dataModel = (EntityListenerModel) dataElement;
    // Only when a simple type name is set is it resolved through the file's imports to a qualified
    // name and looked up among the project's entities; a null simple name leaves the entity type
    // as it was.
    if (dataModel.getSimpleEntityType() != null) {
      String entityType = importHelper.resolveName(dataModel.getSimpleEntityType(), dataElement.getSource(), StringUtils.EMPTY, language);
      dataModel.setEntityType(project.findEntityType(entityType));
    }
  }

  @Override
  protected void clearEntityType(ModelElement dataElement) {
    // Also resets both the simple and the resolved entity type, so a later resolveEntityType
    // starts from nothing.
    super.clearEntityType(dataElement);
    ((EntityListenerModel) dataElement).setSimpleEntityType(null);
    ((EntityListenerModel) dataElement).setEntityType(null);
  }

  @Override
  protected CodeWriter createWriter(ModelElement dataModel) {
    return new ListenerWriter(dataModel, grammar);
  }

  @Override
  protected void generateListeners(StringBuilder code, ModelElement modelElement) {
    // New interfaces are appended in this order, e.g. before-delete ends up ahead of before-detach
    // when both are added at once.
    EntityListenerModel listenerModel = (EntityListenerModel) modelElement;
    appendListener(code, listenerModel, listenerModel.isBeforeDeleteEntityListener(), BEFORE_DELETE_LISTENER);
    appendListener(code, listenerModel, listenerModel.isBeforeDetachEntityListener(), BEFORE_DETACH_LISTENER);
    appendListener(code, listenerModel, listenerModel.isBeforeInsertEntityListener(), BEFORE_INSERT_LISTENER);
    appendListener(code, listenerModel, listenerModel.isBeforeUpdateEntityListener(), BEFORE_UPDATE_LISTENER);
    appendListener(code, listenerModel, listenerModel.isAfterDeleteEntityListener(), AFTER_DELETE_LISTENER);
    appendListener(code, listenerModel, listenerModel.isAfterInsertEntityListener(), AFTER_INSERT_LISTENER);
    appendListener(code, listenerModel, listenerModel.isAfterUpdateEntityListener(), AFTER_UPDATE_LISTENER);
    appendListener(code, listenerModel,  listenerModel.isBeforeAttachEntityListener(), BEFORE_ATTACH_LISTENER);
  }

  private void appendListener(StringBuilder code, EntityListenerModel listenerModel, boolean listener, String listenerClassName) {
    if (listener) {
      // NEW means the interface was just added, so a fresh stub and its imports are inserted;
      // GENERIC means an existing entry got a new type argument, so only the method's parameter is
      // retyped; UNCHANGED needs no edit.
      switch (addImplementsClause(code, listenerClassName, listenerModel)) {
        case GENERIC:
          replaceGenericTypes(code, LISTENER_METHOD_NAMES.get(listenerClassName), listenerModel);
          break;
        case NEW:
          EntityCatalog catalog = buildListenerMethod(listenerClassName, listenerModel);
          insertMethods(code, catalog.getEntityAttributes().values());
          importHelper.addImports(code, StringUtils.EMPTY, catalog.getEntityNames());
          break;
        default: break;
      }
    } else {
      // A cleared flag removes the method only while the interface is still imported, so a class
      // that never used this listener is left alone; the implements entry is not touched here.
      if (importHelper.hasImport(code, StringUtils.EMPTY, listenerClassName)) {
        removeMethod(code, LISTENER_METHOD_NAMES.get(listenerClassName));
      }
    }
  }

  private void replaceGenericTypes(StringBuilder code, String methodName, EntityListenerModel dataModel) {
    AstNode query = importHelper.query(code);
    List<AstNode> methodNodes = query.findAll(of(grammar.methodDeclaration()));
    for (AstNode methodNode : methodNodes) {
      // Every declaration with the listener's method name is handled, not just the first.
      if (methodName.equals(AstUtils.nameOf(methodNode, grammar))) {
        // handle parameters
        AstNode parametersTree = methodNode.child(of(grammar.parameterList()));
        List<AstNode> parameterNodes = parametersTree.children();
        for (AstNode parameterNode : parameterNodes) {
          AstNode typeNode = parameterNode.child(of(grammar.typeNode())).first();
          // Only a plain identifier type outside KNOWN_PARAMETER_TYPES is replaced; e.g. in
          // onBeforeInsert(Order entity, EntityManager em) only Order becomes the model's generic
          // type, and the entity's qualified name is imported.
          if (typeNode.type() == grammar.identifier() && !KNOWN_PARAMETER_TYPES.contains(typeNode.text())) {
            SourceRange sourceRange = typeNode.range(code);
            code.replace(sourceRange.start(), sourceRange.end(), dataModel.getGenericType());
            importHelper.addImport(code, StringUtils.EMPTY, dataModel.getFqnEntityType());
          }
        }
      }
    }
  }

  private ChangeKind addImplementsClause(StringBuilder code, String className, EntityListenerModel dataModel) {
    AstNode ast = parse(code);
    AstNode classDeclarationNode = ast.child(of(grammar.classDeclaration()));

    // Keeps the simple name after the last dot, e.g.
    // com.telsaria.cuba.core.listener.BeforeInsertEntityListener becomes
    // BeforeInsertEntityListener, as it is written in source once imported.
    String implementsEntryName = className.substring(className.lastIndexOf('.') + 1);

    AstNode implementsListNode = classDeclarationNode.child(of(grammar.implementsList()));
    AstNode implementsNode = implementsListNode.findChild(of(grammar.identifier(), implementsEntryName));
    // An existing entry only has its type argument checked, so this path never returns NEW and
    // never inserts a second method.
    if (implementsNode != AstNode.NONE) {
      return updateGenericParam(implementsNode, dataModel, code);
    }

    // Despite the name, the entry carries the type argument: with generic type Order it reads
    // BeforeInsertEntityListener<Order>.
    String entryWithoutParam = implementsEntryName + "<" + dataModel.getGenericType() + ">";
    // An empty implements list still has a range in the tree; that range is replaced by the whole
    // clause, followed by a space.
    if (implementsListNode.children().size() == 0) {
      SourceRange sourceRange = implementsListNode.range(code);
      code.replace(sourceRange.start(), sourceRange.end(), "implements " + entryWithoutParam + " ");
      importHelper.addImport(code, StringUtils.EMPTY, className);
      return ChangeKind.NEW;
    }

    // add in the end of implements list
    int pos = implementsListNode.tail().range(code).end();

    // Steps back over a trailing space so the new entry follows the last one directly, giving "A,
    // X<T> " rather than "A , X<T>".
    if (code.charAt(pos - 1) == ' ') {
      pos--;
    }
    code.insert(pos, ", " + entryWithoutParam);
    importHelper.addImport(code, StringUtils.EMPTY, className);
    return ChangeKind.NEW;
  }

  private ChangeKind updateGenericParam(AstNode implementsNode, EntityListenerModel dataModel, StringBuilder code) {
    AstNode genericParamNode;
    // The node that holds the type argument is found by a different rule for Groovy than for other
    // languages.
    if (language == GroovyLanguage.GROOVY) {
      genericParamNode = implementsNode.findChild(of(70));
    } else {
      genericParamNode = implementsNode.lastChild();
    }

    // When that node has the grammar's annotation type, its first identifier value is resolved
    // through the imports and replaced by the model's generic type only if it names a different
    // entity.
    if (genericParamNode.type() == grammar.annotation()) {
      AstNode valueNode = genericParamNode.child(of(grammar.annotationValues())).findChild(of(grammar.identifier()));
      if (valueNode != AstNode.NONE) {
        String fqnType = valueNode.text();

        String fileText = code.toString();
        String dummyClassName = StringUtils.EMPTY;
        String name = importHelper.resolveName(fqnType, fileText, dummyClassName, language);
        if (!dataModel.getFqnEntityType().equals(name)) {
          SourceRange valueRange = valueNode.range(code);
          code.replace(valueRange.start(), valueRange.end(), dataModel.getGenericType());
          return ChangeKind.GENERIC;
        }
      }
    } else {
      // Otherwise the entry is given a "<T>" argument right after its name, but only once the
      // model has a resolved entity type.
      if (dataModel.getEntityType() != null) {
        int position = implementsNode.range(code).end();
        code.insert(position, "<" + dataModel.getGenericType() + ">");
        return ChangeKind.GENERIC;
      }
    }
    // Also reached when the argument already names the model's entity or no identifier value is
    // found.
    return ChangeKind.UNCHANGED;
  }

  /**
   * Builds one method template for the listener plus the qualified names it needs imported;
   * appendListener inserts the first and imports the second.
   */
  private EntityCatalog buildListenerMethod(String listenerName, EntityListenerModel dataModel) {
    EntityCatalog catalog = new EntityCatalog();

    Map<String, MethodTemplate> listenerAttributes = new LinkedHashMap<>();

    MethodModel methodModel = new MethodModel();
    methodModel.setModifiers("public");

    String methodName = LISTENER_METHOD_NAMES.get(listenerName);
    methodModel.setName(methodName);

    String methodTemplate;

    List<String> entityNames = new ArrayList<>();

    boolean baseProjects = ProjectGroupUtils.isBaseProjectsGroup(project.getBaseProjectsGroup());

    // Before-detach always gets EntityManager; in a base-projects group, before-delete,
    // before-insert and before-update also do and the after-listeners get Connection; all others
    // take only the entity, e.g. before-attach always yields onBeforeAttach(T entity).
    if (listenerName.equals(BEFORE_DETACH_LISTENER) ||
        (baseProjects &&
            (listenerName.equals(BEFORE_DELETE_LISTENER) ||
                listenerName.equals(BEFORE_INSERT_LISTENER) ||
                listenerName.equals(BEFORE_UPDATE_LISTENER)))) {
      methodTemplate = String.format(ENTITY_MANAGER_METHOD_TEMPLATE, methodName, dataModel.getGenericType());
      entityNames.add(ENTITY_MANAGER_CLASS);
    } else if (baseProjects &&
        (listenerName.equals(AFTER_DELETE_LISTENER) ||
            listenerName.equals(AFTER_INSERT_LISTENER) ||
            listenerName.equals(AFTER_UPDATE_LISTENER))) {
      methodTemplate = String.format(CONNECTION_METHOD_TEMPLATE, methodName, dataModel.getGenericType());
      entityNames.add("java.sql.Connection");
    } else {
      methodTemplate = String.format(ENTITY_METHOD_TEMPLATE, methodName, dataModel.getGenericType());
    }

    listenerAttributes.put(methodName, new MethodTemplate(methodModel, methodTemplate));
    catalog.setEntityAttributes(listenerAttributes);
    // The entity's qualified name comes after any extra parameter class in the import list.
    entityNames.add(dataModel.getFqnEntityType());

    catalog.setEntityNames(entityNames);

    return catalog;
  }
}
