/*
 * Passes a new ScreenDescriptorDeleteProcessor, from the savedelete package, to the
 * KotlinSafeDeleteDelegateProcessor base constructor, adding no members.
 */
package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor
import com.telsaria.studio.intellij.savedelete.ScreenDescriptorDeleteProcessor

class KtScreenDescriptorDeleteProcessor : KotlinSafeDeleteDelegateProcessor(ScreenDescriptorDeleteProcessor())
