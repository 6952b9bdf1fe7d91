package com.quadania.app.ui.viewmodel

// Bot username for the deep link.
const val QUADANIA_TELEGRAM_USERNAME = "sample_rental_helper"
