package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.metadata.screen.WindowDescriptorService
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import org.jetbrains.uast.UField
import org.jetbrains.uast.UFile
import org.jetbrains.uast.toUElementOfType

/**
 * The base of the inspections of a screen controller's injected fields: each field of each screen
 * controller of the file is checked against the controller's descriptor and its components.
 */
abstract class InjectedComponentInspectionBase : LocalInspectionTool() {

    protected val descriptorElementSearch = WindowDescriptorElementSearch()

    override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
        val uFile = file.toUElementOfType<UFile>() ?: return null
        val problems = mutableListOf<ProblemDescriptor>()
        for (uClass in uFile.classes) {
            if (!CubaWindows.isScreenController(uClass.javaPsi)) continue
            val project = file.project
            // A controller without a descriptor has no components to compare against.
            val descriptor = WindowDescriptorService.getInstance(project).findDescriptor(uClass.javaPsi) ?: continue
            val components = GenerateInjectsScanner.getInstance(project).gatherComponents(descriptor)
            uClass.fields.mapNotNullTo(problems) { inspectField(project, descriptor, it, manager, components) }
        }
        return if (problems.isEmpty()) null else problems.toTypedArray()
    }

    /**
     * The problem of one field of the controller, or null.
     */
    protected abstract fun inspectField(project: Project, descriptor: XmlFile, uField: UField,
                                        manager: InspectionManager, components: List<InjectableObject>): ProblemDescriptor?
}
