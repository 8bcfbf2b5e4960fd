/*
 * Generates Java handlers for install points, either by annotating a matching existing method or
 * by building a live template for a new method. Both paths take the method name from
 * getDefaultMethodName or from the sanitized user name, and both resolve parameter types through
 * the install point's substitution and clearWildcards. The template path emits, in order, the
 * annotation text from generateAnnotation, the visibility, the return type and the name. It then
 * adds the parameter variables, a default return statement, the caret end position and the closing
 * brace.
 */
package com.telsaria.studio.intellij.action.handler.installpoint

import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.action.insight.VariableNamesNode
import com.telsaria.studio.intellij.generator.ui.HandlerInfo
import com.telsaria.studio.intellij.generator.ui.InstallPoint
import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.impl.TextExpression
import com.intellij.codeInsight.template.impl.VariableNode
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElementFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.PsiTypes
import com.intellij.psi.PsiWildcardType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.psi.codeStyle.VariableKind
import com.intellij.psi.search.GlobalSearchScope
import org.apache.commons.lang3.StringUtils
import org.apache.commons.text.StringEscapeUtils

class JavaInstallPointGenerator : InstallPointGenerator {

    /**
     * A method is adapted only when it has the resolved name, the same number of parameters as the
     * install point's method, and parameter types whose canonical text matches after substitution.
     * It must also lack an Install annotation. The first such method is annotated and the result
     * is true; when none is found the result is false.
     */
    override fun adaptExistingMethod(installPoint: HandlerInfo, targetClass: PsiClass, methodName: String?): Boolean {
        require(installPoint is InstallPoint)
        val name = if (methodName.isNullOrEmpty()) getDefaultMethodName(installPoint) else StringUtil.sanitizeJavaIdentifier(methodName)

        val methods = targetClass.findMethodsByName(name)
        val project = targetClass.project

        for (method in methods) {
            if (method is PsiMethod) {
                val actualParameters = method.parameterList.parameters
                val expectedParameters = installPoint.method.parameterList.parameters

                if (actualParameters.size != expectedParameters.size) {
                    continue
                }
                var parametersMatch = true
                for (i in expectedParameters.indices) {
                    val parameter = expectedParameters[i]
                    val specializedParameterType = installPoint.substitute(parameter.type)
                    // The !! assumes substitution never yields null for these parameters.
                    val parameterType = clearWildcards(specializedParameterType!!, parameter.project)
                    // Types are compared as canonical text strings, such as
                    // "java.util.List<java.lang.String>", so the match is exact.
                    if (parameterType.canonicalText != actualParameters[i].type.canonicalText) {
                        parametersMatch = false
                        break
                    }
                }

                if (!parametersMatch) {
                    continue
                }

                // Skipping methods that already carry Install keeps them from receiving a second
                // copy of the annotation.
                if (method.getAnnotation("com.telsaria.cuba.gui.screen.Install") != null) {
                    continue
                }

                // The PSI change must run inside a write command; the name given here is what
                // appears in undo history.
                WriteCommandAction.writeCommandAction(project)
                        .withName("Generate Handler")
                        .run<RuntimeException> {
                            val annotationText = generateAnnotation(installPoint)
                            val annotation = PsiElementFactory.getInstance(project)
                                    .createAnnotationFromText(annotationText, method)
                            val modifierList = method.modifierList
                            // A null anchor places the annotation at the start of the modifier
                            // list, ahead of any existing modifiers.
                            modifierList.addAfter(annotation, null)
                        }

                return true
            }
        }

        return false
    }

    override fun contributeToTemplate(installPoint: HandlerInfo, template: Template, methodName: String?, targetClass: PsiClass, protectedModifiers: Boolean) {
        require(installPoint is InstallPoint)

        val project = targetClass.project
        val name = if (methodName.isNullOrEmpty()) getDefaultMethodName(installPoint) else StringUtil.sanitizeJavaIdentifier(methodName)
        // The unique name can differ from the requested name, and the comparison below depends on
        // that difference.
        val uniqueMethodName = CodeGenerationUtils.getOrderedMethodName(targetClass, name)

        val returnType: PsiType = installPoint.returnType

        template.addTextSegment(generateAnnotation(installPoint))
        template.addTextSegment(if (protectedModifiers) "protected " else "private ")
        template.addTextSegment(clearWildcards(returnType, project).canonicalText)
        template.addTextSegment(" ")
        // A null or empty methodName never equals the unique name, so default names always become
        // an editable template variable prefilled with the unique name.
        if (methodName == uniqueMethodName)
        // try not to create redundant template variable if method name was set by user.
        {
            template.addTextSegment(uniqueMethodName)
        } else {
            template.addVariable(VariableNode("methodName", TextExpression(uniqueMethodName)), true)
        }
        template.addTextSegment("(")
        processArguments(project, template, installPoint)
        template.addTextSegment(") {\n")
        // The return statement comes before the end variable, so the caret finishes after it, just
        // inside the closing brace.
        appendReturnString(template, returnType, targetClass)
        template.addEndVariable()
        template.addTextSegment("\n}")
    }

