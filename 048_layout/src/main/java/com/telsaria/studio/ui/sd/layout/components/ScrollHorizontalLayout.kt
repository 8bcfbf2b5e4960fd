/*
 * Declares an empty interface with no members, so implementing it adds no methods.
 */
package com.telsaria.studio.ui.sd.layout.components

interface ScrollHorizontalLayout
