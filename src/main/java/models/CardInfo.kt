package models

/** A payment the card screen opens with, under the name CardNavigationFragment uses. */
typealias CardInfo = payment.PaymentData
