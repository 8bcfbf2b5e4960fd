/*
 * Base for store API responses: it passes optional error, error_description and details to
 * ErrorDescriptionResponse and makes subclasses Serializable.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import java.io.Serializable

abstract class StoreApiResponseEntity(
    error: String? = null,
    error_description: String? = null,
    details: String? = null
) : ErrorDescriptionResponse(error, error_description, details), Serializable
