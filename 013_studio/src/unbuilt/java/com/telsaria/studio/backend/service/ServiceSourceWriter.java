/*
 * Rewrites service interface and bean sources so their package, type name, implemented interface
 * and service name match a descriptor, editing the text through a language-specific SourceEditor.
 * Each private step reparses the current buffer before editing, because every earlier replacement
 * shifts offsets. Results are written back into the descriptor, and a descriptor without the
 * relevant source is left untouched. The editor is the Java one until switchLanguage selects
 * another.
 */
package com.telsaria.studio.backend.service;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.EditorSelector;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.ast.SourceEditor;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.ServiceDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Puts custom changes and updates inside source file of service, preserving user changes inside
 */
public class ServiceSourceWriter {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private SourceEditor languageEditor;
    private EditorSelector editorFactory;

    public ServiceSourceWriter(EditorSelector editorFactory) {
        this.editorFactory = editorFactory;
        languageEditor = this.editorFactory.getEditor(Language.JAVA);
    }

    public void switchLanguage(Language language) {
        languageEditor = editorFactory.getEditor(language);
    }

    /**
     * Steps run in this order on one buffer: package statement, class name, removal of the old
     * interface from implements when the interface was renamed, addition of the current one, the
     * Service annotation value, and an import of the interface when the bean lives in a different
     * package.
     */
    public void updateBeanSource(ServiceDescriptor descriptor, QualifiedName prevInterfaceClass) {
        if (descriptor.getBeanSource() == null) {
            return;
        }

        StringBuilder source = new StringBuilder(descriptor.getBeanSource());
        QualifiedName qualifiedName = descriptor.getBeanClassName();
        String actualPackageString = resolvePackage(qualifiedName);

        insertBeanPackage(descriptor, source, actualPackageString);
        replaceBeanClassName(descriptor, source, qualifiedName.getSimpleName());
        if (prevInterfaceClass != null && !descriptor.getInterfaceClassName().equals(prevInterfaceClass)) {
            updateImport(descriptor, source, prevInterfaceClass, false);
        }
        updateImport(descriptor, source, descriptor.getInterfaceClassName(), true);
        replaceServiceName(descriptor, source);
        if (descriptor.getBeanClassName() != null && descriptor.getInterfaceClassName() != null) {
            if (descriptor.getBeanClassName().getPackageName() != null
                    && !descriptor.getBeanClassName().getPackageName().equals(descriptor.getInterfaceClassName().getPackageName())) {
                languageEditor.addImport(source, "", descriptor.getInterfaceClassName().getQualifiedName());
            }
        }
        descriptor.setBeanSource(source.toString());
    }

    private void replaceServiceName(ServiceDescriptor descriptor, StringBuilder source) {
        // For an interface com.a.FooService the annotation's value becomes FooService.NAME, tying
        // the bean to the constant that updateInterfaceSource fills.
        AstNode serviceNode = languageEditor.findService(source, "Service");
        if (serviceNode != AstNode.NOT_FOUND) {
            Location range = serviceNode.getLocationIn(source);
            if (range.getStart() != 0) {
                // we must write iface name reference directly
                source.replace(range.getStart(), range.getEnd(),
                        descriptor.getInterfaceClassName().getSimpleName() + ".NAME");
            }
        } else {
            logger.warn("No Service annotation found. Service name hasn't been set.");
        }
    }

    // fills service name inside NAME constant
    public void updateInterfaceSource(ServiceDescriptor descriptor) {
        if (descriptor.getInterfaceSource() == null) {
            return;
        }

        // The interface gets its package statement and declared type name rewritten, then its NAME
        // constant set to the descriptor's service name.
        StringBuilder source = new StringBuilder(descriptor.getInterfaceSource());
        QualifiedName qualifiedName = descriptor.getInterfaceClassName();
        String actualPackageString = resolvePackage(qualifiedName);

        insertBeanPackage(descriptor, source, actualPackageString);
        replaceInterfaceClassName(descriptor, source, qualifiedName.getSimpleName());
        replaceNameConstant(descriptor, source);
        descriptor.setInterfaceSource(source.toString());
    }

    private void replaceNameConstant(ServiceDescriptor descriptor, StringBuilder source) {
        languageEditor.replaceAttributeValue(source,
                descriptor.getInterfaceClassName().getQualifiedName(), "NAME", descriptor.getName());
    }

    private void replaceBeanClassName(ServiceDescriptor descriptor, StringBuilder source, String simpleName) {
        // The bean's class name node comes from findTypeNode, while the interface uses
        // findTypeDeclaration; a missing node only logs a warning and leaves the text as it is.
        AstNode ast = languageEditor.parseClass(source.toString(), "");
        AstNode type = languageEditor.findTypeNode(ast);
        if (type != AstNode.NOT_FOUND) {
            Location range = type.getLocationIn(source);
            source.replace(range.getStart(), range.getEnd(), simpleName);
        } else {
            logger.warn("Cannot find class name node in {} service class", descriptor.getName());
        }
    }

    private void replaceInterfaceClassName(ServiceDescriptor descriptor, StringBuilder source, String simpleName) {
        AstNode ast = languageEditor.parseClass(source.toString(), "");
        AstNode type = languageEditor.findTypeDeclaration(ast);
        if (type != AstNode.NOT_FOUND) {
            Location range = type.getLocationIn(source);
            source.replace(range.getStart(), range.getEnd(), simpleName);
        } else {
            logger.warn("Cannot find class name node in {} service interface", descriptor.getName());
        }
    }

    private void insertBeanPackage(ServiceDescriptor descriptor, StringBuilder source, String actualPackageString) {
        AstNode classAst = languageEditor.parseClass(source.toString(), "");
        AstNode packageDeclaration =
                classAst.findFirst(NodePredicates.ofType(languageEditor.getTypes().getPackageType()));
        // Without a package declaration the statement is prepended; otherwise the span from the
        // declaration's start to the end of its name range, or of the whole declaration when no
        // range is returned, is replaced.
        if (packageDeclaration == AstNode.NOT_FOUND) {
            // insert as first line
            source.insert(0, actualPackageString);
        } else {
            Location span = packageDeclaration.getLocationIn(source);
            Location nameSpan = languageEditor.getRange(packageDeclaration, source.toString());
            source.replace(span.getStart(), nameSpan != null ? nameSpan.getEnd() : span.getEnd(),
                    actualPackageString);
        }
    }

    private void updateImport(ServiceDescriptor descriptor, StringBuilder source, QualifiedName oldClassName, boolean addAction) {
        // Edits the implements clause, not imports: true adds the given interface, false removes
        // it.
        if (addAction) {
            languageEditor.addImplements(source, "", oldClassName.getQualifiedName());
        } else {
            languageEditor.removeImplements(source, "", oldClassName.getQualifiedName());
        }
    }

    private String resolvePackage(QualifiedName qualifiedName) {
        String packageName = qualifiedName.getPackageName();
        // A class in the default package yields an empty package name, which is returned as is, so
        // insertBeanPackage prepends nothing or replaces an existing declaration with nothing.
        if (!"".equals(packageName)) {
            packageName = languageEditor.packageStatement(packageName);
        }
        return packageName;
    }

    public boolean isValidSource(String source) {
        // A null source is never valid; otherwise the current editor decides whether every member
        // is abstract.
        return source != null && languageEditor.hasOnlyAbstractMembers(source);
    }
}
