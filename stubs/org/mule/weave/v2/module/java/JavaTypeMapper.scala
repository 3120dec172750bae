// Stand-in for the language's Java module hook: it asks each mapper whether it handles a Java type.
package org.mule.weave.v2.module.java

import java.lang.reflect.Type

import org.mule.weave.v2.parser.ast.types.TypeReferenceNode

trait JavaTypeMapper {
  def handles(theType: Type): Boolean

  def toWeaveType(clazz: Type): TypeReferenceNode
}
