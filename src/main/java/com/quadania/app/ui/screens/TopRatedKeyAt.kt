package com.quadania.app.ui.screens

import com.quadania.app.data.model.Dacha

class TopRatedKeyAt(
  private val key: (Dacha) -> Any,
  private val items: List<Dacha>,
) : (Int) -> Any {
  /**
   * Looks up the caller's key for items[i]; an index outside items throws.
   */
  override fun invoke(i: Int): Any = key(items[i])
}
