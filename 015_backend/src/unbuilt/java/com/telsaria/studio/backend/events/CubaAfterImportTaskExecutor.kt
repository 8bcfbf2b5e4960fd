/*
 * Queues callbacks and runs them in order when a project-data-imported event arrives on the
 * message bus, waiting while the IDE is in dumb mode.
 */
package com.telsaria.studio.backend.events

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import java.util.Queue
import java.util.concurrent.ArrayBlockingQueue
import kotlin.jvm.JvmStatic

class CubaAfterImportTaskExecutor(private var project: Project) : ProjectDataImportedListener {

    /**
     * Holds at most 20 tasks; add throws IllegalStateException when the queue is full.
     */
    private val tasks: Queue<() -> Unit> = ArrayBlockingQueue(20)

    init {
        // Subscribing during construction means the instance listens as soon as it is created.
        val busConnection = project.messageBus.connect(project)
        busConnection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this)
    }

    fun addTask(task: Runnable) {
        tasks.add { task.run() }
    }

    fun addTask(task: () -> Unit) {
        tasks.add(task)
    }

    override fun projectImported() {
        // Drains the queue; in dumb mode it schedules itself to run again once smart mode returns
        // and leaves the remaining tasks queued.
        while (tasks.peek() != null) {
            if (!DumbService.isDumb(project)) {
                tasks.poll()()
            } else {
                DumbService.getInstance(project).runWhenSmart { projectImported() }
                return
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CubaAfterImportTaskExecutor = project.getService(CubaAfterImportTaskExecutor::class.java)
    }
}
