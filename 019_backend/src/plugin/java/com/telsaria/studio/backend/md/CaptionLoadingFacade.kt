/*
 * Turns menu caption strings into MessageInfo values and resolves those values to display text.
 * parseMessageInfo sorts a caption by its prefix into a keyed, hardcoded or unknown message, and
 * the captionInfo extension applies it to a MenuItem. loadCaption then looks keyed messages up
 * through the project's LocMessageLoader, first in the given module and then in each base project,
 * returning the first default value found.
 */
package com.telsaria.studio.backend.md

import com.telsaria.studio.backend.LocMessageLoader
import com.telsaria.studio.backend.di.ServiceProvider
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.menu.MenuItem
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class CaptionLoadingFacade(val project: Project) {

    companion object : ServiceProvider<CaptionLoadingFacade>(CaptionLoadingFacade::class) {

        @JvmStatic
        fun parseMessageInfo(message: String, defaultMessagePack: String?): MessageInfo {
            return if (message.startsWith("mainMsg://")) {
                // Drops the ten-character prefix, and the rest is the key.
                KeyMessage(message.substring(10), MainMessagePack)
            } else if (message.startsWith("msg://")) {
                val context = message.substring(6)

                val (key, messagePack) = when {
                    // Splits at the first slash only, so "a/b/c" yields pack "a" and key "b/c".
                    context.contains('/') -> context.substringAfter('/') to QualifierMessagePack(context.substringBefore('/'))
                    defaultMessagePack != null -> {
                        context to QualifierMessagePack(defaultMessagePack)
                    }
                    else -> {
                        return UnknownMessage
                    }
                }

                return KeyMessage(key, messagePack)
            } else {
                HardcodedMessage(message)
            }
        }
    }

    private val locMessageLoader = project.service<LocMessageLoader>()

    /**
     * Returns null for unknown messages, or when no searched pack has a "default" value for the
     * key.
     */
    fun loadCaption(messageInfo: MessageInfo, module: Module): String? {
        when (messageInfo) {
            UnknownMessage -> {
                return null
            }
            is HardcodedMessage -> {
                return messageInfo.message
            }
            is KeyMessage -> {
                val messagePacks = when (val messagePack = messageInfo.messagePack) {
                    MainMessagePack -> locMessageLoader.getAllMainMessagePacks(module)
                    is QualifierMessagePack -> listOf(messagePack.packageName)
                }

                // Module packs are tried before base projects, and the first pack holding a
                // "default" entry wins; other locales are ignored.
                messagePacks.forEach {
                    val localizedMessage = locMessageLoader.loadMessage(module, it, messageInfo.key)
                    if ((localizedMessage?.values?.containsKey("default")) == true) {
                        return localizedMessage.values["default"]
                    }
                }

                StudioProject.getInstance(project).allBaseProjects().forEach { baseProject ->
                    messagePacks.forEach {
                        val localizedMessage = locMessageLoader.loadMessage(baseProject, it, messageInfo.key)
                        if ((localizedMessage?.values?.containsKey("default")) == true) {
                            return localizedMessage.values["default"]
                        }
                    }
                }
                return null
            }
        }
    }
}

val MenuItem.captionInfo: MessageInfo
    get() {
        val caption = this.caption
        val defaultMessagePack = this.packageName

        if (this.isSeparator) {
            return UnknownMessage
        }

        return if (caption != null) {
            CaptionLoadingFacade.parseMessageInfo(caption, defaultMessagePack)
        } else {
            KeyMessage("menu-config.${this.itemIdentifier}", MainMessagePack)
        }
    }
