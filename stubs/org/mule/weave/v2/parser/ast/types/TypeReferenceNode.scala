// Stand-in for the language's syntax node that names a type.
package org.mule.weave.v2.parser.ast.types

import org.mule.weave.v2.parser.ast.variables.NameIdentifier

case class TypeReferenceNode(variable: NameIdentifier, typeArguments: Option[Seq[TypeReferenceNode]])
