/*
 * Pairs a dacha id and day in milliseconds with a total amount.
 */
package com.quadania.app.ui.viewmodel

data class PayPoint(val dachaId: Int, val dayMs: Long, val total: Long)
