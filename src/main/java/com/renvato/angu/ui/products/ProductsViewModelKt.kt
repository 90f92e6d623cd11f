@file:JvmName("ProductsViewModelKt")

package com.renvato.angu.ui.products

/**
 * startEdit takes the first entry as the fallback category, so order matters.
 */
val PRODUCT_CATEGORIES = listOf("Curtains", "Blinds", "Fabric", "Wallpaper", "Furniture", "Other")

/**
 * The first entry is the fallback unit in startEdit.
 */
val PRODUCT_UNITS = listOf("Metre", "sqm", "pcs", "yard", "roll")
