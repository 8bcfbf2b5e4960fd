/*
 * Passes a new ScreenControllerDeleteProcessor, from the savedelete package, to the
 * KotlinSafeDeleteDelegateProcessor base constructor, adding no members.
 */
package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor
import com.telsaria.studio.intellij.savedelete.ScreenControllerDeleteProcessor

class KtScreenControllerDeleteProcessor : KotlinSafeDeleteDelegateProcessor(ScreenControllerDeleteProcessor())
