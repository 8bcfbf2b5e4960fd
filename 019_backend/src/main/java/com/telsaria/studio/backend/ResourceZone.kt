/*
 * Lists the resource zones, each with a short code; unknown codes map to null.
 */
package com.telsaria.studio.backend

enum class ResourceZone(val code: String) {
    DEFAULT("default"), CHINA("cn"), RUSSIA("ru");

    companion object {
        fun fromCode(code: String): ResourceZone? {
            return values().firstOrNull { it.code == code }
        }
    }
}
