/*
 * Holds two shared helpers for renderer generation: a naming rule for renderer variables, and a
 * step that adds a controller method subscribed to the screen InitEvent through the handler
 * generator.
 */
@file:JvmName("DataGridRendererInitializerKt")

package com.telsaria.studio.intellij.generator.ui

import com.telsaria.studio.intellij.action.handler.GenerateHandlerActionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiClass

/**
 * Example: tableId "ordersGrid" and columnId "status" give "ordersGridStatusRenderer".
 */
fun getRendererName(tableId: String, columnId: String) =
        tableId + columnId.capitalize() + "Renderer"

fun generateInitMethod(aClass: PsiClass, editor: Editor) {
    // first throws NoSuchElementException if the scan finds no InitEvent entry.
    val initHandler = EventSubscriptionsScanner
            .getInstance(aClass.project)
            .scanControllerEvents(aClass)
            .first { it.eventClassName == "com.telsaria.cuba.gui.screen.Screen.InitEvent" }

    GenerateHandlerActionHandler.getInstance(aClass)
            ?.generate(aClass.project, editor, aClass, mutableListOf<HandlerInfo>(initHandler), null, false, false)
}
