// Stand-in for the language's syntax node of a name.
package org.mule.weave.v2.parser.ast.variables

case class NameIdentifier(name: String)
