/*
 * Runs the converter and the TypedValue mapper end to end and prints what they return. A
 * self-referencing person type goes through MuleTypesConverter.toMuleType twice: once in the
 * format its dataFormat constraint declares, and once in XML with a sample and reader properties.
 * The TypeValueJavaTypeMapper is then asked about TypedValue, an anonymous subclass of it and
 * String, and for the language type it gives back.
 */
package org.mule.weave.v2.el

import org.mule.metadata.api.model.MetadataFormat
import org.mule.runtime.api.metadata.TypedValue
import org.mule.weave.v2.el.metadata.{MuleTypesConverter, WeaveTypesConverter}
import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.ts._

/**
 * Plays a caller of the converter and the Java module that asks the TypedValue mapper.
 */
object Example {

  def main(args: Array[String]): Unit = {
    def field(name: String, wtype: WeaveType, optional: Boolean = false, repeated: Boolean = false) =
      KeyValuePairType(KeyType(NameType(Some(QName(name)))), wtype, optional, repeated)

    // The lazy val lets the manager field's ReferenceType resolve to person itself, so the
    // conversion has to end on recursion.
    lazy val person: ObjectType = ObjectType(Seq(
      field("name", StringType()),
      field("nickname", StringType(), optional = true, repeated = true),
      field("role", UnionType(Seq(StringType(Some("admin")), StringType(Some("user"))))),
      field("manager", ReferenceType(() => person), optional = true)))
      .withConstraint(WeaveTypesConverter.METADATA_FORMAT_ANNOTATION, "json")
      .withConstraint("label", "Person")

    println("In its own format: " + MuleTypesConverter.toMuleType(person))
    // An explicit format overrides the declared json. The sample and the properties become
    // annotations on the root type.
    println("In XML with a sample: " + MuleTypesConverter.toMuleType(person, MetadataFormat.XML, Some("<person/>"), Map("encoding" -> "UTF-8")))

    val mapper = new TypeValueJavaTypeMapper
    val subclass = new TypedValue[String]("text") {}.getClass
    // Per the mapper test, this prints true, true, false.
    Seq(classOf[TypedValue[_]], subclass, classOf[String]).foreach(clazz => println(s"handles $clazz: ${mapper.handles(clazz)}"))
    println("toWeaveType: " + mapper.toWeaveType(classOf[TypedValue[_]]))
  }
}
