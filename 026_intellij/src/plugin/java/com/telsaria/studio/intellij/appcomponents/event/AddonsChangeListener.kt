/*
 * Turns generic project change events into addon callbacks. Subclasses implement onAddonsChanged,
 * which runs only when the event reports a change to the ownBaseProjects property. It receives
 * that property's current and previous lists.
 */
package com.telsaria.studio.intellij.appcomponents.event

import com.telsaria.studio.backend.events.ProjectChangeEvent
import com.telsaria.studio.backend.events.ProjectChangeListener
import com.telsaria.studio.backend.model.base.BaseProject

abstract class AddonsChangeListener : ProjectChangeListener {

    override fun onProjectChanged(event: ProjectChangeEvent) {
        val changes = event.changes

        if (changes.isChanged("ownBaseProjects")) {
            val curr : List<BaseProject> = changes.getCurr("ownBaseProjects")
            val prev : List<BaseProject> = changes.getPrev("ownBaseProjects")

            // The current list is passed first and the previous list second, in the order of the
            // abstract signature.
            onAddonsChanged(curr, prev)
        }
    }

    abstract fun onAddonsChanged(curr: List<BaseProject>, prev: List<BaseProject>)
}
