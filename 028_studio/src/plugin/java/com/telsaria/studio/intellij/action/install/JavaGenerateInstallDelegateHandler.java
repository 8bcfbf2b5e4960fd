/*
 * Generates Java methods bound to screen install points, each carrying a
 * com.telsaria.cuba.gui.screen.Install annotation. invoke checks that the document is writable and
 * finds the enclosing non-interface class. It gathers candidate points from InstallPointsScanner
 * and lets the user pick them in InstallDelegateWizard. generate then places the caret and, inside
 * a write command, builds one live template. For each point, buildTemplate either adds the
 * annotation to an existing method with a matching signature or appends a stub whose name and
 * parameters are editable template variables, ending with a default return value.
 */
package com.telsaria.studio.intellij.action.install;

import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils;
import com.telsaria.studio.intellij.action.insight.LiveTemplatePositionUtils;
import com.telsaria.studio.intellij.action.insight.VariableNamesNode;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.lang.jvm.JvmMethod;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.codeStyle.VariableKind;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.TypeConversionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnstableApiUsage")
public class JavaGenerateInstallDelegateHandler implements GenerateInstallHandler {

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Stops here when write access to the document is not granted.
        if (!HostFileDocuments.requestWriting(editor.getDocument(), project)) {
            return;
        }

