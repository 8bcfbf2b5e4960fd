/*
 * Passes a new EntitySaveDeleteProcessor, from the savedelete package, to the
 * KotlinSafeDeleteDelegateProcessor base constructor, adding no members.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor
import com.telsaria.studio.intellij.savedelete.EntitySaveDeleteProcessor

class KtEntitySaveDeleteProcessor : KotlinSafeDeleteDelegateProcessor(EntitySaveDeleteProcessor())
