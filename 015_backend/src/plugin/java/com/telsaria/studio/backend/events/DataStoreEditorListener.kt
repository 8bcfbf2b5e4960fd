/*
 * Defines a project message-bus topic for requests to edit a data store, and subscribes listeners
 * to it.
 */
package com.telsaria.studio.backend.events

import com.telsaria.studio.backend.model.DataStore
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlin.jvm.JvmStatic

interface DataStoreEditorListener {

    fun editDataStore(dataStore: DataStore)

    companion object {
        var TOPIC: Topic<DataStoreEditorListener> = Topic.create("Data store editor listener", DataStoreEditorListener::class.java)

        @JvmStatic
        fun subscribe(project: Project, listener: DataStoreEditorListener) {
            // The connection uses the project as its disposable, so the subscription ends when the
            // project is disposed.
            project.messageBus.connect(project).subscribe(DataStoreEditorListener.TOPIC, listener)
        }
    }
}
