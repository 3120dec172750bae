// Stand-in for the language's type names.
package org.mule.weave.v2.grammar.literals

object TypeLiteral {
  val ANY_TYPE_NAME = "Any"
}
