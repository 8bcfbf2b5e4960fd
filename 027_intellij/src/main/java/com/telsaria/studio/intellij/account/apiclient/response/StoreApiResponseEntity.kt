/*
 * Base for store API replies; error, error_description and details default to null and go to
 * ErrorDescriptionResponse.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import java.io.Serializable

abstract class StoreApiResponseEntity(
        error: String? = null,
        error_description: String? = null,
        details: String? = null
) : ErrorDescriptionResponse(error, error_description, details), Serializable