    private fun appendReturnString(template: Template, returnType: PsiType, targetClass: PsiClass) {
        // A void method gets no return statement.
        if (PsiTypes.voidType() == returnType) {
            return
        }

        template.addTextSegment("return ")
        // Boxed return types are unboxed first, so java.lang.Long maps to long and emits "0L".
        // Types without a primitive counterpart emit "null".
        val unboxed = PsiPrimitiveType.getUnboxedType(returnType)
        val type = if (unboxed != null) unboxed else returnType
        if (type == PsiTypes.charType() || type == PsiTypes.intType() || type == PsiTypes.byteType() || type == PsiTypes.shortType()) {
            template.addTextSegment("0")
        } else if (type == PsiTypes.booleanType()) {
            template.addTextSegment("false")
        } else if (type == PsiTypes.longType()) {
            template.addTextSegment("0L")
        } else if (type == PsiTypes.doubleType()) {
            template.addTextSegment("0.0")
        } else if (type == PsiTypes.floatType()) {
            template.addTextSegment("0f")
        } else {
            template.addTextSegment("null")
        }

        val file = targetClass.containingFile
        // The semicolon is added only when the target class's file is Java.
        if (file.language == JavaLanguage.INSTANCE) {
            template.addTextSegment(";")
        }
    }

    private fun processArguments(project: Project, template: Template, installPoint: InstallPoint) {
        val controllerClass = installPoint.method.containingClass
        val styleManager = JavaCodeStyleManager.getInstance(project)
        var first = true
        for (parameter in installPoint.method.parameterList.parameters) {
            if (!first) {
                template.addTextSegment(", ")
            }
            first = false
            val specializedParamType = installPoint.substitute(parameter.type)!!
            val paramType = clearWildcards(specializedParamType, parameter.project)
            template.addTextSegment(paramType.canonicalText)
            template.addTextSegment(" ")
            // When the install point's method belongs to a java.util.function interface, the name
            // is built from the parameter type instead. Generic arguments are stripped and the
            // first letter lowercased, so "List<String>" becomes "list".
            val paramName = if (controllerClass != null && isCoreInterface(controllerClass)) {
                StringUtils.uncapitalize(paramType.presentableText.replace(("<.*>").toRegex(), ""))
            } else {
                parameter.name
            }
            // One suggested name gives a plain variable, several give a VariableNamesNode, and
            // none falls back to paramName.
            val variableNamesInfo = styleManager.suggestVariableName(VariableKind.PARAMETER, paramName, null, null)
            val names = variableNamesInfo.names
            if (names.isNotEmpty()) {
                if (names.size == 1) {
                    template.addVariable(VariableNode(names[0], TextExpression(names[0])), true)
                } else {
                    template.addVariable(VariableNamesNode(names), true)
                }
            } else {
                template.addVariable(VariableNode(paramName, TextExpression(paramName)), true)
            }
        }
    }

    /**
     * Parts are added only when they apply, and the first flag places commas between them. For
     * example, component id "usersTable" with a non-explicit target and an implicit subject yields
     * the Install annotation with (to = "usersTable").
     */
    private fun generateAnnotation(installPoint: InstallPoint): String {
        val annotationText = StringBuilder()

        annotationText.append("@com.telsaria.cuba.gui.screen.Install")
        annotationText.append("(")

        var first = true

        val componentId = installPoint.componentId
        if (componentId != null) {
            annotationText.append("to").append(" = ")
            annotationText.append("\"")
            // Escaping keeps quotes or backslashes in the id from breaking the string literal.
            annotationText.append(StringEscapeUtils.escapeJava(componentId))
            annotationText.append("\"")

            first = false
        }

        if (installPoint.target.isExplicit) {
            if (!first) {
                annotationText.append(", ")
            }
            annotationText.append("target = ")
            annotationText.append(installPoint.target.fqn)

            first = false
        }

        if (!installPoint.isImplicitSubject) {
            if (!first) {
                annotationText.append(", ")
            }
            annotationText.append("subject").append(" = \"")
                    .append(installPoint.subject).append("\"")
        }

        annotationText.append(")")

        // The trailing newline puts the annotation on its own line above the method in the
        // template.
        annotationText.append("\n")
        return annotationText.toString()
    }

    private fun getDefaultMethodName(installPoint: InstallPoint): String {
        var methodName = installPoint.subject

        val componentId = installPoint.componentId
        if (componentId != null) {
            // Runs of non-word characters become dots before the path is converted to lower camel
            // case. The capitalized subject is then appended, so subject "formatter" contributes
            // "Formatter".
            methodName = CodeGenerationUtils.pathToLowerCamelCase(componentId.replace("[^\\w]+".toRegex(), ".")) + StringUtils.capitalize(methodName)
        }
        return methodName
    }

    private fun clearWildcards(type: PsiType, project: Project): PsiType {
        if (type is PsiWildcardType) {
            // The bound is returned for both extends and super wildcards. An unbounded "?" becomes
            // java.lang.Object.
            return type.bound ?: PsiType.getJavaLangObject(PsiManager.getInstance(project), GlobalSearchScope.allScope(project))
        }

        return type
    }
}
