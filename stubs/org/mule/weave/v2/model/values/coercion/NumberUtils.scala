// Stand-in for the language's number parsing.
package org.mule.weave.v2.model.values.coercion

import scala.util.Try

object NumberUtils {
  def fromString(str: String): NumberLiteral = new NumberLiteral(str)

  class NumberLiteral(str: String) {
    /** None when the literal is not a number. */
    def number(): Option[BigDecimal] = Try(BigDecimal(str.trim)).toOption
  }
}
