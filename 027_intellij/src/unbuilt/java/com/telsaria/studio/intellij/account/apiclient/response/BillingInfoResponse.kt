/*
 * Holds billing details from a Store response. Every field is a nullable var defaulting to null,
 * so any key absent from the JSON simply stays null.
 */
package com.telsaria.studio.intellij.account.apiclient.response

data class BillingInfoResponse(
    var addressLine1: String? = null,
    var addressLine2: String? = null,
    var addressLine3: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var contactName: String? = null,
    var companyName: String? = null,
    var zip: String? = null,
    var country: String? = null,
    var state: String? = null,
    var type: String? = null,
    var city: String? = null,
    var email: String? = null,
    var taxNumber: String? = null,
) : StoreApiResponseEntity()
