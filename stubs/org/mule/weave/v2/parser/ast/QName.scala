// Stand-in for the language's qualified name.
package org.mule.weave.v2.parser.ast

case class QName(name: String, ns: Option[String] = None)
