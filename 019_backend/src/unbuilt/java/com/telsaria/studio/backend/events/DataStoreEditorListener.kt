/*
 * Carries requests to open a data store in its editor over the project message bus. subscribe ties
 * the connection to the project, so the connection is disposed with it, and OpenDataStoreListener
 * publishes here.
 */
package com.telsaria.studio.backend.events

import com.telsaria.studio.backend.model.DataStore
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface DataStoreEditorListener {
    fun editDataStore(dataStore: DataStore)

    companion object {
        var TOPIC: Topic<DataStoreEditorListener> = Topic.create("Data store editor listener", DataStoreEditorListener::class.java)

        @JvmStatic
        fun subscribe(project: Project, listener: DataStoreEditorListener) {
            val connection = project.messageBus.connect(project)
            connection.subscribe<DataStoreEditorListener>(TOPIC, listener)
        }
    }
}
