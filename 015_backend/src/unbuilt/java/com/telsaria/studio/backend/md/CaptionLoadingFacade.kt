/*
 * Resolves a caption from a MessageInfo: literal text is returned as is, and keyed messages are
 * looked up first in the module's message packs and then in each base project's. parseMessageInfo
 * builds the MessageInfo from a raw caption string by its prefix.
 */
package com.telsaria.studio.backend.md

import com.telsaria.studio.backend.LocMessageLoader
import com.telsaria.studio.backend.di.ServiceProvider
import com.telsaria.studio.backend.model.StudioProject
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class CaptionLoadingFacade(val project: Project) {

    private val locMessageLoader: LocMessageLoader = project.service()

    fun loadCaption(messageInfo: MessageInfo, module: Module): String? {
        return when (messageInfo) {
            UnknownMessage -> null
            is HardcodedMessage -> messageInfo.message
            is KeyMessage -> {
                // MainMessagePack expands to every main pack of the module; a qualified pack is
                // checked on its own.
                val messagePacksToCheck = when (val messagePack = messageInfo.messagePack) {
                    MainMessagePack -> locMessageLoader.getAllMainMessagePacks(module)
                    is QualifierMessagePack -> listOf(messagePack.packageName)
                }
                for (mpack in messagePacksToCheck) {
                    val message = locMessageLoader.loadMessage(module, mpack, messageInfo.key)
                    // Only the "default" value counts; a message without it falls through to the
                    // next pack.
                    if (message != null && "default" in message.values)
                        return message.values["default"]
                }
                // Fall back to the message packs of the base projects
                val baseProjects = StudioProject.getInstance(project).allBaseProjects()
                // Base projects are searched only after the module found nothing, so module
                // captions take precedence.
                for (project in baseProjects) {
                    for (mpack in messagePacksToCheck) {
                        val message = locMessageLoader.loadMessage(project, mpack, messageInfo.key)
                        if (message != null && "default" in message.values)
                            return message.values["default"]
                    }
                }
                null
            }
        }
    }

    companion object : ServiceProvider<CaptionLoadingFacade>(CaptionLoadingFacade::class) {
        @JvmStatic
        fun parseMessageInfo(message: String, defaultMessagePack: String?): MessageInfo {
            val (key, pack) = if (message.startsWith("mainMsg://"))
                message.substring("mainMsg://".length) to MainMessagePack
            else if (message.startsWith("msg://")) {
                val value = message.substring("msg://".length)
                // The split is at the first slash, so any further slashes stay part of the key.
                if (value.contains('/')) {
                    value.substringAfter('/') to QualifierMessagePack(value.substringBefore('/'))
                } else defaultMessagePack?.let { value to QualifierMessagePack(it) } ?: return UnknownMessage
            } else return HardcodedMessage(message)
            return KeyMessage(key, pack)
        }
    }
}
