/*
 * Passes a new ServiceBeanSafeDeleteProcessor as the delegate of KotlinSafeDeleteDelegateProcessor
 * and adds nothing else.
 */
package com.telsaria.studio.intellij.safedelete.service

import com.telsaria.studio.intellij.safedelete.KotlinSafeDeleteDelegateProcessor

class KtServiceBeanSafeDeleteProcessor : KotlinSafeDeleteDelegateProcessor(ServiceBeanSafeDeleteProcessor())
