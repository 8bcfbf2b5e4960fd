/*
 * Pairs an input with the result or error it produced.
 */
package com.telsaria.studio.backend.util.functional

open class Execution<I, R>(val input: I, val result: R)
