/*
 * Groups the services, beans and tests subsections under one middleware node in the tree.
 */
package com.telsaria.studio.intellij.ui.cubatree.middleware

import com.telsaria.studio.backend.msg.CubaTreeBundle
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.cubatree.CubaSection
import com.telsaria.studio.intellij.ui.cubatree.CubaViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

class MiddlewareSection(project: Project, cubaSettings: CubaViewSettings, weight: Int) : CubaSection(
        project, CubaTreeBundle.message("Middleware.name"), cubaSettings, weight, CubaIcons.Tree.BusinessLogic
) {
    /**
     * Built once per section instance and returned as the same collection, in this order, on every
     * call. Each subsection shares this section's project and settings.
     */
    private val childrenImpl: Collection<AbstractTreeNode<*>> = listOf(
            ServicesSubSection(myProject, settings),
            BeansSubSection(myProject, settings),
            TestsSubSection(myProject, settings)
    )

    override fun getChildrenImpl(): Collection<AbstractTreeNode<*>> = childrenImpl
}
