/*
 * Reports console printing in CUBA project sources and offers quick fixes that route the output to
 * an slf4j logger. checkFile converts the file to UAST and runs three independent scans:
 * `System.out`/`System.err` print calls, Kotlin console `print`/`println` calls, and parameterless
 * `printStackTrace()` calls. Each scan first collects pattern-matching calls with a visitor, then
 * keeps only those that resolve to the expected declaration. Every kept call goes through
 * registerProblem, which picks quick fixes from whether a logger field already exists, whether the
 * call sits in a static method, and what kind of class contains it.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.backend.util.CubaConstants
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.inspection.fix.AddInjectLoggerAndTransformToLogFix
import com.telsaria.studio.intellij.inspection.fix.AddStaticLoggerAndTransformToLogFix
import com.telsaria.studio.intellij.inspection.fix.TransformToLogFix
import com.telsaria.studio.intellij.spring.SpringUtils
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.patterns.PsiClassPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UCallExpressionPattern
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.util.ProcessingContext
import java.io.PrintStream
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.UQualifiedReferenceExpression
import org.jetbrains.uast.UResolvable
import org.jetbrains.uast.getContainingUAnnotationEntry
import org.jetbrains.uast.getContainingUClass
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.toUElementOfType
import org.jetbrains.uast.visitor.AbstractUastVisitor

/**
 * Inspection for print and stack-trace calls; its static description text comes from the CUBA
 * resource bundle.
 */
class UsingLoggerInspection : SLocalInspectionTool() {
    /**
     * Shared UAST call patterns that only pre-filter by name; each scan confirms the match by
     * resolving the call.
     */
    companion object {

        /**
         * Matches `print`/`println` whose receiver type is `java.io.PrintStream`; the `System`
         * field check happens later, so a call on any other PrintStream passes this pattern.
         */
        private val SYSTEM_PATTERN = UCallExpressionPattern()
                .withMethodName(StandardPatterns.string().oneOf("println", "print"))
                .withReceiver(PsiClassPattern().withQualifiedName(PrintStream::class.java.name))

        /**
         * No receiver constraint here, so any `print`/`println` call matches; only calls resolving
         * into `kotlin.io.ConsoleKt` are reported later.
         */
        private val KT_CONSOLE_PATTERN = UCallExpressionPattern()
                .withMethodName(StandardPatterns.string().oneOf("println", "print"))

        /**
         * Matches every `printStackTrace` call regardless of arguments or receiver; overloads and
         * the declaring class are filtered after resolution.
         */
        private val THROWABLE_PATTERN = UCallExpressionPattern()
                .withMethodName(StandardPatterns.string().oneOf("printStackTrace"))
    }

    /**
     * Returns an empty array for non-CUBA projects, but null when the file has no UAST
     * representation.
     */
    override fun checkFile(psiFile: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        return if (!CubaConstants.isCubaProject(psiFile.project)) {
            //we should check inspection for Cuba project only
            arrayOf()
        } else {
            val uFile = psiFile.toUElementOfType<UFile>() ?: return null

            val problems = mutableListOf<ProblemDescriptor>()
            // The three result lists are concatenated in this order, so problems are grouped by
            // kind and not by position in the file.
            problems.addAll(getSystemCallProblems(uFile, manager, isOnTheFly))
            problems.addAll(getKotlinConsoleProblems(uFile, manager, isOnTheFly))
            problems.addAll(getThrowableProblems(uFile, manager, isOnTheFly))
            problems.toTypedArray()
        }
    }

    override fun getStaticDescription(): String = CubaResourceBundle.message("cuba.inspections.usingLogger.staticDesctiption")

