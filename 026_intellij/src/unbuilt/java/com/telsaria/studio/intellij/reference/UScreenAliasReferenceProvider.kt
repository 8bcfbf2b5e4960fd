/*
 * Links strings that name a screen to that screen. pattern matches three places: the first
 * argument of openWindow, openEditor or openLookup on the legacy frame types or their inheritors;
 * the first argument of create on Screens or its inheritors; and the screenId value of the screen
 * access annotation. For each match, the provider makes one non-strict ScreenAliasReference.
 */
package com.telsaria.studio.intellij.reference

import com.telsaria.studio.intellij.reference.provider.screen.ScreenAliasReference
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns.psiClass
import com.intellij.patterns.StandardPatterns.or
import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.callExpression
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString

/**
 * Implements links from string argument to
 *  legacy [openWindow], [openEditor], [openLookup] methods in subclasses
 *  and new [Screens.create] method argument
 */
class UScreenAliasReferenceProvider : SUastReferenceProvider() {

    public override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {

        // A value that does not evaluate to a constant string aborts through noReference, which
        // the base class turns into no references; a blank value such as "  " gets an empty array
        // directly.
        val screenKey = uExpression.evaluateString() ?: noReference()
        if (screenKey.isNotBlank()) {
            return arrayOf(ScreenAliasReference(
                    screenAliasString = screenKey,
                    element = host,
                    strict = false)
            )
        }

        return emptyArray()
    }

    companion object {

        val pattern: ElementPattern<UExpression> = run {

            // inheritorOf with strict set to false also matches the two named classes themselves,
            // not only their subclasses.
            val legacyClassPattern = psiClass()
                    .inheritorOf(false,
                            psiClass()
                                    .withQualifiedName(string()
                                            .oneOf("com.telsaria.cuba.gui.components.AbstractFrame",
                                                    "com.telsaria.cuba.gui.components.HasWindowManager")))

            // Matches calls to any of the three legacy methods whose receiver's class fits
            // legacyClassPattern.
            val legacyMethodPattern = callExpression()
                    .withMethodName(string().oneOf("openWindow", "openEditor", "openLookup"))
                    .withReceiver(legacyClassPattern)

            val classPattern = psiClass()
                    .inheritorOf(false,
                            psiClass()
                                    .withQualifiedName(string()
                                            .oneOf("com.telsaria.cuba.gui.Screens")))

            // Matches only calls named create whose receiver is Screens or one of its inheritors.
            val methodPattern = callExpression()
                    .withMethodName("create")
                    .withReceiver(classPattern)

            // Index 0 selects the first call argument, so a screen key passed in any later
            // argument gets no reference.
            or(
                    injectionHostUExpression()
                            .callParameter(
                                    0, or(legacyMethodPattern, methodPattern)),
                    injectionHostUExpression()
                            .annotationParam(
                                    "com.telsaria.cuba.security.app.role.annotation.ScreenComponentAccess",
                                    "screenId"
                            )
            )
        }
    }
}
