package com.quadania.app.ui.viewmodel

const val MAX_LISTING_PHOTOS = 8
/**
 * A price equal to this limit still passes, and only larger prices are flagged.
 */
const val MAX_LISTING_PRICE = 500_000_000L
