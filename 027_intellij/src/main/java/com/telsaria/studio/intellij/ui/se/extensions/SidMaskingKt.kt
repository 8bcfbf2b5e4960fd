/*
 * Masks a hyphen-separated string: exactly two segments, as "AB-XY", become "AB-" plus four
 * bullets; anything else is returned unchanged.
 */
package com.telsaria.studio.intellij.ui.se.extensions

fun String.hideSidPass() : String {
    val sidSegments = this.split("-")
        return if( sidSegments.size == 2 ) {
            ("-"+ "\u2022\u2022\u2022\u2022").let {
                sidSegments[0]+it
            }
        } else {
            this
        }
    }
