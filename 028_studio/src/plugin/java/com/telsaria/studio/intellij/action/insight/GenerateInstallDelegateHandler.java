package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.host.HostFileDocuments;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.InstallPointsScanner;
import com.telsaria.studio.intellij.ui.codegeneration.installdelegate.InstallDelegateWizard;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.generation.OverrideImplementUtil;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TextExpression;
import com.intellij.codeInsight.template.impl.VariableNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The handler for the installs code generation.
 * Provides the wizard to interact with user and generation of actual code using {@link TemplateManager}.
 */
public class GenerateInstallDelegateHandler implements CodeInsightActionHandler {

    /**
     * The method is invoked during the generate installs action. It calculates all possible install points for the
     * controller available in the current context and also filters that points removing already installed.
     * It shows the wizard with the remaining install points. In case the wizard is confirmed the generate method
     * is called to fill out the Template and start it in the editor.
     *
     * @param project the project where the action was performed upon.
     * @param editor the Editor for the controller.
     * @param file a PsiFile to fetch context class from
     */
    public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file) {
        if(!HostFileDocuments.requestWriting(editor.getDocument(), project)) {
            return;
        }
        final PsiClass contextClass = OverrideImplementUtil.getContextClass(project, editor, file, false);
        if(contextClass == null || contextClass.isInterface()) {
            return;
        }
        // Commits pending editor text so the scanners see the class as currently typed.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        InstallPointsScanner instance = InstallPointsScanner.getInstance(project);
        List<InstallPoint> installPoints = new ArrayList<>();
        installPoints.addAll(instance.scanControllerInstallPoints(contextClass));
        installPoints.addAll(instance.scanComponentsInstallPoints(contextClass));
        installPoints.addAll(instance.scanActionInstallPoints(contextClass));
        installPoints.addAll(instance.scanParentWindowInstallPoints());
        installPoints.addAll(instance.scanDataContextInstallPoints());
        installPoints.addAll(instance.scanDataContainerInstallPoints(contextClass));
        installPoints.addAll(instance.scanLoaderInstallPoints(contextClass));
        // The returned list, not installPoints, is what the wizard offers.
        final List<InstallPoint> occupiedInstalls = instance.removeOccupiedInstalls(contextClass, installPoints);


        // The modal wizard is deferred to a later event, so it opens after this handler has
        // returned.
        ApplicationManager.getApplication().invokeLater(() -> {
            InstallDelegateWizard wizard = new InstallDelegateWizard(project, occupiedInstalls, contextClass);
            if(wizard.showAndGet()) {
                generate(project, editor, contextClass, wizard.getInstallPoints(), wizard.isUseProtectedModifiers(), false);
            }
        });
    }

    /**
     * Generates methods using the Template technology.
     *
     * @param project the project where the action was performed upon.
     * @param editor the Editor for the controller.
     * @param pc PsiClass referenced to the controller Java
     * @param installPoints Collection of install points to be implemented
     * @param useProtected true if "protected" modifier should be used on generated methods
     * @param atClassOffset true if the methods should be inserted after the last member of the class,
     *                      otherwise they are inserted at the optimal position.
     */
    public void generate(@NotNull Project project,
                         @NotNull Editor editor,
                         PsiClass pc,
                         List<InstallPoint> installPoints,
                         boolean useProtected,
                         boolean atClassOffset) {

        // The template is started at the caret, so the caret has to be placed first.
        if(atClassOffset) {
            LiveTemplatePositionUtils.moveToLastMember(editor, pc);
        } else {
            LiveTemplatePositionUtils.moveToOptimalPosition(editor, pc);
        }
        TemplateManager templateManager = TemplateManager.getInstance(project);
        // Starting the template changes the document, so it runs in a write command, which also
        // makes it one undoable step.
        WriteCommandAction.runWriteCommandAction(project, "Generate Install delegate", null, () -> {
            templateManager.startTemplate(editor, buildTemplate(project, pc, installPoints, useProtected));
        });
    }



    /**
     * Composes the {@link Template} with given settings.
     * Templates contain method signatures and a default return statement for non-void methods.
     *
     * @see #getDefaultMethodName, #processArguments, #appendReturnString
     *
     * @param project The project containing the controller.
     * @param pc Controller {@link PsiClass}.
     * @param installsToGenerate The collection of installs to generate the code.
     * @param useProtected {@code boolean} flag defines if the modifiers "protected"
     *                     or "private" should be used
     * @return Composed {@link Template}
     */
    private Template buildTemplate(Project project, PsiClass pc, List<InstallPoint> installsToGenerate, boolean useProtected) {
        // Empty key and group: this template is used only here and holds every selected method, in
        // list order.
        Template template = TemplateManager.getInstance(project).createTemplate("", "");
        for (InstallPoint installPoint : installsToGenerate) {
            PsiType returnType = installPoint.getReturnType();
            template.addTextSegment(generateAnnotation(installPoint));
            template.addTextSegment(useProtected ? "protected " : "private ");
            // A return type cannot be a wildcard: "? extends Foo" becomes Foo, and "?" becomes
            // Object.
            template.addTextSegment(clearWildcards(returnType, project).getCanonicalText());
            template.addTextSegment(" ");
            // The method name is an editable template variable, prefilled with the computed
            // default.
            VariableNode methodNameNode = new VariableNode("methodName", new TextExpression(getDefaultMethodName(installPoint, pc)));
            template.addVariable(methodNameNode, true);
            template.addTextSegment("(");
            processArguments(project, template, installPoint);
            template.addTextSegment(") {\n");
            appendReturnString(template, returnType);
            // After the template is finished, the caret ends up in the body, after the default
            // return.
            template.addEndVariable();
            template.addTextSegment("\n}");
        }
        // Indent, shorten and reformat are needed because annotations and types were written fully
        // qualified on single lines.
        template.setToIndent(true);
        template.setToShortenLongNames(true);
        template.setToReformat(true);
        return template;
    }

    /**
     * Method inserts default return value.
     * Put "return" keyword followed by default fallback values depending on the
     * installs return type.
     *
     * @see Template
     *
     * @param template The {@link Template} for with install methods are generated.
     * @param returnType The return type fetched from {@link InstallPoint#getReturnType()}.
     */
    private void appendReturnString(Template template, PsiType returnType) {
        if(!PsiType.VOID.equals(returnType)) {
            template.addTextSegment("return ");
            // Numeric primitives and char get 0, boolean gets false, any other non-void type gets
            // null.
            if(TypeConversionUtil.isNumericType(returnType) || PsiType.CHAR.equals(returnType)){
                template.addTextSegment("0");
            } else if(PsiType.BOOLEAN.equals(returnType)) {
                template.addTextSegment("false");
            } else {
                template.addTextSegment("null");
            }
            template.addTextSegment(";");
        }
    }

    /**
     * Appends the parameters of the install method to the template.
     * For functional interfaces from "java.util.function" the parameter names
     * are derived from the parameter types, otherwise the declared parameter
     * names are used. The names are passed through the code style name
     * suggestion and added as template variables.
     *
     * @param project The project to use.
     * @param template The {@link Template} targeted to generate method signatures.
     * @param installPoint The {@link InstallPoint}, from which the method is
     *                     generated.
     */
    private void processArguments(Project project, Template template, InstallPoint installPoint) {
        PsiClass parentClass = installPoint.getMethod().getContainingClass();
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(project);

        PsiParameter[] parameters = installPoint.getMethod().getParameterList().getParameters();
        boolean first = true;
        for (PsiParameter parameter : parameters) {
            if(!first) {
                template.addTextSegment(", ");
            }
            first = false;
            // Type arguments of the install point are substituted into the parameter type before
            // the wildcard is removed.
            PsiType paramType = clearWildcards(installPoint.substitute(parameter.getType()), parameter.getProject());
            template.addTextSegment(paramType.getCanonicalText());
            template.addTextSegment(" ");
            String name;
            if(parentClass != null && isCoreInterface(parentClass)) {
                // The name is derived from the type: "List<Customer>" becomes "list". The greedy
                // regex drops everything from the first '<' to the last '>'.
                name = StringUtils.uncapitalize(paramType.getPresentableText().replaceAll("<.*>", ""));
            } else {
                name = parameter.getName();
            }

            VariableKind parameterKind = VariableKind.PARAMETER;
            // Suggestions follow the project's code style for parameters, such as prefixes and
            // suffixes.
            SuggestedNameInfo nameInfo = styleManager.suggestVariableName(parameterKind, name, null, null);
            String[] names = nameInfo.names;
            // One suggestion gives a plain editable variable, several give a chooser between them,
            // and none fall back to the raw name.
            if(names.length > 0) {
                if(names.length == 1) {
                    VariableNode node = new VariableNode(names[0], new TextExpression(names[0]));
                    template.addVariable(node, true);
                } else {
                    VariableNamesNode node = new VariableNamesNode(names);
                    template.addVariable(node, true);
                }

            } else {
                VariableNode node = new VariableNode(name, new TextExpression(name));
                template.addVariable(node, true);
            }
        }
    }

    /**
     * Checks if provided {#link PsiClass} represents one from core functional
     * interfaces from package "java.util.function".
     *
     * @param aClass The {#link PsiClass} under test.
     *
     * @return {@code true} if the provided class is located in package
     * "java.util.function"
     */
    private boolean isCoreInterface(PsiClass aClass) {
        String qualifiedName = aClass.getQualifiedName();
        // Classes without a qualified name are never treated as core interfaces.
        if(StringUtils.isEmpty(qualifiedName)) {
            return false;
        }
        final String packageName = NamingUtil.getPackageName(qualifiedName);
        return "java.util.function".equals(packageName);
    }

    /**
     * Unwrap argument or return type from generic wildcards if any.
     *
     * @param psiType The {@link PsiType} to unwrap.
     * @param project The project used to resolve java.lang.Object for unbounded wildcards.
     * @return Unwrapped {@link PsiType}
     */
    private PsiType clearWildcards(PsiType psiType, Project project) {
        if(psiType instanceof PsiWildcardType) {
            psiType = ((PsiWildcardType) psiType).getBound();
            // An unbounded "?" has no bound and is mapped to java.lang.Object.
            if(psiType == null) {
                psiType = PsiType.getJavaLangObject(PsiManager.getInstance(project), GlobalSearchScope.allScope(project));
            }
        }
        return psiType;
    }

    /**
     * Calculates the method name by default using the Naming algorithm from
     * {@link CodeGenerationUtils} and also using component id for the case
     * if install is bound to the specified component.
     *
     * @param installPoint The {@link InstallPoint} to calculate the method name
     *                     from.
     * @param pc The {@link PsiClass} containing the screen controller.
     *
     * @return The generated method name.
     */
    private String getDefaultMethodName(InstallPoint installPoint, PsiClass pc){
        String subject = installPoint.getSubject();
        if(installPoint.getComponentId() != null){
            // For a component-bound install, the name is the component id in lower camel case
            // followed by the capitalized subject.
            subject = CodeGenerationUtils.pathToLowerCamelCase(installPoint.getComponentId()) + StringUtils.capitalize(subject);
        }
        return CodeGenerationUtils.getOrderedMethodName(pc, subject);
    }

    /**
     * Composes the text of the {@link com.telsaria.cuba.gui.screen.Install}
     * annotation for the provided {@link InstallPoint}.
     *
     * @param installPoint {@link InstallPoint} to build the annotation for.
     * @return The annotation text followed by a line break.
     */
    private String generateAnnotation(InstallPoint installPoint) {
        StringBuilder stringBuilder = new StringBuilder("@com.telsaria.cuba.gui.screen.Install");
        stringBuilder.append("(");
        // "started" stays true until an attribute is written; after that each further attribute is
        // prefixed with ", ". Example: @...Install(to = "customersTable", subject = "formatter").
        boolean started = true;
        if(installPoint.getComponentId() != null){
            stringBuilder.append("to = ");
            stringBuilder.append("\"");
            stringBuilder.append(installPoint.getComponentId());
            stringBuilder.append("\"");
            started = false;
        }
        if(installPoint.getTarget().isExplicit()) {
            if(!started) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("target = ");
            // The target is written without quotes, as an expression and not a string.
            stringBuilder.append(installPoint.getTarget().getFqn());
            started = false;
        }
        if(!installPoint.isImplicitSubject()) {
            if(!started) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("subject = \"").append(installPoint.getSubject()).append("\"");
        }
        stringBuilder.append(")");
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }
}
