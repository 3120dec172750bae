/*
 * Maps Java reflection types assignable to TypedValue onto a DataWeave type reference named by
 * TypeLiteral.ANY_TYPE_NAME; toWeaveType does not check handles itself.
 */
package org.mule.weave.v2.el

import java.lang.reflect.Type

import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.grammar.literals.TypeLiteral
import org.mule.weave.v2.module.java.JavaTypeMapper
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

class TypeValueJavaTypeMapper extends JavaTypeMapper {

  /**
   * Only plain Class instances can match, so a ParameterizedType such as TypedValue<String>
   * returns false.
   */
  override def handles(theType: Type): Boolean = {
    theType match {
      case clazz: Class[_] =>
        classOf[TypedValue[_]].isAssignableFrom(clazz)
      case _ =>
        false
    }
  }

  /**
   * The argument is ignored, and the reference carries no type parameters (None).
   */
  override def toWeaveType(clazz: Type): TypeReferenceNode = {
    // TypedValue contents are always exposed as Any
    TypeReferenceNode(NameIdentifier(TypeLiteral.ANY_TYPE_NAME), None)
  }
}
