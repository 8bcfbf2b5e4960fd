/*
 * Lists the ways a license-server request can fail, each with a message for the user; Code403 and
 * Expired carry the same text.
 */
package com.telsaria.studio.backend.ls.api

enum class RequestFail(
        val message: String
) {
    Code403("Trial license period is expired"),
    Timeout("Server is not available.\nPlease check your internet connection and try again later"),
    IncorrectData("Server sent incorrect data"),
    Expired("Trial license period is expired"),
    Unknown("Unknown error")
}
