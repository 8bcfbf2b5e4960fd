/*
 * Maps a menu item to its caption source: none for separators, its own caption parsed against its
 * package, else key menu-config.<id> in the main packs.
 */
@file:JvmName("CaptionLoadingFacadeKt")

package com.telsaria.studio.backend.md

import com.telsaria.studio.backend.model.menu.MenuItem

fun MenuItem.getCaptionInfo(): MessageInfo {
    val caption = caption
    val pack = packageName
    return when {
        isSeparator -> UnknownMessage
        caption != null -> CaptionLoadingFacade.parseMessageInfo(caption, pack)
        else -> KeyMessage("menu-config.${itemIdentifier}", MainMessagePack)
    }
}
