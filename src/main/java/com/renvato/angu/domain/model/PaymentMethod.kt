package com.renvato.angu.domain.model

/** Payment method on a customer receipt. */
enum class PaymentMethod { CASH, CARD, BANK_TRANSFER, CHEQUE, OTHER }
