/*
 * Content-type function that returns null for any item, whatever its value.
 */
package com.calvelia.p8super.ui

object DefaultContentType : (Any?) -> Any? {
  override fun invoke(item: Any?) = null
}
