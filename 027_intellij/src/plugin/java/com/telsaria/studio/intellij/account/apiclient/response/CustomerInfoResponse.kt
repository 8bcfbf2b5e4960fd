/*
 * Holds a customer-info response and converts it to CustomerInfo by passing its email and name
 * fields through.
 */
package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.CustomerInfo

class CustomerInfoResponse(
    var billingInfo: BillingInfoResponse,
    var email: String,

    var firstName: String? = null,
    var lastName: String? = null,

    var companyName: String? = null,
    var contactName: String? = null
) : StoreApiResponseEntity()

internal fun CustomerInfoResponse.toCustomerInfo(): CustomerInfo {
    /**
     * Arguments are positional, with contactName before companyName; billingInfo is not passed on.
     */
    return CustomerInfo(email, firstName, lastName, contactName, companyName)
}
