/*
 * Declares a mutable name and value pair for parameter models.
 */
package com.telsaria.studio.backend.model

interface Param {
    var name: String
    var value: String
}
