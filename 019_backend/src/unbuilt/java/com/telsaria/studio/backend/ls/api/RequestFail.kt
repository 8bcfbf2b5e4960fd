/*
 * Lists the kinds of request failure, each paired with its message text.
 */
package com.telsaria.studio.backend.ls.api

enum class RequestFail(val message: String) {
    /**
     * Shares its message text with Expired.
     */
    Code403("Trial license period is expired"),
    Timeout("Server is not available.\nPlease check your internet connection and try again later"),
    IncorrectData("Server sent incorrect data"),
    Expired("Trial license period is expired"),
    Unknown("Unknown error")
}
