/*
 * Rewrites the source text of a service interface and its implementation bean stored in a
 * BeanDefinition, using AST-based source editors that the factory supplies per language, and
 * builds a REST method list from the interface source. Each update copies the source into a
 * StringBuilder and applies edits one after another (package declaration, type name, interface
 * changes, service name or NAME constant), reparsing the current text wherever a step needs node
 * positions, then stores the text back on the bean. The two editors and astNames are state shared
 * across calls; both editors start as Java, so the language setters must run before updates when
 * sources are in another language. setNameFromExpression turns a selected expression that refers
 * to a constant of the interface into the bean's name.
 */
package com.telsaria.studio.backend.remoting;

import com.telsaria.studio.backend.ast.AbstractSourceEditor;
import com.telsaria.studio.backend.ast.AstEditorFactory;
import com.telsaria.studio.backend.ast.AstNames;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ast.printer.AstTextExtractor;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.model.BeanDefinition;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.MethodParam;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.ServiceMethod;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.parboiled.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceSourceEditor {
    private Logger log = LoggerFactory.getLogger(getClass());
    private AbstractSourceEditor interfaceEditor;
    private AbstractSourceEditor beanEditor;
    private AstEditorFactory editorFactory;
    private AstNames astNames;

    /**
     * Matches a whole "#{T(pkg.Class).FIELD}" expression: group 1 is the qualified class name,
     * which needs at least one dot, and group 3 is the field. For example "#{T(a.b.Svc).NAME}"
     * gives "a.b.Svc" and "NAME".
     */
    private final Pattern typeReferencePattern = Pattern.compile("#\\{T\\(((\\w+\\.)+\\w+)\\)\\.(\\w+)\\}");

    public ServiceSourceEditor(AstEditorFactory editorFactory) {
        this.editorFactory = editorFactory;

        interfaceEditor = this.editorFactory.getEditor(Language.JAVA);
        beanEditor = this.editorFactory.getEditor(Language.JAVA);
        // astNames comes from the interface editor's grammar. setInterfaceLanguage refreshes it,
        // so fillRestMethods uses the node names of the current interface language.
        astNames = interfaceEditor.getGrammar();
    }

    public void setInterfaceLanguage(Language language) {
        this.interfaceEditor = editorFactory.getEditor(language);
        this.astNames = interfaceEditor.getGrammar();
    }

    /**
     * Only the bean editor changes here; astNames keeps following the interface editor.
     */
    public void setBeanLanguage(Language language) {
        this.beanEditor = editorFactory.getEditor(language);
    }

    /**
     * Does nothing when the bean has no source. Steps run in a fixed order on the same builder:
     * package, class name, removal of the old interface when it differs from the current one,
     * addition of the current interface, the Service annotation value, and finally an import when
     * the bean and interface packages differ. A null oldInterfaceClassName skips the removal.
     */
    public void updateBeanSource(BeanDefinition bean, ClassNames oldInterfaceClassName) {
        if (bean.getBeanSource() == null) {
            return;
        }

        StringBuilder builder = new StringBuilder(bean.getBeanSource());

        ClassNames beanClassName = bean.getBeanClassName();

        //add package
        String newPackage = resolvePackage(beanClassName, beanEditor);
        // Steps that need node positions reparse the builder's current text, so offsets stay valid
        // after this replacement changes the text length.
        replacePackageName(bean, builder, newPackage, beanEditor);

        //change classname
        replaceBeanClassName(bean, builder, beanClassName.getSimpleName());

        //add import
        if (oldInterfaceClassName != null &&
                !bean.getInterfaceClassName().equals(oldInterfaceClassName)) {
            addImport(bean, builder, oldInterfaceClassName, false);
        }

        // With true, addImport delegates to beanEditor.addInterface for the current interface,
        // just as false delegated to removeInterface above.
        addImport(bean, builder, bean.getInterfaceClassName(), true);

        replaceServiceName(bean, builder);

        //add import of the interface when it lives in another package
        if (bean.getBeanClassName() != null && bean.getInterfaceClassName() != null
                && bean.getBeanClassName().getPackageName() != null &&
                !bean.getBeanClassName().getPackageName().equals(bean.getInterfaceClassName().getPackageName())) {
            beanEditor.addImport(builder, "", bean.getInterfaceClassName().getFullName());
        }

        bean.setBeanSource(builder.toString());
    }

    /**
     * Replaces the Service annotation value with the interface's simple name plus ".NAME", so
     * interface a.b.OrderService yields "OrderService.NAME". A value range starting at offset 0 is
     * left alone, and a missing annotation only logs a warning.
     */
    private void replaceServiceName(BeanDefinition bean, StringBuilder builder) {
        AstNode definitionNode = beanEditor.findServiceAttribute(builder, "Service");
        if (definitionNode != AstNode.EMPTY) {
            TextRange nameRange = definitionNode.getRange(builder);
            if (nameRange.getStart() != 0) {
                builder.replace(nameRange.getStart(), nameRange.getEnd(), bean.getInterfaceClassName().getSimpleName() + ".NAME");
            }
        } else {
            log.warn("No Service annotation found. Service name hasn't been set.");
        }
    }

    /**
     * Does nothing when the interface source is null; otherwise it applies package, type name and
     * NAME constant in that order and stores the result.
     */
    public void updateInterfaceSource(BeanDefinition bean) {
        if (bean.getInterfaceSource() == null) {
            return;
        }

        StringBuilder builder = new StringBuilder(bean.getInterfaceSource());

        ClassNames interfaceClassName = bean.getInterfaceClassName();

        //add package
        String newPackage = resolvePackage(interfaceClassName, interfaceEditor);
        replacePackageName(bean, builder, newPackage, interfaceEditor);

        //change classname
        replaceInterfaceClassName(bean, builder, interfaceClassName.getSimpleName());

        addNameConstant(bean, builder);

        bean.setInterfaceSource(builder.toString());
    }

    private void addNameConstant(BeanDefinition bean, StringBuilder builder) {
        // Asks the interface editor to set the NAME constant, identified together with the
        // interface's full name, to the bean name, keeping the constant in step with the service
        // name.
        interfaceEditor.replaceAttributeValue(builder, bean.getInterfaceClassName().getFullName(), "NAME", bean.getName());
    }

    private void replaceBeanClassName(BeanDefinition bean, StringBuilder builder, String className) {
        // Parsing the builder's current text makes the name node's range match the text after the
        // package edit.
        AstNode tree = beanEditor.findNode(builder.toString(), "");
        AstNode classNameNode = beanEditor.findNameNode(tree);

        if (classNameNode != AstNode.EMPTY) {
            TextRange thisNameRange = classNameNode.getRange(builder);
            builder.replace(thisNameRange.getStart(), thisNameRange.getEnd(), className);
        } else {
            log.warn("Cannot find class name node in {} service class", bean.getName());
        }
    }

    private void replaceInterfaceClassName(BeanDefinition bean, StringBuilder builder, String className) {
        String source = builder.toString();
        AstNode tree = interfaceEditor.findNode(source, "");
        // The range of the node returned by findClassDeclaration is replaced with the simple name;
        // an empty node only logs a warning.
        AstNode classDeclaration = interfaceEditor.findClassDeclaration(tree);

        if (classDeclaration != AstNode.EMPTY) {
            TextRange thisNameRange = classDeclaration.getRange(builder);
            builder.replace(thisNameRange.getStart(), thisNameRange.getEnd(), className);
        } else {
            log.warn("Cannot find class name node in {} service interface", bean.getName());
        }
    }

    /**
     * With no package node, newPackage is inserted at offset 0. Otherwise the text from the node's
     * start to the end of the editor's node range (or the node's own end when that is null) is
     * replaced. When the class has no package, newPackage is "", so an existing declaration is
     * removed and nothing is inserted.
     */
    private void replacePackageName(BeanDefinition mainModel, StringBuilder builder, String newPackage, AbstractSourceEditor
            sourceEditor) {

        String source = builder.toString();
        AstNode root = sourceEditor.findNode(source, "");
        AstNode packageDeclaration = root.findChild(AstTokenType.of(sourceEditor.getGrammar().getPackageNodeName()));
        if (packageDeclaration == AstNode.EMPTY) {
            builder.insert(0, newPackage);
        } else {
            TextRange range = packageDeclaration.getRange(builder);

            TextRange newPackageDeclaration = sourceEditor.getNodeRange(packageDeclaration, builder.toString());

            builder.replace(range.getStart(), newPackageDeclaration != null ? newPackageDeclaration.getEnd() :
                    range.getEnd(), newPackage);
        }
    }

    private void addImport(BeanDefinition mainModel, StringBuilder builder, ClassNames classNames, boolean isInterface) {
        if (isInterface) {
            beanEditor.addInterface(builder, "", classNames.getFullName());
        } else {
            beanEditor.removeInterface(builder, "", classNames.getFullName());
        }
    }

    /**
     * An empty package name is returned as "" without asking the editor; any other name is turned
     * into declaration text by the editor for its language.
     */
    private String resolvePackage(ClassNames classNames, AbstractSourceEditor editor) {
        String packageName = classNames.getPackageName();

        if (!"".equals(packageName)) {
            packageName = editor.packageDeclaration(packageName);
        }

        return packageName;
    }

    /**
     * A null name is rejected before the bean editor is asked.
     */
    public boolean isValidClassName(String className) {
        return className != null && beanEditor.isInterfaceLike(className);
    }

    /**
     * Replaces any existing REST service with a new one named after the bean, then fills its
     * methods from the interface source.
     */
    public void createRestService(BeanDefinition beanDefinition) {
        beanDefinition.setRestService(new RestService(beanDefinition.getName()));
        fillRestMethods(beanDefinition);
    }

    /**
     * A null or empty interface source returns before anything is cleared, so existing methods
     * stay. Otherwise the bean must already have a REST service, whose method list is rebuilt from
     * scratch.
     */
    public void fillRestMethods(BeanDefinition beanDefinition) {
        if (StringUtils.isEmpty(beanDefinition.getInterfaceSource())) {
            return;
        }

        RestService restService = beanDefinition.getRestService();
        restService.getMethods().clear();

        StringBuilder builder = new StringBuilder(beanDefinition.getInterfaceSource());
        // The whole-file tree is kept so unqualified parameter types can be qualified against it
        // later.
        AstNode tree = interfaceEditor.findNode(builder.toString(), "");

        AstNode classNode = interfaceEditor.findTypeNode(builder);

        List<AstNode> methodNodes = classNode.findDescendants(AstTokenType.of(astNames.getMethodNodeName()));

        for (AstNode methodNode : methodNodes) {
            ServiceMethod method = new ServiceMethod();

            AstNode methodName = methodNode.findDescendant(AstTokenType.of(astNames.getNameNodeName()));
            method.setName(methodName.getText());

            // Each params node found directly under the method is read as one parameter, with its
            // name taken from the first name node inside it.
            List<AstNode> paramNodes = methodNode.findChildren(AstTokenType.of(astNames.getParamsNodeName()));
            for (AstNode paramNode : paramNodes) {
                MethodParam methodParam = new MethodParam();

                AstNode param = paramNode.findDescendant(AstTokenType.of(astNames.getNameNodeName()));
                methodParam.setName(param.getText());

                // The type is the name-type node whose first child is a literal token, which tells
                // it apart from the name node holding the parameter's own name.
                AstNode type = paramNode.findMatching(t -> t != null && t.getFirstChild() != AstNode.EMPTY &&
                        t.getFirstChild().getType() == astNames.getLiteralType() &&
                        AstTokenType.of(astNames.getNameNodeName()).equals(t.getType()));

                String typeFullName;
                String typeName = type.getText();
                ClassNames classNames = ClassNames.parse(typeName);
                // An unqualified type is first tried as a java.lang class on the running JVM's
                // classpath: "String" becomes "java.lang.String". If that lookup fails, as it does
                // for "int" or "Customer", the editor qualifies the name from the parsed file.
                // Qualified names are kept as written.
                if (classNames.getPackageName().isEmpty()) {
                    try {
                        String javaLang = "java.lang.";
                        Class.forName(javaLang + typeName);
                        typeFullName = javaLang + typeName;
                    } catch (ClassNotFoundException e) {
                        typeFullName = interfaceEditor.qualifyName(typeName, tree);
                    }

                } else {
                    typeFullName = typeName;
                }


                methodParam.setType(typeFullName);
                method.getParams().add(methodParam);
            }

            restService.getMethods().add(method);
        }
    }

    /**
     * When the text matches the pattern, names this interface's class, and the field has a
     * name-constant child, the constant's extracted text becomes the bean name and the selected
     * text is kept as its name expression. For example "#{T(a.b.Svc).NAME}" on interface a.b.Svc
     * reads the NAME constant.
     */
    public void setNameFromExpression(BeanDefinition beanDefinition, String selectedText) {
        Matcher matcher = typeReferencePattern.matcher(selectedText);
        boolean found = matcher.matches();
        if (found) {
            String className = matcher.group(1);
            String fieldName = matcher.group(3);
            if (beanDefinition.getInterfaceClassName().getFullName().equals(className)) {
                StringBuilder builder = new StringBuilder(beanDefinition.getInterfaceSource());
                AstNode fieldNode = interfaceEditor.findAttribute(builder, fieldName);
                if (fieldNode != AstNode.EMPTY) {
                    AstNode constantNode = fieldNode.findChild(AstTokenType.of(astNames.getNameConstantNodeName()));
                    if (constantNode != AstNode.EMPTY) {
                        beanDefinition.setName(AstTextExtractor.extractName(constantNode.getText()));
                        beanDefinition.setNameExpression(selectedText);
                        return;
                    }
                }
            }
        }

        // In every other case the selected text itself becomes the name and the name expression is
        // not changed.
        beanDefinition.setName(selectedText);
    }
}
