/*
 * Builds test classes from the IDE's file templates. createTestClass instantiates a Java
 * framework's test-class template in the chosen directory. Subclasses then call addTestMethod,
 * setTopComment and runCubaTemplate to fill the class in. Every template is rendered with
 * properties that makeProps starts from the template manager's default properties. Params carries
 * the module, package, directory, names, framework and container that the creation dialog chose.
 */
package com.telsaria.studio.intellij.test.integrationTest.common

import com.telsaria.studio.intellij.test.integrationTest.common.documentation.CubaTestsDocumentation
import com.telsaria.studio.intellij.test.util.extension.shortenReferences
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementFactory
import com.intellij.testIntegration.JavaTestFramework
import com.intellij.testIntegration.TestFramework
import java.util.Properties

abstract class TestGenerator<in P: TestGenerator.Params>(protected val project: Project) {

    private val fileTemplateManager: FileTemplateManager = FileTemplateManager.getInstance(project);

    protected val psiElementFactory: PsiElementFactory = PsiElementFactory.getInstance(project);

    protected val testsDocumentation: CubaTestsDocumentation = CubaTestsDocumentation.getInstance(project);

    abstract fun generate(params: P): PsiClass;

    /**
     * Fills the template's NAME property with className and creates the file, whose name is also
     * className, in params.targetDir. The result is cast to PsiClass, and any framework that is
     * not a JavaTestFramework is rejected with an exception.
     */
    protected fun createTestClass(testFramework: TestFramework, params: P): PsiClass {
        if (testFramework is JavaTestFramework) {
            val testClassFileTemplateDescriptor = testFramework.testClassFileTemplateDescriptor!!;
            return FileTemplateUtil.createFromTemplate(getFileTemplate(testClassFileTemplateDescriptor), params.fileName, makeProps {
                it.setProperty("NAME", params.className)
            }, params.targetDir) as PsiClass;
        } else {
            throw UnsupportedOperationException("Only java test frameworks are supported");
        }
    }

    protected fun setTopComment(text: String, testClass: PsiElement) {
        // The comment is added to the containing file before the class, so it sits above the class
        // declaration rather than inside the class body.
        testClass.containingFile.addBefore(psiElementFactory.createCommentFromText(text, null), testClass);
    }

    /**
     * Renders the framework's test-method template with NAME set to testMethodName and an empty
     * BODY, then appends the method to testClass.
     */
    protected fun addTestMethod(testFramework: TestFramework, params: Params, testClass: PsiElement) {
        val text = getFileTemplate(testFramework.testMethodFileTemplateDescriptor!!)
                .getText(makeProps {
                    it["NAME"] = params.testMethodName;
                    it["BODY"] = "";
                });
        val method = psiElementFactory.createMethodFromText(text, testClass.context);
        val addedMethod: PsiElement = testClass.add(method)

        // Shortens references on the element returned by add, which is the copy inserted into the
        // class, not the detached method.
        addedMethod.shortenReferences(project);
    }

    private fun makeProps(init: (props: Properties) -> Unit): Properties {
        val p: Properties = fileTemplateManager.defaultProperties;
        init(p);
        return p;
    }

    /**
     * Looks up the code template named by the descriptor's file name. The non-null assertion
     * throws when no such template exists.
     */
    private fun getFileTemplate(descriptor: FileTemplateDescriptor): FileTemplate = fileTemplateManager.getCodeTemplate(descriptor.fileName)!!

    /**
     * Renders the named J2EE template, with its properties filled by the receiver lambda, and
     * returns the resulting text.
     */
    protected fun runCubaTemplate(templateName: String, initProps: Properties.() -> Unit): String =
            getCubaTemplate(fileTemplateManager, templateName).getText(makeProps(initProps));

    /**
     * Both overloads would compile to the same JVM signature, (String, Function1), because the
     * extension receiver becomes the first parameter, so one needs a distinct JVM name.
     */
    @JvmName("runCubaTemplateOf")
    protected fun String.runCubaTemplate(initProps: Properties.() -> Unit): String = runCubaTemplate(this, initProps)

    private fun getCubaTemplate(manager: FileTemplateManager, name: String): FileTemplate = manager.getJ2eeTemplate(name)!!;

    abstract class Params {
        abstract val targetModule: Module
        abstract val targetPackage: String
        abstract val targetDir: PsiDirectory
        abstract val className: String
        // test method name may be null if target test framework does not support it
        abstract val testMethodName: String?
        abstract val testFramework: TestFramework
        abstract val testContainerImplementation: PsiClass

        /**
         * The created file is named after the class, as passed to createFromTemplate.
         */
        val fileName get() = className
    }
}
