/*
 * Rewrites the source text of a service bean and its interface held in a ServiceDescriptor, and
 * rebuilds the REST method list from the interface source. All parsing and editing goes through
 * the AbstractSourceEditor that EditorSelector returns for the current language, Java unless
 * setLanguage changes it. nodeTypes supplies the node kinds that editor's trees use. Each update
 * copies the stored text into a StringBuilder and applies replacements at node ranges. Nodes are
 * looked up again in the current buffer for each step, since earlier replacements shift offsets.
 * The result is then stored back into the descriptor.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.EditorSelector;
import com.telsaria.studio.backend.ast.EditorSettings;
import com.telsaria.studio.backend.ast.Node2;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.TypeName;
import com.telsaria.studio.common.model.MethodParam;
import com.telsaria.studio.common.model.ServiceDef;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.ServiceMethod;
import com.telsaria.studio.common.model.SourceLanguage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSourceGenerator {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * editor and nodeTypes must always come from the same selection; the constructor and
     * setLanguage set both together.
     */
    private AbstractSourceEditor editor;
    private EditorSelector factory;
    private EditorSettings nodeTypes;

    public ServiceSourceGenerator(EditorSelector factory) {
        this.factory = factory;
        editor = this.factory.select(SourceLanguage.JAVA);
        nodeTypes = editor.getOptions();
    }

    public void setLanguage(SourceLanguage language) {
        editor = factory.select(language);
        nodeTypes = editor.getOptions();
    }

    /**
     * Does nothing when there is no bean source. Package and class name are rewritten first, then
     * the interface reference, then the service name. When a non-null old interface name differs
     * from the current one, it goes through updateImport with isInterface false before the current
     * interface is applied.
     */
    public void updateBeanSource(ServiceDescriptor service, TypeName oldInterfaceName) {
        if (service.getBeanSource() == null) return;

        StringBuilder builder = new StringBuilder(service.getBeanSource());
        TypeName beanClassName = service.getBeanClassName();
        replacePackageName(service, builder, toPackageName(beanClassName));
        replaceClassName(service, builder, beanClassName.getSimpleName());

        if (oldInterfaceName != null && !service.getInterfaceClassName().equals(oldInterfaceName)) {
            updateImport(service, builder, oldInterfaceName, false);
        }
        updateImport(service, builder, service.getInterfaceClassName(), true);
        replaceServiceName(service, builder);

        // The interface import is added only when the packages differ. A bean in com.a.impl
        // implementing com.a.FooService gets an import, while both in com.a get none.
        if (service.getBeanClassName() != null && service.getInterfaceClassName() != null &&
                service.getBeanClassName().getPackageName() != null &&
                !service.getBeanClassName().getPackageName().equals(
                        service.getInterfaceClassName().getPackageName())) {
            editor.insertImport(builder, "", service.getInterfaceClassName().getFullName());
        }

        service.setBeanSource(builder.toString());
    }

    private void replaceServiceName(ServiceDescriptor service, StringBuilder builder) {
        // The annotation's range is replaced with the interface simple name plus ".NAME", for
        // example "FooService.NAME". A range starting at offset 0 is left as it is.
        Node2 serviceNode = editor.findServiceNode(builder, "Service");
        if (serviceNode != Node2.NONE) {
            TextRange range = serviceNode.getRange(builder);
            if (range.getStart() != 0) {
                builder.replace(range.getStart(), range.getEnd(),
                        service.getInterfaceClassName().getSimpleName() + ".NAME");
            }
        } else {
            log.warn("No Service annotation found. Service name hasn't been set.");
        }
    }

    /**
     * Does nothing without interface source. The same buffer passes through package, type-name and
     * NAME-constant replacement in that order.
     */
    public void updateInterfaceSource(ServiceDescriptor service) {
        if (service.getInterfaceSource() == null) return;

        StringBuilder builder = new StringBuilder(service.getInterfaceSource());
        TypeName interfaceClassName = service.getInterfaceClassName();
        replacePackageName(service, builder, toPackageName(interfaceClassName));
        replaceInterfaceName(service, builder, interfaceClassName.getSimpleName());
        replaceNameProperty(service, builder);

        service.setInterfaceSource(builder.toString());
    }

    /**
     * Sets the interface's NAME attribute to the service name, tying the constant the bean refers
     * to (see replaceServiceName) to the registered name.
     */
    private void replaceNameProperty(ServiceDescriptor service, StringBuilder builder) {
        editor.replaceAttribute(builder, service.getInterfaceClassName().getFullName(),
                "NAME", service.getName());
    }

    private void replaceClassName(ServiceDescriptor service, StringBuilder builder, String name) {
        // The class name is found as the enclosing node of the parsed type, and that node's range
        // is replaced with the new simple name.
        Node2 typeNode = editor.parseType(builder.toString(), "");
        Node2 enclosingNode = editor.findEnclosing(typeNode);
        if (enclosingNode != Node2.NONE) {
            TextRange range = enclosingNode.getRange(builder);
            builder.replace(range.getStart(), range.getEnd(), name);
        } else {
            log.warn("Cannot find class name node in {} service class", service.getName());
        }
    }

    private void replaceInterfaceName(ServiceDescriptor service, StringBuilder builder, String name) {
        // Unlike replaceClassName, this uses the type's name node directly.
        Node2 typeNode = editor.parseType(builder.toString(), "");
        Node2 nameNode = editor.findNameNode(typeNode);
        if (nameNode != Node2.NONE) {
            TextRange range = nameNode.getRange(builder);
            builder.replace(range.getStart(), range.getEnd(), name);
        } else {
            log.warn("Cannot find class name node in {} service interface", service.getName());
        }
    }

    /**
     * With no matching node, the statement is inserted at offset 0. When getNodeRange
     * gives a range, the replacement runs to its end rather than to the node's own end.
     */
    private void replacePackageName(ServiceDescriptor service, StringBuilder builder, String name) {
        if (builder == null) return;
        Node2 packageNode = editor.parseType(builder.toString(), "")
                .findChild(NodeFilters.ofType(nodeTypes.getPackageType()));
        if (packageNode == Node2.NONE) {
            // name is already a full statement from toPackageName, or "" for the default package,
            // in which case this insert changes nothing.
            builder.insert(0, name);
        } else {
            TextRange range = packageNode.getRange(builder);
            TextRange endRange = editor.getNodeRange(packageNode, builder.toString());
            builder.replace(range.getStart(), endRange != null ? endRange.getEnd() : range.getEnd(), name);
        }
    }

    private void updateImport(ServiceDescriptor service, StringBuilder builder,
                              TypeName typeName, boolean isInterface) {
        if (isInterface) {
            editor.implementInterface(builder, "", typeName.getFullName());
        } else {
            editor.addImplementation(builder, "", typeName.getFullName());
        }
    }

    /**
     * A default-package type yields "", so replacePackageName removes an existing package
     * statement and inserts nothing when none exists. For com.a.FooService the editor builds the
     * statement from "com.a".
     */
    private String toPackageName(TypeName typeName) {
        String packageName = typeName.getPackageName();
        if (!"".equals(packageName)) {
            packageName = editor.packageStatement(packageName);
        }
        return packageName;
    }

    /**
     * Null is never valid; any other name is judged by the editor for the current language.
     */
    public boolean isValid(String name) {
        return name != null && editor.hasOnlyAccessModifiers(name);
    }

    /**
     * The new ServiceDef must be set on the descriptor before updateRestMethods, which reads it
     * back from there.
     */
    public void createRestService(ServiceDescriptor service) {
        ServiceDef restService = new ServiceDef(service.getName());
        service.setRestService(restService);
        updateRestMethods(service);
    }

    /**
     * Requires a non-null REST service and interface source; new StringBuilder(null) throws. The
     * method list is cleared and rebuilt from method nodes under the editor's type node. Each
     * parameter gets its name from its name child, and its type from a name-type child whose first
     * child is a type node.
     */
    public void updateRestMethods(ServiceDescriptor service) {
        ServiceDef restService = service.getRestService();
        restService.getMethods().clear();
        StringBuilder builder = new StringBuilder(service.getInterfaceSource());

        Node2 rootNode = editor.parseType(builder.toString(), "");
        Node2 methodNodes = editor.findTypeNode(builder);

        for (Node2 methodNode : methodNodes.findDescendants(NodeFilters.ofType(nodeTypes.getMethodType()))) {
            ServiceMethod method = new ServiceMethod();
            Node2 nameNode = methodNode.findNamedChild(NodeFilters.ofType(nodeTypes.getNameType()));
            method.setName(nameNode.getText());
            for (Node2 paramNode : methodNode.findChildren(NodeFilters.ofType(nodeTypes.getParameterType()))) {
                MethodParam param = new MethodParam();
                Node2 paramNameNode = paramNode.findNamedChild(NodeFilters.ofType(nodeTypes.getNameType()));
                param.setName(paramNameNode.getText());

                Node2 paramTypeNode = paramNode.findChild(child -> child != null
                        && child.getFirstChild() != Node2.NONE
                        && child.getFirstChild().getType() == nodeTypes.getTypeNodeType()
                        && child.getType() == nodeTypes.getNameType());

                String type = paramTypeNode.getText();
                TypeName typeName = TypeName.parse(type);
                String resolvedType;
                // unqualified names are tried in java.lang first, then resolved against the source
                if (typeName.getPackageName().isEmpty()) {
                    // "String" loads as java.lang.String and is kept in that form. "Customer"
                    // throws and is resolved against the parsed source instead. A qualified
                    // "com.a.Customer" skips both. Class.forName only sees classes visible to this
                    // class's loader.
                    try {
                        String javaLang = "java.lang.";
                        Class.forName(javaLang + type);
                        resolvedType = javaLang + type;
                    } catch (ClassNotFoundException e) {
                        resolvedType = editor.resolveSimpleName(type, rootNode);
                    }
                } else
                    resolvedType = type;
                param.setType(resolvedType);
                method.getParams().add(param);
            }
            // Methods are added in the order the editor returns the nodes, which sets the order in
            // the REST definition.
            restService.getMethods().add(method);
        }
    }
}
