/*
 * Creates a test class from the directory the user acted on. It resolves the directory's module,
 * that module's CUBA test module, a target package and the test container classes, and it can
 * offer to create a container when none is found. Parameter dialogs and generation then run on the
 * UI thread. Subclasses supply the container superclass name, the preferred package, container
 * creation, the parameter dialog and the generator itself. The action yields a one-element array
 * holding the generated element, or null when any step is cancelled or fails.
 */
package com.telsaria.studio.intellij.test.integrationTest.common

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.util.intellij.cubaModule
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.action.CubaActionUtil
import com.telsaria.studio.intellij.action.CubaElementCreationAction
import com.telsaria.studio.intellij.test.util.showCreateTestContainerMessage
import com.telsaria.studio.intellij.test.util.CubaTestUtils
import com.telsaria.studio.intellij.test.util.extension.findClass
import com.telsaria.studio.intellij.test.util.forked.IntellijTestUtils
import com.telsaria.studio.intellij.test.util.ui.TestUiUtils
import com.telsaria.studio.intellij.ui.cubatree.middleware.TestsSubSection
import com.intellij.CommonBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Ref
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiPackage
import com.intellij.testIntegration.TestFramework

abstract class CreateTestAction<P : TestGenerator.Params>(text: String)
    : CubaElementCreationAction(text, CubaIcons.Tree.CubaTestFile) {

    companion object {
        val log: Logger = Logger.getInstance(CreateTestAction::class.java);
    }

    /**
     * True when a TestsSubSection node is itself selected or is a parent of the selected node.
     */
    protected fun isInTestsSection(e: AnActionEvent) =
            CubaActionUtil.isOneOfNodesSelected(e, TestsSubSection::class.java)
                    || CubaActionUtil.hasSpecifiedParent(e, TestsSubSection::class.java);

    /**
     * Every early null return stops creation with no element. A non-CUBA module is only logged,
     * while a missing test module is shown to the user as a dialog.
     */
    override fun createElements(project: Project, event: AnActionEvent, directory: PsiDirectory): Array<PsiElement>? {

        val targetModule: Module = ModuleUtilCore.findModuleForPsiElement(directory) ?: return null;
        val cubaModule = targetModule.cubaModule
        if (cubaModule == null) {
            log.info("Test creation is cancelled: not a CUBA module");
            return null;
        }

        // A null test module is reported as missing test roots before the action gives up.
        val testModule: Module = cubaModule.getTest(project) ?: run {
            Messages.showErrorDialog(
                    project,
                    "Test roots are required for tests creation. They can be defined in your build.gradle.",
                    "Test Roots are not Defined");
            return null;
        };
        // Uses the subclass's preferred package if it exists, otherwise the project root package,
        // and aborts if neither resolves.
        val selectedPackage = computeTargetPackage(directory, project) ?: return null;
        // May show a dialog offering to create a container, so a null here can mean the user
        // declined.
        val testContainerInheritors: Array<PsiClass> = findTestContainers(project, testModule) ?: return null;
        log.debug("Test container found");

        val supportedTestFrameworks = CubaTestUtils.getSupportedTestFrameworks(testModule).toTypedArray()

        log.debug("Test frameworks obtained");

        // A Ref carries the element out of the lambda, because invokeAndWait returns nothing. It
        // stays empty on cancel, on a name clash or on a generation error.
        val result: Ref<PsiElement> = Ref();

        // Blocks the calling thread until the dialogs and generation have finished on the event
        // dispatch thread, so result is filled before it is read.
        ApplicationManager.getApplication().invokeAndWait({
            // A null from the subclass's dialog ends the block without a result.
            val params: P = askGenerationParams(project, selectedPackage, testModule, supportedTestFrameworks, testContainerInheritors) ?: return@invokeAndWait;

            // The directory comes from the module and package chosen in the dialog, so it can
            // differ from the directory the action started in.
            val targetDir = IntellijTestUtils.computeTestDirectory(project, params.targetModule, params.targetPackage) ?: return@invokeAndWait;

            // An existing class with the same name in the target directory stops creation, so no
            // second class of that name is generated.
            if (targetDir.findClass(params.className) != null) {
                Messages.showErrorDialog("Class '${params.className}' already exists in package '${params.targetPackage}'", "Error");
                return@invokeAndWait;
            }
            // Exceptions from the generator are logged and shown in a dialog, and result stays
            // unset, so the method returns null.
            try {
                result.set(generateTest(project, params) ?: return@invokeAndWait);
            } catch (e: Exception) {
                log.warn("Test class creation error", e);
                Messages.showErrorDialog("<html>Cannot create class '${params.className}'<br/> in package: '${params.targetPackage}'", "Failed to Create Class");
            }
        }, ModalityState.defaultModalityState())

        return result.get()?.let { arrayOf<PsiElement>(it) };
    }

    /**
     * Searches the module for inheritors of testContainerSuperclassFqName, sorted by the UI
     * comparator. When none exist, it asks once whether to create one and searches again with the
     * flag false, so it recurses at most once and returns null if the list is still empty.
     */
    private fun findTestContainers(project: Project, targetModule: Module, resolveAbsentContainer: Boolean = true): Array<PsiClass>? {
        val supportedTestContainers = CubaTestUtils.findClassInheritors(project, testContainerSuperclassFqName, targetModule)
                .sortedWith(TestUiUtils.testContainersComparator)
                .toTypedArray()

        if (supportedTestContainers.isNotEmpty()) {
            return supportedTestContainers;
        }

        return if (resolveAbsentContainer && resolveTestContainerAbsence(project, targetModule)) {
            log.debug("Trying to find test container again...");
            findTestContainers(project, targetModule, false)
        } else
            null
    }

    private fun computeTargetPackage(directory: PsiDirectory, project: Project): PsiPackage? {
        val jpf = JavaPsiFacade.getInstance(project);
        return jpf.findPackage(getPreferredTargetPackageName(directory))
                ?: jpf.findPackage(StudioProject.getInstance(project).rootPackage)
    }

    /**
     * True only when the user agrees and the subclass returns a non-null container element.
     */
    private fun resolveTestContainerAbsence(project: Project, targetModule: Module): Boolean {
        if (!showCreateTestContainerMessage(project))
            return false;

        return createTestContainer(targetModule) != null
    }

    /**
     * A non-null result counts as success and triggers a second container search.
     */
    protected abstract fun createTestContainer(targetModule: Module): PsiElement?;

    /**
     * The returned name is looked up as a package. When no such package exists, the project root
     * package is used instead.
     */
    protected abstract fun getPreferredTargetPackageName(dir: PsiDirectory): String;

    private fun askForCreateTestRoots(project: Project) = Messages.showYesNoDialog(
            project,
            "Do you want to create test roots folder?",
            "No Test Roots Found",
            CommonBundle.getYesButtonText(),
            CommonBundle.getCancelButtonText(),
            Messages.getQuestionIcon()
    ) == Messages.YES;


    /**
     * Classes inheriting from this fully qualified name are offered as test containers.
     */
    protected abstract val testContainerSuperclassFqName: String

    // should return generated test
    protected abstract fun generateTest(project: Project, params: P): PsiElement?;


    /**
     * Runs inside invokeAndWait on the UI thread and receives the containers already sorted.
     * Returning null cancels creation.
     */
    protected abstract fun askGenerationParams(project: Project, targetPackage: PsiPackage, targetModule: Module, testFrameworks: Array<TestFramework>, testContainers: Array<PsiClass>): P?;
}
