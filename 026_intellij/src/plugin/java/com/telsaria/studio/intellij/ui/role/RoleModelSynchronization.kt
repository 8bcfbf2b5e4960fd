/*
 * Keeps a role editor's model up to date with its source file. It listens for PSI changes to the
 * file and to any extra files the provider lists, and it listens for failed commits in its own
 * group. Each trigger queues a ModelUpdate on a merging queue, which rereads the role class in a
 * non-blocking read action and passes the result to updateListener on the UI thread, unless the
 * object has been disposed.
 */
package com.telsaria.studio.intellij.ui.role

import com.telsaria.studio.backend.FailedCommitListener
import com.telsaria.studio.backend.psi.PsiTreeAnyChangeEvent
import com.telsaria.studio.backend.role.RolePsi
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.telsaria.studio.host.CurrentCommand
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import java.util.concurrent.Callable

class RoleModelSynchronization(val project: Project,
                               val virtualFile: VirtualFile,
                               private val groupId: String,
                               parentDisposable: Disposable,
                               val updateListener: (RolePsi) -> Unit,
                               private val filesProvider: () -> List<VirtualFile> = { emptyList() }) : Disposable {
    // Updates are merged over a 300 ms window, so a burst of edits results in a single reload. The
    // queue is disposed together with this object.
    private val mergingUpdateQueue = MergingUpdateQueue("RoleUpdateQueue", 300, true, null, this, null, false)

    init {
        // Disposal of the parent, the editor, also disposes this object and sets the disposed
        // flag.
        Disposer.register(parentDisposable, this)
        // The bus connection is tied to the parent disposable, so both subscriptions end when the
        // editor closes.
        project.messageBus.connect(parentDisposable).let {
            it.subscribe(PsiTreeAnyChangeEvent.PSI_TREE_CHANGE_TOPIC, object : PsiTreeAnyChangeEvent {
                override fun modified(file: VirtualFile) {
                    // filesProvider is called on every event, so the list of extra files can
                    // change over time.
                    if (file == virtualFile || file in filesProvider()) {
                        // Changes made by this editor's own write command carry its group id and
                        // are skipped, so a commit never reloads its own edit.
                        if (groupId != CurrentCommand.groupId()) {
                            mergingUpdateQueue.queue(ModelUpdate())
                        }
                    }
                }
            })

            it.subscribe(FailedCommitListener.TOPIC, object : FailedCommitListener {
                override fun onFailedCommit(commitGroup: String?, files: Collection<VirtualFile>) {
                    // A failed commit in this group reloads the model from the unchanged PSI,
                    // which discards the rejected edit in the panel.
                    if (commitGroup == groupId && files.contains(virtualFile)) {
                        mergingUpdateQueue.queue(ModelUpdate())
                    }
                }
            })
        }
    }

    // kotlin-compiler 1.4.32's Disposer has no isDisposed: the instance records its own disposal.
    private var disposed = false

    override fun dispose() {
        disposed = true
    }

    // Every ModelUpdate has the same identity, so the queue collapses those pending in one window
    // into a single run.
    inner class ModelUpdate : Update("ModelUpdate") {
        override fun run() {
            // The read runs on a background executor, and the non-blocking read action restarts it
            // if a write action interrupts it.
            ReadAction.nonBlocking(Callable {
                virtualFile.findRoleClass(project)?.let {
                    val rolePsi = RolePsi.getInstance(it)
                    // Loads the entity permissions while still inside the read action
                    rolePsi?.entityPermissions
                    rolePsi
                }
            }).finishOnUiThread(ModalityState.NON_MODAL) { rolePsi: RolePsi? ->
                if (disposed) return@finishOnUiThread
                // A null result, such as a file that no longer holds exactly one role class,
                // leaves the panel as it was.
                if (rolePsi != null) {
                    updateListener(rolePsi)
                }
            }.submit(AppExecutorUtil.getAppExecutorService())
        }
    }
}
