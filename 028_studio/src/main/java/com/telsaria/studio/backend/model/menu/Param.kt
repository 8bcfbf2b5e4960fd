/*
 * A name and value pair of text, both readable and writable.
 */
package com.telsaria.studio.backend.model.menu

interface Param {
    var name: String
    var value: String
}
