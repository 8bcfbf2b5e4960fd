/*
 * Derives the default handler name as "on" plus the camel-cased component id and the event's short
 * class name without generic arguments and without a trailing Event or ActionPerformed.
 */
@file:JvmName("SubscriptionsGeneratorKt")

package com.telsaria.studio.intellij.action.handler.subscription

import com.telsaria.studio.intellij.action.insight.CodeGenerationUtils
import com.telsaria.studio.intellij.generator.ui.Subscription
import org.apache.commons.lang3.StringUtils

fun getDefaultMethodName(subscription: Subscription): String {
    // The greedy match removes everything from the first < to the last >, so
    // AfterCloseEvent<Screen> becomes AfterCloseEvent.
    val shortEventClassName = subscription.eventShortClassName.replace(Regex("<.*>"), "")
    // A null componentId becomes empty, and runs of non-word characters in it become dots before
    // pathToUpperCamelCase. Event is stripped before ActionPerformed, so ActionPerformedEvent
    // leaves nothing, while ClickEvent leaves Click.
    return "on" + CodeGenerationUtils.pathToUpperCamelCase(StringUtils.defaultString(subscription.componentId)
            .replace(Regex("[^\\w]+"), "."))+
            shortEventClassName
            .replace(Regex("Event\\Z"), "")
            .replace(Regex("ActionPerformed\\Z"), "")
}
