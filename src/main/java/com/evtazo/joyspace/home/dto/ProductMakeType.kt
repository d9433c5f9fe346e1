/*
 * Holds one kind, NORMAL, whose value 0 matches its ordinal.
 */
package com.evtazo.joyspace.home.dto

/**
 * How an order's product is made (PrintOrderDTO.productMakeType).
 */
enum class ProductMakeType(val value: Int) {
    NORMAL(0)
}
