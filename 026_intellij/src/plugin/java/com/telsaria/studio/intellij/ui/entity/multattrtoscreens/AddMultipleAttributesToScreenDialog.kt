/*
 * Shows a table with one row per attribute container and one checkbox column per entity attribute,
 * and lets the user pick which attributes to add to which container. The shared table model is
 * read and written by the table, by the select/deselect buttons and by commit, so ticks made in
 * the UI are exactly what commit reads. On OK, commit runs inside a cancellable write action with
 * progress. It regroups the ticks by attribute and appends each attribute to the screen and, for
 * persistent entities, to the view. Afterwards it may queue a dialog listing containers whose view
 * append left the attribute out, and it ends with a notification linking each changed screen.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo
import com.telsaria.studio.backend.ed.attr.ScreenAttributeAppender
import com.telsaria.studio.backend.ed.attr.ViewAttributeAppender
import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.msg.EntityResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.util.toUnorderedHtmlList
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.telsaria.studio.intellij.ui.entity.NotAddedViewAttributesDialog
import com.telsaria.studio.intellij.util.SApplicationExUtils
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.containers.MultiMap
import javax.swing.JButton
import javax.swing.ScrollPaneConstants
import net.miginfocom.layout.CC

class AddMultipleAttributesToScreenDialog(
        project: Project,
        private val entity: Entity,
        attributesInfo: MultiMap<EntityAttribute, AttributesContainerInfo>
) : CubaDialogWrapper(project) {

    /**
     * One row per container, each holding a map from attribute to its current tick.
     */
    private val model = AttributesContainersTableModel(attributesInfo)
    private val table = AttributesContainersTable(model)

    private val fileEditorManager = FileEditorManager.getInstance(project)

    /**
     * Passes true to setAllSelected on the shared model, so both the table and commit see the
     * change.
     */
    private val selectAllButton = JButton(EntityResourceBundle.message("AttributesAppendWindow.selectAll")).apply {
        addActionListener { this@AddMultipleAttributesToScreenDialog.model.setAllSelected(true) }
    }

    private val deselectAllButton = JButton(EntityResourceBundle.message("AttributesAppendWindow.deselectAll")).apply {
        addActionListener { this@AddMultipleAttributesToScreenDialog.model.setAllSelected(false) }
    }

    /**
     * Property initializers run in declaration order before this block, so table and buttons
     * already exist when init() asks for createCenterPanel.
     */
    init {
        init()
        title = EntityResourceBundle.message("MultipleAttributesToScreensDialog.title")
    }

    override fun createCenterPanel() =
            StudioMigPanel()
                    .withPreferredWidth(400)
                    .withMinimumHeight(200)
                    .apply {
                        add(JBLabel(EntityResourceBundle.message("AttributesAppendWindow.descriptionMessage")), CC().wrap())
                        add(StudioMigPanel().also {
                            it.add(selectAllButton)
                            it.add(deselectAllButton)
                        }, CC().wrap())
                        // grow().push() gives the scroll pane all space left over after the label
                        // and the button row.
                        add(JBScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), CC().grow().push())
                    }

    override fun doOKAction() {
        // A disabled OK leaves the dialog open and changes nothing.
        if (!okAction.isEnabled) {
            return
        }

        // True when at least one cell in any row is ticked.
        val hasAnySelected = model.items.any { item -> item.attributes.values.any { it } }
        // there is actually no need to show "progress" if user didn't select anything
        if (hasAnySelected) {
            SApplicationExUtils.runWriteActionWithCancellableProgressInDispatchThread(
                    "Adding Attributes in progress...",
                    project,
                    rootPane) { commit(it) }
        }

        // The dialog closes with OK even when nothing was ticked and commit never ran.
        close(OK_EXIT_CODE)
    }

    internal fun commit(progressIndicator: ProgressIndicator) {
        // Turns row-wise ticks into attribute-to-containers groups, so progress and follow-up
        // dialogs go per attribute; rows A{x:true, y:false} and B{x:true, y:true} give x to [A, B]
        // and y to [B].
        val attributes: MultiMap<EntityAttribute, AttributesContainerInfo> = MultiMap.create()
        // Keyed by screen id, keeping only the first container seen for each screen, so a screen
        // appears once in the notification.
        val changedContainers = mutableMapOf<String, AttributesContainerInfo>()

        model.items.forEach { item ->
            val container = item.container
            item.attributes.forEach { (attr, selected)  ->
                if (selected) {
                    attributes.putValue(attr, container)
                }
            }
        }

        attributes.entrySet().forEach { (attr, containers) ->
            progressIndicator.text2 = attr.name
            // Cancelling takes effect between attributes, not in the middle of one.
            progressIndicator.checkCanceled()

            val affectedContainers = mutableListOf<AttributesContainerInfo>()

            containers.forEach { container ->
                ScreenAttributeAppender(project, container, entity, attr).execute()
                // View appending is skipped for non-persistent entities, so they never trigger the
                // not-added dialog.
                if (!entity.isNonPersistent) {
                    ViewAttributeAppender(project, entity, container.viewName, listOf(attr))
                            .run().apply {
                                // A container is collected when the view appender reports
                                // attributes it did not add.
                                if (notAddedAttributes.isNotEmpty()) {
                                    affectedContainers.add(container)
                                }
                            }
                }

                // Containers whose screen has a null id are changed but not listed in the
                // notification.
                container.screen.id?.let {
                    if (!changedContainers.containsKey(it)) {
                        changedContainers[it] = container
                    }
                }
            }
            // The dialog is deferred to a later event rather than opened inside the running
            // progress (1.4.32's TransactionGuard has no submitTransactionLater).
            ApplicationManager.getApplication().invokeLater({
                // Each attribute gets its own fresh affectedContainers list, so each queued lambda
                // checks only its own attribute; passing project.disposed drops the call once the
                // project is gone.
                if (affectedContainers.isNotEmpty()) {
                    NotAddedViewAttributesDialog(project, entity, affectedContainers, attr).show()
                }
            }, project.disposed)
        }

        // The notification appears only when at least one attribute was grouped.
        if (!attributes.keySet().isEmpty()) {
            showChangedContainers(changedContainers)
        }
    }

    /**
     * Builds an HTML list with one link per changed screen id; the listener treats a clicked
     * link's description as the key into changedContainers.
     */
    private fun showChangedContainers(changedContainers: Map<String, AttributesContainerInfo>) {
        val changedContainersList = changedContainers.keys.toUnorderedHtmlList { id ->
            EntityResourceBundle.message("AttributesAppendWindow.changedContainerLink", id)
        }

        val notificationListener = NotificationListener { _, event ->
            val containerInfo = changedContainers[event.description]!!
            // Opens the file that holds the container's tag and gives that editor focus.
            val virtualFile = containerInfo.tag.containingFile.virtualFile
            fileEditorManager.openFile(virtualFile, true)
        }

        CubaNotificationsManager.showNotification(
                EntityResourceBundle.message("AttributesAppendWindow.attributesAddedToScreens.notification.title"),
                changedContainersList,
                NotificationType.INFORMATION,
                project,
                notificationListener,
                true)
    }
}
