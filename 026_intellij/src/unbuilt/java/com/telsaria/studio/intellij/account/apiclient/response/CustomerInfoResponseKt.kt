/*
 * Maps a customer info response to the CustomerInfo entity by named arguments. It copies the
 * contact fields and leaves billingInfo out.
 */
@file:JvmName("CustomerInfoResponseKt")

package com.telsaria.studio.intellij.account.apiclient.response

import com.telsaria.studio.intellij.account.data.entity.CustomerInfo

fun CustomerInfoResponse.toCustomerInfo(): CustomerInfo {
    return CustomerInfo(
        email = email,
        firstName = firstName,
        lastName = lastName,
        contactName = contactName,
        companyName = companyName
    )
}