    /**
     * Collects `printStackTrace()` calls declared by `java.lang.Throwable`; they are always
     * reported with isOut set to true.
     */
    private fun getThrowableProblems(uFile: UFile, manager: InspectionManager, isOnTheFly: Boolean): List<ProblemDescriptor> {
        val visitedCallElements = mutableListOf<UCallExpression>()
        val visitedElements = mutableSetOf<UElement>()

        val pattern = THROWABLE_PATTERN
        val context = ProcessingContext()
        uFile.accept(object : AbstractUastVisitor() {
            // Returning false lets the visitor continue into child elements, so calls nested
            // inside other calls or lambdas are also found.
            override fun visitElement(node: UElement): Boolean {
                // The `add` call runs only after the type and pattern checks pass, so
                // visitedElements also keeps one node from being collected twice.
                if (node is UCallExpression && pattern.accepts(node, context) && visitedElements.add(node)) {
                    visitedCallElements.add(node)
                } else {
                    // For elements that are not matching calls, the containing annotation is
                    // checked once, and it is collected only if it is itself a matching call
                    // expression.
                    val uAnnotationEntryPair: Pair<UAnnotation, String?>? = getContainingUAnnotationEntry(node)
                    val uAnnotation = uAnnotationEntryPair?.first
                    if (uAnnotation != null) {
                        if (visitedElements.add(uAnnotation) && uAnnotation is UCallExpression && pattern.accepts(uAnnotation, context)) {
                            visitedCallElements.add(uAnnotation)
                        }
                    }
                }
                return false
            }
        })

        return visitedCallElements
                .asSequence()
                .mapNotNull {
                    val method = it.resolve()

                    // Only the no-argument overload is reported; for example,
                    // `e.printStackTrace(System.out)` resolves to a method with a parameter and is
                    // skipped.
                    if (method != null && !method.hasParameters()) {
                        // A resolved method with no containing class drops the call instead of
                        // failing the whole scan.
                        val containingClass = method.containingClass ?: return@mapNotNull null
                        if (containingClass.qualifiedName == "java.lang.Throwable") {
                            registerProblem(manager, it, true, isOnTheFly)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                .toList()
    }

    /**
     * Finds calls that resolve into the Kotlin standard console facade and reports them with isOut
     * set to true.
     */
    private fun getKotlinConsoleProblems(uFile: UFile, manager: InspectionManager, isOnTheFly: Boolean): List<ProblemDescriptor> {
        val visitedCallElements = mutableListOf<UCallExpression>()
        val visitedElements = mutableSetOf<UElement>()

        val pattern = KT_CONSOLE_PATTERN
        val context = ProcessingContext()
        uFile.accept(object : AbstractUastVisitor() {
            override fun visitElement(node: UElement): Boolean {
                if (node is UCallExpression && pattern.accepts(node, context) && visitedElements.add(node)) {
                    visitedCallElements.add(node)
                } else {
                    val uAnnotationEntryPair: Pair<UAnnotation, String?>? = getContainingUAnnotationEntry(node)
                    val uAnnotation = uAnnotationEntryPair?.first
                    if (uAnnotation != null) {
                        if (visitedElements.add(uAnnotation) && uAnnotation is UCallExpression && pattern.accepts(uAnnotation, context)) {
                            visitedCallElements.add(uAnnotation)
                        }
                    }
                }
                return false
            }
        })

        return visitedCallElements
                .asSequence()
                .mapNotNull {
                    val sourcePsi = it.sourcePsi
                    // The language is compared with the registered "Kotlin" language; if no such
                    // language is registered, the lookup yields null and only calls without source
                    // PSI are skipped.
                    if (sourcePsi?.language == Language.findLanguageByID("Kotlin")) {
                        //skip code in Kotlin
                        return@mapNotNull null
                    }

                    // Unresolvable calls, for example in code with missing dependencies, are
                    // silently ignored.
                    val method = it.resolve() ?: return@mapNotNull null

                    val containingClass = method.containingClass ?: return@mapNotNull null
                    if (containingClass.qualifiedName == "kotlin.io.ConsoleKt") {
                        registerProblem(manager, it, true, isOnTheFly)
                    } else {
                        null
                    }
                }
                .toList()
    }

    /**
     * Keeps PrintStream print calls whose receiver resolves to `System.out` or `System.err`.
     */
    private fun getSystemCallProblems(uFile: UFile, manager: InspectionManager, isOnTheFly: Boolean): List<ProblemDescriptor> {
        val visitedCallElements = mutableListOf<UCallExpression>()
        val visitedElements = mutableSetOf<UElement>()

        val pattern = SYSTEM_PATTERN
        val context = ProcessingContext()
        uFile.accept(object : AbstractUastVisitor() {
            override fun visitElement(node: UElement): Boolean {
                if (node is UCallExpression && pattern.accepts(node, context) && visitedElements.add(node)) {
                    visitedCallElements.add(node)
                } else {
                    val uAnnotationEntryPair: Pair<UAnnotation, String?>? = getContainingUAnnotationEntry(node)
                    val uAnnotation = uAnnotationEntryPair?.first
                    if (uAnnotation != null) {
                        if (visitedElements.add(uAnnotation) && uAnnotation is UCallExpression && pattern.accepts(uAnnotation, context)) {
                            visitedCallElements.add(uAnnotation)
                        }
                    }
                }
                return false
            }
        })

        return visitedCallElements
                .asSequence()
                .mapNotNull {
                    // Only qualified calls are considered; a bare `println(x)` has no receiver
                    // expression to resolve and is dropped.
                    val uParent = it.uastParent
                    if (uParent !is UQualifiedReferenceExpression) return@mapNotNull null

                    val receiver = uParent.receiver
                    if (receiver !is UResolvable) return@mapNotNull null

                    val element = receiver.resolve()

                    // Both the field name and its declaring class are checked, so a user class
                    // with its own `out` field of type PrintStream is not reported.
                    if (element is PsiField && (element.name == "out" || element.name == "err")) {
                        val containingClass = element.containingClass
                        if (containingClass != null && "java.lang.System" == containingClass.qualifiedName) {
                            // `System.out` passes true and `System.err` passes false, so the fix
                            // can choose a different log level for each stream.
                            registerProblem(manager, it, element.name == "out", isOnTheFly)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                .toList()
    }

    /**
     * Returns null when the call is outside any class or the class has no Java PSI, which drops
     * the problem through the callers' mapNotNull.
     */
    private fun registerProblem(manager: InspectionManager, uElement: UCallExpression,
                                isOut: Boolean, isOnTheFly: Boolean): ProblemDescriptor? {
        val fixes = mutableListOf<LocalQuickFix>()

        val containingUClass = uElement.getContainingUClass() ?: return null

        val psiElement = containingUClass.javaPsi ?: return null

        val inStaticContext = isStaticContext(uElement)

        // When a suitable logger field exists, the only fix offered reuses it by name; the elvis
        // branch runs only when findLogger returns null, because the `+=` inside run yields Unit,
        // which is non-null.
        findLogger(psiElement, inStaticContext)?.run {
            fixes += TransformToLogFix(this.name, isOut)
        } ?: run {
            // Injecting a logger needs an instance context in a concrete class that is a screen
            // controller or a Spring bean; static methods and interfaces never get this fix.
            if (!inStaticContext
                    && !psiElement.isInterface
                    && (CubaWindows.isScreenController(psiElement) || SpringUtils.isAnnotatedAsBean(psiElement))) {
                fixes += AddInjectLoggerAndTransformToLogFix(isOut)
            }

            val sourcePsi = uElement.sourcePsi
            // Adding a static logger field is offered only for Java sources, so a Kotlin call
            // without a logger may get no fix at all.
            if (sourcePsi?.language == JavaLanguage.INSTANCE) {
                fixes += AddStaticLoggerAndTransformToLogFix(isOut)
            }
        }

        // Highlights the whole qualified expression when there is one, for example all of
        // `System.out.println(x)` rather than only `println(x)`.
        val element = uElement.uastParent.let { if (it is UQualifiedReferenceExpression) it else uElement }.sourcePsi
                ?: return null

        // the logger instance is obtained but not used
        Logger.getInstance(UsingLoggerInspection::class.java)

        return manager.createProblemDescriptor(
                element,
                CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.log.incorrectUseSystemOutErr"),
                true,
                ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                isOnTheFly,
                *fixes.toTypedArray()
        )
    }

    /**
     * A call outside any method, such as in a field initializer, counts as non-static.
     */
    private fun isStaticContext(uElement: UCallExpression): Boolean {
        val containingUMethod = uElement.getParentOfType<UMethod>(UMethod::class.java) ?: return false
        val containingMethod = containingUMethod.sourcePsi ?: return false
        // The static check uses PSI modifiers; if the method's source element is not a PsiMethod,
        // the context is treated as non-static.
        return if (containingMethod is PsiMethod) {
            containingMethod.modifierList.hasModifierProperty("static")
        } else false
    }

    /**
     * Searches `allFields`, which includes inherited fields, and returns the first one whose type
     * text is exactly `org.slf4j.Logger`.
     */
    private fun findLogger(containingClass: PsiClass, inStaticContext: Boolean): PsiField? {
        return if (inStaticContext) {
            // In a static method only a static logger is usable; for example, an instance `log`
            // field is ignored there, and the add-logger fixes are offered instead.
            containingClass.allFields.firstOrNull {
                val type = it.type
                type.equalsToText("org.slf4j.Logger") && it.hasModifierProperty("static")
            }
        } else {
            containingClass.allFields.firstOrNull {
                it.type.equalsToText("org.slf4j.Logger")
            }
        }
    }
}
