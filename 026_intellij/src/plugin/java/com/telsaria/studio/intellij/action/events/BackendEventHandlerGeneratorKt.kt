/*
 * Holds the small top-level helpers that the Java and Kotlin generators share to build handler
 * names and the entity-changed event type; JvmName fixes the Java-visible facade class name.
 */
@file:JvmName("BackendEventHandlerGeneratorKt")

package com.telsaria.studio.intellij.action.events

import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel
import org.apache.commons.text.WordUtils

// strips generic parameters and the trailing "Event" / "ActionPerformed" from the event name
fun generateEventName(event: EventListenerModel.EventListenerType?): String {
    // The regexes run in order, so "XEventActionPerformed" loses only its ActionPerformed suffix
    // and becomes "XEvent"; a null event throws.
    return event!!.name
            .replace("<.*>".toRegex(), "")
            .replace("Event\\Z".toRegex(), "")
            .replace("ActionPerformed\\Z".toRegex(), "")
}

/**
 * A null idFqn is rendered as the text "null" inside the generic arguments.
 */
fun EntityListenerModel.generateEventType(idFqn : String?) : String
        = "com.telsaria.cuba.core.app.events.EntityChangedEvent<${this.entity.fqn}, $idFqn>"

/**
 * Only whitespace separates words, so "AFTER COMMIT" becomes "AfterCommit" but "BEFORE_COMMIT"
 * becomes "Before_commit".
 */
fun getEventNameInCamelcase(eventName: String?): String = WordUtils.capitalizeFully(eventName).replace(" ", "")
