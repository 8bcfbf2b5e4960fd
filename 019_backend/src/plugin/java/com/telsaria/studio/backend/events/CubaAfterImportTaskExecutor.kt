/*
 * Defers callbacks until project data import has finished and the IDE is back in smart mode. The
 * constructor subscribes this instance to the import topic for the project's lifetime. addTask
 * enqueues callbacks, and projectImported drains the queue in insertion order inside
 * CubaDumbService.runWhenSmart. getInstance fetches the per-project service.
 */
package com.telsaria.studio.backend.events

import com.telsaria.studio.intellij.CubaDumbService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue

class CubaAfterImportTaskExecutor(private var project: Project): ProjectDataImportedListener {
    /**
     * Holds at most 20 pending tasks; add throws IllegalStateException when the queue is full.
     */
    private val tasks: Queue<() -> Unit> = ArrayBlockingQueue(20)

    init {
        project.messageBus.connect(project).subscribe<ProjectDataImportedListener>(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this)
    }

    fun addTask(task: Runnable) {
        tasks.add({ task.run() })
    }

    fun addTask(task: () -> Unit) {
        tasks.add(task)
    }

    override fun projectImported() {
        // 1.4.32's DumbService has no runWhenSmart: CubaDumbService's stands in for it.
        CubaDumbService.runWhenSmart(project) {
            while (tasks.peek() != null) {
                tasks.poll().invoke()
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CubaAfterImportTaskExecutor {
            return project.service()
        }
    }
}
