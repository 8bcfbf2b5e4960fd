/*
 * Rewrites a service's bean and interface source text held in a ServiceDescriptor, and builds a
 * REST method list from the interface source. Each edit copies the source into a StringBuilder,
 * has the current JavaSourceEditor parse it, and splices new text at node ranges. Every step
 * reparses the builder, so offsets shifted by an earlier edit do not affect later ones. The editor
 * and its syntax kinds are swapped together by setLanguage, and both must match the language of
 * the source being edited.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.visit.JavaSourceEditor;
import com.telsaria.studio.backend.visit.JavaSyntax;
import com.telsaria.studio.backend.visit.Node;
import com.telsaria.studio.backend.visit.NodeMatchers;
import com.telsaria.studio.backend.visit.SourceEditorFactory;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestParam;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSourceEditor {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private JavaSourceEditor sourceEditor;
    private SourceEditorFactory editorFactory;
    private JavaSyntax syntax;

    /**
     * The Java editor is used from the start, and the syntax kinds used to match nodes are taken
     * from it here; setLanguage takes them from the new editor.
     */
    public ServiceSourceEditor(SourceEditorFactory editorFactory) {
        this.editorFactory = editorFactory;
        this.sourceEditor = this.editorFactory.createEditor(SourceLanguage.JAVA);
        this.syntax = sourceEditor.getSyntax();
    }

    /**
     * The factory creates a fresh editor. The syntax is reread from it so that node-kind matching
     * follows the same language.
     */
    public void setLanguage(SourceLanguage language){
        sourceEditor = editorFactory.createEditor(language);
        syntax = sourceEditor.getSyntax();
    }

    /**
     * Nothing happens when there is no bean source. The steps run in a fixed order: package, class
     * name, imports, the Service annotation, and then a full class reference when the bean's
     * package differs from the interface's. The old interface import is removed only when the
     * interface class name has actually changed, and the new import is always added.
     */
    public void updateBeanSource(ServiceDescriptor service, ClassName oldInterfaceClassName) {
        if (service.getBeanSource() != null) {
            StringBuilder source = new StringBuilder(service.getBeanSource());
            ClassName beanClassName = service.getBeanClassName();
            replacePackage(service, source, getPackageName(beanClassName));
            replaceServiceClassName(service, source, beanClassName.getSimpleName());
            if (oldInterfaceClassName != null && !service.getInterfaceClassName().equals(oldInterfaceClassName)) {
                updateImport(service, source, oldInterfaceClassName, false);
            }
            updateImport(service, source, service.getInterfaceClassName(), true);
            replaceServiceAnnotationName(service, source);

            if (service.getBeanClassName() != null && service.getInterfaceClassName() != null) {
                if (service.getBeanClassName().getPackage() != null &&
                        !service.getBeanClassName().getPackage().equals(service.getInterfaceClassName().getPackage())) {
                    sourceEditor.replaceClassReference(source, "", service.getInterfaceClassName().getName());
                }
            }

            service.setBeanSource(source.toString());
        }
    }

    /**
     * The range of the node findAnnotation returns is replaced by the interface simple name plus
     * ".NAME", for example "OrderService.NAME" for interface OrderService. A range starting at
     * offset 0 is left untouched.
     */
    private void replaceServiceAnnotationName(ServiceDescriptor service, StringBuilder source) {
        Node serviceAnnotationNode = sourceEditor.findAnnotation(source, "Service");
        if (serviceAnnotationNode != Node.NONE) {
            SourceRange range = serviceAnnotationNode.getRange(source);
            if (range.getStart() != 0) {
                source.replace(range.getStart(), range.getEnd(), service.getInterfaceClassName().getSimpleName() + ".NAME");
            }
        } else {
            logger.warn("No Service annotation found. Service name hasn't been set.");
        }
    }

    /**
     * Nothing happens when there is no interface source. Otherwise the package, the interface name
     * and the NAME constant are updated, in that order.
     */
    public void updateInterfaceSource(ServiceDescriptor service) {
        if (service.getInterfaceSource() != null) {
            StringBuilder source = new StringBuilder(service.getInterfaceSource());
            ClassName interfaceClassName = service.getInterfaceClassName();
            replacePackage(service, source, getPackageName(interfaceClassName));
            replaceInterfaceClassName(service, source, interfaceClassName.getSimpleName());
            replaceNameConstant(service, source);
            service.setInterfaceSource(source.toString());
        }
    }

    private void replaceNameConstant(ServiceDescriptor service, StringBuilder source) {
        // The constant is located through the interface's fully qualified name and set to the
        // service name, which the bean's Service annotation then references.
        sourceEditor.setConstantValue(source, service.getInterfaceClassName().getName(), "NAME", service.getName());
    }

    private void replaceServiceClassName(ServiceDescriptor service, StringBuilder source, String newClassName) {
        Node model = sourceEditor.parseClass(source.toString(), "");
        Node classNameNode = sourceEditor.findClassNameNode(model);
        if (classNameNode != Node.NONE) {
            // The range is taken against the current builder, which was just parsed, so it matches
            // the text being replaced.
            SourceRange range = classNameNode.getRange(source);
            source.replace(range.getStart(), range.getEnd(), newClassName);
        } else {
            logger.warn("Cannot find class name node in {} service class", service.getName());
        }
    }

    private void replaceInterfaceClassName(ServiceDescriptor service, StringBuilder source, String newClassName) {
        Node model = sourceEditor.parseClass(source.toString(), "");
        Node classNameNode = sourceEditor.findInterfaceName(model);
        if (classNameNode != Node.NONE) {
            SourceRange range = classNameNode.getRange(source);
            source.replace(range.getStart(), range.getEnd(), newClassName);
        } else {
            logger.warn("Cannot find class name node in {} service interface", service.getName());
        }
    }

    /**
     * Without a package node, the new text is inserted at offset 0. With one, the replacement ends
     * at the value range when the editor finds it and at the whole node otherwise.
     */
    private void replacePackage(ServiceDescriptor service, StringBuilder source, String newPackage) {
        Node model = sourceEditor.parseClass(source.toString(), "");
        Node packageNode = model.findFirst(NodeMatchers.byKind(syntax.packageKind()));
        if (packageNode == Node.NONE) {
            source.insert(0, newPackage);
        } else {
            SourceRange range = packageNode.getRange(source);
            SourceRange valueRange = sourceEditor.findValueRange(packageNode, source.toString());
            int endOffset = valueRange != null ? valueRange.getEnd() : range.getEnd();
            source.replace(range.getStart(), endOffset, newPackage);
        }
    }

    private void updateImport(ServiceDescriptor descriptor, StringBuilder source, ClassName className, boolean add) {
        if (add) {
            sourceEditor.addImport(source, "" , className.getName());
        } else {
            sourceEditor.removeImport(source, "" , className.getName());
        }
    }

    /**
     * An empty package is returned as an empty string, so replacePackage inserts nothing. Any
     * other package is turned into a statement by the current editor's syntax.
     */
    private String getPackageName(ClassName beanClassName) {
        String packageName = beanClassName.getPackage();
        if (!"".equals(packageName)) {
            packageName = sourceEditor.toPackageStatement(packageName);
        }
        return packageName;
    }

    /**
     * A null name is rejected before the editor is asked whether the name is a valid identifier.
     */
    public boolean isValidClassName(String name) {
        return name != null && sourceEditor.isValidIdentifier(name);
    }

    /**
     * The REST service is named after the service, and its methods are filled in from the
     * interface source.
     */
    public void createRestService(ServiceDescriptor s) {
        s.setRestService(new RestService(s.getName()));
        updateRestMethods(s);
    }

    /**
     * Earlier methods are cleared, and every method node in the interface is turned into a
     * RestMethod, taking its name from the first name-kind child. rootNode comes from parseClass
     * and is used only to resolve parameter types; interfaceModel comes from parseSource and is
     * searched for methods.
     */
    public void updateRestMethods(ServiceDescriptor s) {
        RestService restService = s.getRestService();
        restService.getMethods().clear();
        StringBuilder source = new StringBuilder(s.getInterfaceSource());
        Node rootNode = sourceEditor.parseClass(source.toString(), "");
        Node interfaceModel = sourceEditor.parseSource(source);
        List<Node> methodNodes = interfaceModel.findAll(NodeMatchers.byKind(syntax.methodKind()));
        for (Node methodNode : methodNodes) {
            RestMethod method = new RestMethod();
            method.setName(methodNode.findFirstChild(NodeMatchers.byKind(syntax.nameKind())).getText());

            List<Node> paramNodes = methodNode.findAllChildren(NodeMatchers.byKind(syntax.parameterKind()));
            for (Node paramNode : paramNodes) {
                RestParam param = new RestParam();
                param.setName(paramNode.findFirstChild(NodeMatchers.byKind(syntax.nameKind())).getText());

                // The type is the text of the first name-kind descendant whose child is an
                // identifier.
                String paramType = paramNode.findFirst(node -> node != null && (node.getChild() != Node.NONE && node.getChild().getKind() == syntax.identifierKind() && node.getKind() == syntax.nameKind())).getText();
                // Unqualified types are tried in java.lang first, then resolved against the parsed interface
                if (ClassName.of(paramType).getPackage().isEmpty()) {
                    // For example, "String" loads as java.lang.String and becomes
                    // "java.lang.String". "Order" fails to load and is resolved against the parsed
                    // interface instead. Already qualified types are kept unchanged.
                    try {
                        String javaLangPackage = "java.lang.";
                        Class.forName(javaLangPackage + paramType);
                        paramType = javaLangPackage + paramType;
                    } catch (ClassNotFoundException e) {
                        paramType = sourceEditor.resolveTypeName(paramType, rootNode);
                    }
                }
                param.setType(paramType);
                method.getParams().add(param);
            }
            restService.getMethods().add(method);
        }
    }
}
