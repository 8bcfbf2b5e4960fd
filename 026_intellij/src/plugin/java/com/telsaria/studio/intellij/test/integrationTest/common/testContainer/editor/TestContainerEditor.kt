/*
 * Rewrites the appComponents initializer of a test container class, in either Java or Kotlin
 * source. The static entry point looks up the editor registered for the class's PSI language
 * through LanguageServiceManager, then calls that editor's instance method. The instance method
 * runs in two steps: its parser finds the initializer element, then its writer replaces that
 * element's value. Any failure the code expects is logged at info level and reported as a false
 * result.
 */
package com.telsaria.studio.intellij.test.integrationTest.common.testContainer.editor

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager
import com.telsaria.studio.backend.multilanguage.LanguageServiceNotFoundException
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.TestContainerParser
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.impl.JavaTestContainerParser
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.parser.impl.KtTestContainerParser
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.TestContainerWriter
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.impl.JavaTestContainerWriter
import com.telsaria.studio.intellij.test.integrationTest.common.testContainer.writer.impl.KtTestContainerWriter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass

/**
 * Base class for classes to update test container with necessary info
 */
abstract class TestContainerEditor(protected val project: Project) : CubaLanguageService {
    /**
     * The writer must accept whatever element this parser returns. The Java parser returns a
     * PsiExpression and the Kotlin parser returns a KtBinaryExpression, so each subclass pairs
     * matching implementations.
     */
    abstract val parser: TestContainerParser
    abstract val writer: TestContainerWriter

    companion object {
        private val logger = Logger.getInstance(TestContainerEditor::class.java)

        fun updateAppComponentsValue(project: Project, testContainerClass: PsiClass,
                                     appComponents: Iterable<String>): Boolean {
            // A missing service for the language throws LanguageServiceNotFoundException instead
            // of returning false. The cast on the next line assumes that whatever is registered
            // under this key is a TestContainerEditor.
            val command = LanguageServiceManager.getInstance(project).getService(testContainerClass.language,
                    TestContainerEditor::class.java) ?: throw LanguageServiceNotFoundException()
            return (command as TestContainerEditor).updateAppComponentsValue(testContainerClass, appComponents)
        }
    }

    /**
     * Update test container appComponents array with new value.
     *
     * @param testContainerClass test container class
     * @param appComponents new value for appComponents field
     * @return true if test container class was modified, false otherwise
     */
    fun updateAppComponentsValue(testContainerClass: PsiClass, appComponents: Iterable<String>): Boolean {
        // Every parser exception becomes false. Examples are IllegalStateException from the Java
        // parser when there is no public no-arg constructor, and UnsupportedOperationException or
        // NoSuchElementException from the Kotlin parser.
        val getElementToUpdate = try {
            parser.getAppComponentsFieldInitExpression(testContainerClass)
        } catch (e: Exception) {
            logger.info("Could not update appComponents field: unsupported test container format", e)
            return false
        }
        // Null means the parse succeeded but no matching assignment was found.
        if (getElementToUpdate == null) {
            logger.info("Could not update appComponents field: no init expression in constructor")
            return false
        }
        // Only UnsupportedOperationException from the writer is caught here; any other writer
        // exception reaches the caller.
        return try {
            writer.updateAppComponentsValue(getElementToUpdate, appComponents)
            true
        } catch (e: UnsupportedOperationException) {
            logger.info("Could not update appComponents field", e)
            false
        }
    }

    class Java @JvmOverloads constructor(project: Project,
                                         override val parser: TestContainerParser = JavaTestContainerParser(),
                                         override val writer: TestContainerWriter = JavaTestContainerWriter(project))
        : TestContainerEditor(project)

    class Kt @JvmOverloads constructor(project: Project,
                                       override val parser: TestContainerParser = KtTestContainerParser(),
                                       override val writer: TestContainerWriter = KtTestContainerWriter(project))
        : TestContainerEditor(project)
}
