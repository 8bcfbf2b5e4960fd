/*
 * Hands a new EnumSafeDeleteProcessor to the KotlinSafeDeleteDelegateProcessor constructor and
 * declares nothing else.
 */
package com.telsaria.studio.intellij.safedelete.enum_

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor

class KtEnumSafeDeleteProcessor : KotlinSafeDeleteDelegateProcessor(EnumSafeDeleteProcessor())
