/*
 * Keeps the source text of a service's bean class and interface, held as strings on a
 * ServiceDescriptor, in step with the descriptor's class names and service name. It also derives
 * the REST method list and the resolved service name from the interface source. One SourceEditor
 * parses and edits the interface and another the bean; both start as Java editors and the setters
 * swap them per language. Each update copies the stored text into a StringBuilder and applies its
 * edits in a fixed order, with each range-based step locating its node in the already edited text.
 * The result is then written back to the descriptor.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.code.NodeFilters;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.backend.ast.SourceEditorFactory;
import com.telsaria.studio.backend.ast.SourceConstants;
import com.telsaria.studio.backend.code.util.StringLiterals;
import com.telsaria.studio.common.ClassRef;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.RestMethod;
import com.telsaria.studio.common.model.RestParam;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceDescriptor;
import com.telsaria.studio.common.model.SourceLanguage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parboiled.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSourceUpdater {

    /**
     * Matches a whole expression such as "#{T(com.example.OrderService).NAME}": group 1 is the
     * qualified class name "com.example.OrderService" and group 3 the field "NAME". The class must
     * contain at least one dot.
     */
    private final Pattern expressionPattern = Pattern.compile("#\\{T\\(((\\w+\\.)+\\w+)\\)\\.(\\w+)\\}");

    private Logger log = LoggerFactory.getLogger(getClass());

    private SourceEditor interfaceHelper;
    private SourceEditor beanHelper;
    private SourceEditorFactory factory;
    /**
     * Taken once from the initial Java interface editor. setInterfaceLanguage does not refresh it,
     * and setServiceName reads this field, while updateRestMethods asks the current interface
     * editor for its constants.
     */
    private SourceConstants sourceConstants;

    public ServiceSourceUpdater(SourceEditorFactory factory) {
        this.factory = factory;
        interfaceHelper = this.factory.getEditor(SourceLanguage.JAVA);
        beanHelper = this.factory.getEditor(SourceLanguage.JAVA);
        this.sourceConstants = interfaceHelper.getConstants();
    }

    public void setInterfaceLanguage(SourceLanguage sourceLanguage) {
        interfaceHelper = factory.getEditor(sourceLanguage);
    }

    public void setBeanLanguage(SourceLanguage sourceLanguage) {
        beanHelper = factory.getEditor(sourceLanguage);
    }

    /**
     * Does nothing when the descriptor has no bean source. Otherwise it rewrites the package,
     * renames the class, and drops the old interface if it changed. It then adds the current
     * interface, repoints the Service annotation and adds an import when needed.
     */
    public void updateBeanSource(ServiceDescriptor descriptor, ClassRef oldInterface) {
        String beanSource = descriptor.getBeanSource();
        if (beanSource == null) {
            return;
        }

        StringBuilder source = new StringBuilder(beanSource);
        ClassRef classRef = descriptor.getBeanClassName();

        // The package is replaced before renaming; renameBeanClass parses the edited text, so the
        // class name range already reflects offsets shifted by the new package line.
        replacePackage(descriptor, source, getPackageDeclaration(classRef, beanHelper), beanHelper);
        renameBeanClass(descriptor, source, classRef.getSimpleName());

        // The old interface is removed only when it differs from the new one, so an unchanged
        // interface is never removed from the implements list.
        if (oldInterface != null) {
            if (!descriptor.getInterfaceClassName().equals(oldInterface)) {
                updateInterfaceReference(descriptor, source, oldInterface, false);
            }
        }

        // Runs on every update, not only when the interface changed.
        updateInterfaceReference(descriptor, source, descriptor.getInterfaceClassName(), true);

        updateServiceAnnotation(descriptor, source);

        // the interface lives in another package than the bean
        if (descriptor.getBeanClassName() != null && descriptor.getInterfaceClassName() != null &&
                descriptor.getBeanClassName().getPackageName() != null) {
            // For example, a bean in com.example.core with an interface in com.example gets an
            // import of the interface, while the same package gets none. A null interface package
            // also counts as different.
            if (!descriptor.getBeanClassName().getPackageName().equals(descriptor.getInterfaceClassName().getPackageName())) {
                beanHelper.addImport(source, "", descriptor.getInterfaceClassName().getFullName());
            }
        }

        descriptor.setBeanSource(source.toString());
    }

    /**
     * Replaces the text in the range of the found Service annotation node with the interface
     * simple name plus ".NAME". For interface OrderService this gives "OrderService.NAME", which
     * points at the NAME constant that updateNameConstant maintains. A range starting at offset 0
     * is left untouched, and a missing annotation only logs a warning.
     */
    private void updateServiceAnnotation(ServiceDescriptor descriptor, StringBuilder source) {
        AstNode serviceAnnotation = beanHelper.findAnnotation(source, "Service");
        if (serviceAnnotation != AstNode.EMPTY) {
            SourceRange range = serviceAnnotation.getRange(source);
            if (range.getStart() != 0) {
                String newValue = descriptor.getInterfaceClassName().getSimpleName() + ".NAME";
                source.replace(range.getStart(), range.getEnd(), newValue);
            }
        } else {
            log.warn("No Service annotation found. Service name hasn't been set.");
        }
    }

    /**
     * The interface counterpart of updateBeanSource: package first, then the interface name, then
     * the NAME constant. It does nothing when there is no interface source.
     */
    public void updateInterfaceSource(ServiceDescriptor descriptor) {
        String source = descriptor.getInterfaceSource();
        if (source == null) {
            return;
        }

        StringBuilder interfaceSource = new StringBuilder(source);

        ClassRef classRef = descriptor.getInterfaceClassName();
        replacePackage(descriptor, interfaceSource, getPackageDeclaration(classRef, interfaceHelper), interfaceHelper);
        renameInterface(descriptor, interfaceSource, classRef.getSimpleName());

        updateNameConstant(descriptor, interfaceSource);

        descriptor.setInterfaceSource(interfaceSource.toString());
    }

    private void updateNameConstant(ServiceDescriptor descriptor, StringBuilder source) {
        // NAME receives the resolved service name, never the name expression.
        interfaceHelper.setConstantValue(source, descriptor.getInterfaceClassName().getFullName(), "NAME", descriptor.getName());
    }

    /**
     * Parses the current text so the range matches any earlier edits. When no class name node is
     * found, the source stays unchanged apart from a warning.
     */
    private void renameBeanClass(ServiceDescriptor descriptor, StringBuilder beanSource, String newClassName) {
        AstNode result = beanHelper.parse(beanSource.toString(), "");
        AstNode classNameNode = beanHelper.findClassNameNode(result);
        if (classNameNode != AstNode.EMPTY) {
            SourceRange range = classNameNode.getRange(beanSource);
            beanSource.replace(range.getStart(), range.getEnd(), newClassName);
        } else {
            log.warn("Cannot find class name node in {} service class", descriptor.getName());
        }
    }

    private void renameInterface(ServiceDescriptor descriptor, StringBuilder interfaceSource, String newClassName) {
        AstNode result = interfaceHelper.parse(interfaceSource.toString(), "");
        AstNode classNameNode = interfaceHelper.findInterfaceNameNode(result);
        if (classNameNode != AstNode.EMPTY) {
            SourceRange range = classNameNode.getRange(interfaceSource);
            interfaceSource.replace(range.getStart(), range.getEnd(), newClassName);
        } else {
            log.warn("Cannot find class name node in {} service interface", descriptor.getName());
        }
    }

    /**
     * The third argument holds the full package declaration text from getPackageDeclaration. With
     * no package declaration in the source, that text is inserted at offset 0. Otherwise the span
     * from the declaration's start to the end of its statement range is replaced, falling back to
     * the node's own range when the editor returns no statement range.
     */
    private void replacePackage(ServiceDescriptor descriptor, StringBuilder source, String newClassName, SourceEditor helper) {
        if (source == null) {
            return;
        }

        AstNode result = helper.parse(source.toString(), "");
        AstNode currentImport = result.findFirst(NodeFilters.ofType(helper.getConstants().packageDeclaration()));
        if (currentImport == AstNode.EMPTY) {
            source.insert(0, newClassName);
        } else {
            SourceRange importRange = currentImport.getRange(source);

            SourceRange classNameRange = helper.getStatementRange(currentImport, source.toString());
            if (classNameRange == null) {
                classNameRange = importRange;
            }
            source.replace(importRange.getStart(), classNameRange.getEnd(), newClassName);
        }
    }

    /**
     * The flag chooses between adding the class to, or removing it from, the bean's implemented
     * interfaces, always through the bean editor.
     */
    private void updateInterfaceReference(ServiceDescriptor descriptor, StringBuilder source, ClassRef classRef, boolean name) {
        if (name) {
            beanHelper.addInterface(source, "", classRef.getFullName());
        } else {
            beanHelper.removeInterface(source, "", classRef.getFullName());
        }
    }

    /**
     * A package name equal to "" is passed back as is rather than turned into a declaration, so
     * replacePackage then inserts nothing or replaces an existing declaration with nothing.
     */
    private String getPackageDeclaration(ClassRef classRef, SourceEditor editor) {
        String packageName = classRef.getPackageName();
        if (!"".equals(packageName)) {
            packageName = editor.createPackageDeclaration(packageName);
        }
        return packageName;
    }

    /**
     * Null is invalid; otherwise validity is judged by the bean editor for the current bean
     * language.
     */
    public boolean isValidBeanSource(String beanSource) {
        return beanSource != null && beanHelper.isValid(beanSource);
    }

    /**
     * Replaces any existing REST service with a new one named after the current service name, then
     * fills its methods from the interface.
     */
    public void initRestService(ServiceDescriptor descriptor) {
        descriptor.setRestService(new RestService(descriptor.getName()));
        updateRestMethods(descriptor);
    }

    /**
     * Expects the descriptor to already hold a RestService, as initRestService ensures. A null or
     * empty interface source leaves the existing method list untouched.
     */
    public void updateRestMethods(ServiceDescriptor descriptor) {
        if (StringUtils.isEmpty(descriptor.getInterfaceSource())) {
            return;
        }

        RestService restService = descriptor.getRestService();

        // Clearing first makes the list a fresh snapshot of the interface, so repeated calls do
        // not duplicate methods and removed methods disappear.
        restService.getMethods().clear();

        StringBuilder interfaceSource = new StringBuilder(descriptor.getInterfaceSource());
        // This tree is kept only for resolving simple type names; the method declarations come
        // from a separate parseSource call below.
        AstNode interfaceAst = interfaceHelper.parse(interfaceSource.toString(), "");
        SourceConstants sourceConstants = interfaceHelper.getConstants();
        List<AstNode> methodNodes = interfaceHelper.parseSource(interfaceSource)
                .findAll(NodeFilters.ofType(sourceConstants.methodDeclaration()));
        for (AstNode methodNode : methodNodes) {
            RestMethod method = new RestMethod();
            // The method name is the first identifier child of the declaration.
            method.setName(methodNode.findChild(NodeFilters.ofType(sourceConstants.identifier())).getText());

            List<AstNode> parameterNodes = methodNode.findChildren(NodeFilters.ofType(sourceConstants.formalParameter()));
            for (AstNode paramNode : parameterNodes) {
                RestParam param = new RestParam();
                param.setName(paramNode.findChild(NodeFilters.ofType(sourceConstants.identifier())).getText());

                // The type is the first identifier in the parameter whose parent is a class type
                // node; for "Order order" that is "Order".
                String paramType = paramNode.findFirst(node ->
                        node != null &&
                                node.getParent() != AstNode.EMPTY &&
                                node.getParent().getType() == sourceConstants.classType() &&
                                node.getType() == sourceConstants.identifier()).getText();

                // types without a package are looked up in java.lang first, then resolved against the interface
                if (ClassRef.of(paramType).getPackageName().isEmpty()) {
                    // For example, "String" loads as java.lang.String through Class.forName and
                    // becomes that name. "Order" throws ClassNotFoundException and is resolved
                    // against the interface's package and imports by the editor. Already qualified
                    // names are kept as written.
                    String packageName;
                    try {
                        packageName = "java.lang.";
                        Class.forName(packageName + paramType);
                        paramType = packageName + paramType;
                    } catch (ClassNotFoundException e) {
                        paramType = interfaceHelper.resolveClassName(paramType, interfaceAst);
                    }
                }

                param.setType(paramType);
                method.getParams().add(param);
            }
            restService.getMethods().add(method);
        }
    }

    /**
     * When newName is an expression pointing at a field of this service's own interface, the
     * descriptor name becomes that field's string literal and the expression is kept as
     * nameExpression. For example, "#{T(com.example.OrderService).NAME}" with NAME =
     * "example_OrderService" sets the name to example_OrderService.
     */
    public void setServiceName(ServiceDescriptor descriptor, String newName) {
        Matcher matcher = expressionPattern.matcher(newName);
        boolean isSpringExpression = matcher.matches();

        if (isSpringExpression) {
            String serviceClass = matcher.group(1);
            String serviceField = matcher.group(3);

            // An expression naming another class, or a field without a string literal, falls
            // through and is stored as the plain name.
            if (descriptor.getInterfaceClassName().getFullName().equals(serviceClass)) {
                StringBuilder interfaceSource = new StringBuilder(descriptor.getInterfaceSource());
                AstNode fieldNode = interfaceHelper.findField(interfaceSource, serviceField);

                if (fieldNode != AstNode.EMPTY) {
                    AstNode stringValueNode = fieldNode.findFirst(NodeFilters.ofType(sourceConstants.stringLiteral()));
                    if (stringValueNode != AstNode.EMPTY) {
                        String svn = stringValueNode.getText();
                        descriptor.setName(StringLiterals.unquote(svn));
                        descriptor.setNameExpression(newName);
                        return;
                    }
                }
            }
        }

        // The fallback path does not touch nameExpression, so an expression set by an earlier call
        // stays on the descriptor.
        descriptor.setName(newName);
    }
}