        PsiClass contextClass = OverrideImplementUtil.getContextClass(project, editor, file, false);
        // Generation is skipped when the caret has no enclosing class or the class is an
        // interface.
        if (contextClass != null && !contextClass.isInterface()) {
            // Committing first lets the scanners see PSI that matches any pending document edits.
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

            InstallPointsScanner scanner = InstallPointsScanner.getInstance(project);

            List<InstallPoint> installPoints = new ArrayList<>();
            installPoints.addAll(scanner.scanControllerInstallPoints(contextClass));
            installPoints.addAll(scanner.scanComponentsInstallPoints(contextClass));
            installPoints.addAll(scanner.scanActionInstallPoints(contextClass));
            installPoints.addAll(scanner.scanParentWindowInstallPoints());
            installPoints.addAll(scanner.scanDataContextInstallPoints());
            installPoints.addAll(scanner.scanDataContainerInstallPoints(contextClass));
            installPoints.addAll(scanner.scanLoaderInstallPoints(contextClass));

            // The wizard is offered only the points returned by removeOccupiedInstalls.
            List<InstallPoint> filteredInstallPoints = scanner.removeOccupiedInstalls(contextClass, installPoints);

            InstallDelegateWizard wizard = new InstallDelegateWizard(project, filteredInstallPoints, contextClass);
            if (wizard.showAndGet()) {
                // Passes false for moveToLastMember, so the caret goes to the optimal position.
                generate(project, editor, contextClass, wizard.getInstallPoints(), wizard.isUseProtectedModifiers(), false);
            }
        }
    }

    /**
     * A null or empty methodName makes each point use its default name; a non-empty one is
     * sanitized and used for every point in list.
     */
    public void generate(@NotNull Project project, @NotNull final Editor editor, PsiClass pc, List<InstallPoint> list,
                         @Nullable String methodName, boolean useProtectedModifiers, boolean moveToLastMember) {
        // The caret must be placed first, because the template is inserted at the caret.
        if (moveToLastMember) {
            LiveTemplatePositionUtils.moveToLastMember(editor, pc);
        } else {
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, pc);
        }

        final TemplateManager templateManager = TemplateManager.getInstance(project);
        // buildTemplate runs inside the write command because processMethodByName may add
        // annotations to existing methods.
        WriteCommandAction.runWriteCommandAction(project, "Generate Install delegate", null,
                () -> {
                    Template template = buildTemplate(project, pc, list, methodName, useProtectedModifiers);
                    // A null template means no stub text was produced, either because list was
                    // empty or because every point was matched to an existing method.
                    if (template != null) {
                        templateManager.startTemplate(editor, template);
                    }
                });
    }

    @Override
    public void generate(@NotNull Project project, @NotNull final Editor editor, PsiClass pc, List<InstallPoint> list,
                         boolean useProtectedModifiers, boolean moveToLastMember) {
        generate(project, editor, pc, list, null, useProtectedModifiers, moveToLastMember);
    }

    @Nullable
    private Template buildTemplate(Project project, PsiClass pc, List<InstallPoint> list, String methodName,
                                   boolean useProtectedModifiers) {
        Template template = TemplateManager.getInstance(project).createTemplate("", "");

        for (InstallPoint point : list) {
            String name = StringUtil.isEmpty(methodName)
                    ? getDefaultMethodName(point)
                    : StringUtil.sanitizeJavaIdentifier(methodName);

            // When an existing method matches, it only gains the annotation and no stub is written
            // for this point.
            boolean updated = processMethodByName(pc, point, name);
            if (!updated) {
                String orderedMethodName = CodeGenerationUtils.getOrderedMethodName(pc, name);

                PsiType returnType = point.getReturnType();

                template.addTextSegment(generateAnnotation(point));
                template.addTextSegment(useProtectedModifiers ? "protected " : "private ");
                template.addTextSegment(clearWildcards(returnType, project).getCanonicalText());
                template.addTextSegment(" ");
                // Only a caller-supplied name that getOrderedMethodName leaves unchanged is
                // written as fixed text. Default names always take the other branch because
                // methodName is null. They become an editable "methodName" variable preset to the
                // ordered name.
                if (Objects.equals(methodName, orderedMethodName)) {
                    template.addTextSegment(orderedMethodName);
                } else {
                    template.addVariable(new VariableNode("methodName", new TextExpression(orderedMethodName)), true);
                }

                template.addTextSegment("(");
                // Appends each parameter's type as text and its name as an editable variable.
                processArguments(project, template, point);

                template.addTextSegment(") {\n");
                appendReturnString(template, returnType, pc);
                // The end variable leaves the caret after the return statement, inside the body.
                template.addEndVariable();
                template.addTextSegment("\n}");
            }
        }

        // Empty text means every point was handled by annotating an existing method.
        if (StringUtil.isEmpty(template.getTemplateText())) {
            return null;
        }

        // Shortening long names turns the fully qualified annotation and canonical types into
        // imports plus short names.
        template.setToIndent(true);
        template.setToShortenLongNames(true);
        template.setToReformat(true);
        return template;
    }

    // Annotates an existing method with a matching signature instead of generating a new one
    private boolean processMethodByName(PsiClass pc, InstallPoint point, String name) {
        JvmMethod[] methods = pc.findMethodsByName(name);
        Project project = pc.getProject();
        for (JvmMethod method : methods) {
            if (!(method instanceof PsiMethod)) {
                continue;
            }

            PsiMethod psiMethod = (PsiMethod) method;

            PsiParameter[] parameters = psiMethod.getParameterList().getParameters();
            PsiParameter[] targetParameters = point.getMethod().getParameterList().getParameters();

            // A match needs the same parameter count and the same canonical type text at each
            // position. Target types get the same substitution and wildcard clearing as
            // processArguments, so a previously generated stub matches.
            if (parameters.length == targetParameters.length) {
                boolean isEqual = true;

                for (int i = 0; i < targetParameters.length; i++) {
                    PsiParameter targetParameter = targetParameters[i];
                    PsiParameter parameter = parameters[i];

                    String canonicalTargetType = clearWildcards(point.substitute(targetParameter.getType()), targetParameter.getProject()).getCanonicalText();
                    String canonicalType = parameter.getType().getCanonicalText();
                    if (!Objects.equals(canonicalTargetType, canonicalType)) {
                        isEqual = false;
                        break;
                    }
                }

                // A same-signature method that already has Install is left alone and the search
                // goes on. If no other method matches, false is returned and a new stub is
                // generated.
                if (isEqual && psiMethod.getModifierList().findAnnotation("com.telsaria.cuba.gui.screen.Install") == null) {
                    String declaration = generateAnnotation(point);
                    PsiAnnotation newAnnotation = PsiElementFactory.SERVICE.getInstance(project)
                            .createAnnotationFromText(declaration, psiMethod);
                    // A null anchor inserts the annotation at the start of the modifier list.
                    psiMethod.getModifierList().addAfter(newAnnotation, null);

                    return true;
                }
            }
        }

        return false;
    }

    private void appendReturnString(Template template, PsiType returnType, PsiClass pc) {
        // Void methods get no return statement.
        if (!PsiType.VOID.equals(returnType)) {
            template.addTextSegment("return ");

            // Numeric types and char return "0", boolean returns "false", and anything else
            // returns "null"; for example, int produces "return 0;" in a Java file.
            if (TypeConversionUtil.isNumericType(returnType) || PsiType.CHAR.equals(returnType)) {
                template.addTextSegment("0");
            } else if (PsiType.BOOLEAN.equals(returnType)) {
                template.addTextSegment("false");
            } else {
                template.addTextSegment("null");
            }

            // The semicolon is added only when the class's file is Java; files in another language
            // get none.
            if (pc.getContainingFile().getLanguage().equals(JavaLanguage.INSTANCE)) {
                template.addTextSegment(";");
            }
        }
    }

    private void processArguments(Project project, Template template, InstallPoint point) {
        // The declaring class of the install point's method decides how parameter names are
        // derived below.
        PsiClass containingDefaultClass = point.getMethod().getContainingClass();

        JavaCodeStyleManager codeStyleManager = JavaCodeStyleManager.getInstance(project);

        PsiParameter[] params = point.getMethod().getParameterList().getParameters();
        boolean first = true;

        for (PsiParameter parameter : params) {
            if (!first) {
                template.addTextSegment(", ");
            }
            first = false;

            PsiType parameterType = clearWildcards(point.substitute(parameter.getType()), parameter.getProject());

            template.addTextSegment(parameterType.getCanonicalText());
            template.addTextSegment(" ");

            String propertyName;

            // For java.util.function interfaces, the name comes from the parameter type's short
            // text with the generic part removed. For example, "DataGrid<User>" becomes
            // "DataGrid", then "dataGrid". The greedy pattern removes everything from the first
            // "<" to the last ">".
            if (containingDefaultClass != null && isCoreInterface(containingDefaultClass)) {
                propertyName = StringUtils.uncapitalize(
                        parameterType.getPresentableText().replaceAll("<.*>", ""));
            } else {
                propertyName = parameter.getName();
            }

            SuggestedNameInfo nameInfo = codeStyleManager.suggestVariableName(
                    VariableKind.PARAMETER, propertyName, null, null);

            String[] names = nameInfo.names;
            // One suggestion becomes a variable preset to that name. Several become a
            // VariableNamesNode that offers them all, with the first as default. With none,
            // propertyName itself is used.
            if (names.length > 0) {
                if (names.length == 1) {
                    template.addVariable(new VariableNode(names[0], new TextExpression(names[0])), true);
                } else {
                    template.addVariable(new VariableNamesNode(names), true);
                }
            } else {
                template.addVariable(new VariableNode(propertyName, new TextExpression(propertyName)), true);
            }
        }
    }

    private boolean isCoreInterface(PsiClass psiClass) {
        String qualifiedName = psiClass.getQualifiedName();
        if (StringUtils.isEmpty(qualifiedName)) {
            return false;
        }
        // Only classes whose package, as split by NamingUtil, is exactly java.util.function count.
        return "java.util.function".equals(NamingUtil.getPackageName(qualifiedName));
    }

    private PsiType clearWildcards(PsiType type, Project project) {
        // A bounded wildcard becomes its bound: "? extends Entity" gives Entity and "? super User"
        // gives User. A bare "?" has no bound and falls back to java.lang.Object.
        if (type instanceof PsiWildcardType) {
            type = ((PsiWildcardType) type).getBound();

            if (type == null) {
                type = PsiType.getJavaLangObject(
                        PsiManager.getInstance(project), GlobalSearchScope.allScope(project));
            }
        }

        return type;
    }

    private String getDefaultMethodName(InstallPoint point) {
        String localSubject = point.getSubject();

        // With a component id, runs of non-word characters become dots before camel-casing, and
        // the capitalized subject is appended. For example, "users-table" with subject
        // "styleProvider" is passed on as "users.table" followed by "StyleProvider". Without an
        // id, the subject alone is the name.
        if (point.getComponentId() != null) {
            localSubject = CodeGenerationUtils.pathToLowerCamelCase(point.getComponentId().replaceAll("[^\\w]+", "."))
                    + StringUtils.capitalize(localSubject);
        }
        return localSubject;
    }

    private String generateAnnotation(InstallPoint point) {
        // Produces, for example, @com.telsaria.cuba.gui.screen.Install(to = "usersTable", subject
        // = "styleProvider") followed by a newline. The component id is Java-escaped, the subject
        // is not, and with no attributes the result is "()".
        StringBuilder annotation = new StringBuilder("@com.telsaria.cuba.gui.screen.Install");
        annotation.append("(");
        boolean first = true;

        if (point.getComponentId() != null) {
            annotation.append("to").append(" = ");
            annotation.append("\"");
            annotation.append(StringEscapeUtils.escapeJava(point.getComponentId()));
            annotation.append("\"");
            first = false;
        }

        // The target is written unquoted, as a fully qualified reference, only when the point
        // marks it explicit.
        if (point.getTarget().isExplicit()) {
            if (!first) {
                annotation.append(", ");
            }
            annotation.append("target = ");
            annotation.append(point.getTarget().getFqn());
            first = false;
        }

        // The subject attribute is left out when the point's subject is implicit.
        if (!point.isImplicitSubject()) {
            if (!first) {
                annotation.append(", ");
            }

            annotation.append("subject").append(" = \"").append(point.getSubject()).append("\"");
        }

        annotation.append(")");
        annotation.append("\n");
        return annotation.toString();
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
