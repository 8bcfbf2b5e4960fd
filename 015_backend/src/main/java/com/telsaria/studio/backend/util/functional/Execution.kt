/*
 * Pairs an input value with the result computed from it.
 */
package com.telsaria.studio.backend.util.functional

public open class Execution<out I, out R>(public val input: I, public val result: R)
