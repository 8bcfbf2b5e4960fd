package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor

/**
 * Kotlin counterpart; each instance builds its own ScreenControllerDeleteProcessor to wrap.
 */
class KtScreenControllerDeleteProcessor : KotlinSafeDeleteDelegateProcessor(ScreenControllerDeleteProcessor())
