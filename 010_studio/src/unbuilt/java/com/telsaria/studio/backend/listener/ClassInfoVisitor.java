/*
 * Tree visitor base that copies class-level facts from a parsed listener into its SourceElement:
 * the package name, the class name and a bean name from a Component or ManagedBean annotation. The
 * language comes from the names table: JavaAstNames means Java, any other table means Groovy.
 */
package com.telsaria.studio.backend.listener;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ast.AstNames;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstUtils;
import com.telsaria.studio.backend.ast.AstVisitor;
import com.telsaria.studio.backend.ast.Visitor.VisitType;
import com.telsaria.studio.backend.ast.groovy.GroovyAstPrinter;
import com.telsaria.studio.backend.ast.java.AstPrinter;
import com.telsaria.studio.backend.ast.java.AstTextExtractor;
import com.telsaria.studio.backend.ast.java.JavaAstNames;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.SourceElement;

public abstract class ClassInfoVisitor extends AstVisitor {

    /**
     * Set to the class definition recorded by visitClassDef.
     */
    protected AstNode classNode;
    protected SourceElement listenerModel;
    protected AstNames astSource;
    protected Language language;

    public ClassInfoVisitor(SourceElement listener, AstNames names) {
        this.listenerModel = listener;
        this.astSource = names;
        language = (astSource instanceof JavaAstNames) ? Language.JAVA : Language.GROOVY;
    }

    @Override
    public void visitClassDef(AstNode classDef, VisitType visitType) {
        // Only the opening visit does work, so each class definition is handled once.
        if (visitType == VisitType.CLOSING_VISIT) {
            return;
        }

        // Only class definitions whose value node has type 0 are recorded. Each of them sets the
        // class name and has every child from getChildren checked as an annotation.
        if (classDef.value().getType() == 0) {
            classNode = classDef;
            String className = AstUtils.getNodeName(classDef, astSource);
            listenerModel.setClassName(className);

            for (AstNode annotation : AstUtils.getChildren(classDef, astSource)) {
                processAnnotation(annotation);
            }
        }
    }

    @Override
    public void visitPackageDef(AstNode packageDef, VisitType visitType) {
        StringBuilder sb = new StringBuilder();
        // The second child holds the package name, printed with the printer for the language, e.g.
        // com.example.app.listener.
        AstNode child = AstTextExtractor.getChild(packageDef, 1);
        AstTextExtractor.extract(child, (language == Language.JAVA) ? new AstPrinter(sb) : new GroovyAstPrinter(sb));
        listenerModel.setPackageName(sb.toString());
    }

    private void processAnnotation(AstNode annotation) {
        String annotationName = AstUtils.getNodeName(annotation, astSource);
        // Falls back to the qualified name when the simple name is null or empty.
        if (Strings.isNullOrEmpty(annotationName)) {
            annotationName = AstUtils.getQualifiedName(annotation, astSource);
        }

        switch (annotationName) {
            case "ManagedBean":
            case "Component": {
                AstNode body = AstUtils.findBodyNode(annotation, astSource);
                // An annotation without a value leaves the bean name as it was, which after a
                // parse reset is null.
                if (body != AstNode.NULL_NODE) {
                    listenerModel.setBeanName(AstTextExtractor.unquote(body.getText()));
                }
                break;
            }
        }
    }
}
