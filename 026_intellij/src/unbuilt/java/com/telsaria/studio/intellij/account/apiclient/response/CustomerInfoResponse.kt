/*
 * Holds customer contact data and a billing info object from the store API. Only billingInfo and
 * email are required.
 */
package com.telsaria.studio.intellij.account.apiclient.response

class CustomerInfoResponse(
    var billingInfo: BillingInfoResponse,
    var email: String,
    var firstName: String? = null,
    var lastName: String? = null,
    var companyName: String? = null,
    var contactName: String? = null
) : StoreApiResponseEntity()
