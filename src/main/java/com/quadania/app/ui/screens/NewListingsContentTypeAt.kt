/*
 * Turns a lazy-list index i into contentType(items[i]) for a list of Dacha.
 */
package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

class NewListingsContentTypeAt(
  private val contentType: (Dacha) -> Any?,
  private val items: List<Dacha>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? = contentType(items[i])
}
