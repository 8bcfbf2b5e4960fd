/*
 * Passes a new EntityFieldSafeDeleteProcessor to the KotlinSafeDeleteDelegateProcessor base
 * constructor and adds nothing else.
 */
package com.telsaria.studio.intellij.safedelete.entity

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor

class KtEntityPropertySafeDeleteProcessor : KotlinSafeDeleteDelegateProcessor(EntityFieldSafeDeleteProcessor())
