/*
 * Passes a new ServiceInterfaceSafeDeleteProcessor as the delegate of
 * KotlinSafeDeleteDelegateProcessor and adds no members of its own.
 */
package com.telsaria.studio.intellij.safedelete.service

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor

class KtServiceInterfaceSafeDeleteProcessor : KotlinSafeDeleteDelegateProcessor(ServiceInterfaceSafeDeleteProcessor())
