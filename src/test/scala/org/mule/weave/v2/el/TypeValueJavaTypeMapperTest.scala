/*
 * Checks that TypeValueJavaTypeMapper claims TypedValue and its subclasses but not unrelated
 * classes, and that it maps TypedValue to the Any type reference with no type arguments.
 */
package org.mule.weave.v2.el

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.parser.ast.types.TypeReferenceNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier

class TypeValueJavaTypeMapperTest {

  def parameterized(value: TypedValue[String]): Unit = ()

  @Test
  def typedValueClassesMapToAny(): Unit = {
    val mapper = new TypeValueJavaTypeMapper
    assertTrue(mapper.handles(classOf[TypedValue[_]]))
    assertTrue(mapper.handles(new TypedValue("text") {}.getClass))
    assertFalse(mapper.handles(classOf[String]))
    // Scala emits a generic signature for TypedValue[String], so reflection yields a
    // ParameterizedType rather than a Class, and the mapper must refuse it.
    assertFalse(mapper.handles(getClass.getMethod("parameterized", classOf[TypedValue[_]]).getGenericParameterTypes()(0)))
    assertEquals(TypeReferenceNode(NameIdentifier("Any"), None), mapper.toWeaveType(classOf[TypedValue[_]]))
  }
}
