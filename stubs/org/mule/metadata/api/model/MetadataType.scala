// Stand-in for the host's metadata model: one class for every kind of type, holding what its builder was given.
package org.mule.metadata.api.model

import java.util.regex.Pattern
import javax.xml.namespace.QName

import org.mule.metadata.api.annotation.TypeAnnotation

class MetadataFormat(label: String, id: String, mimeTypes: Array[String]) {
  def getLabel: String = label

  def getId: String = id

  def getValidMimeTypes: Seq[String] = mimeTypes.toSeq
}

object MetadataFormat {
  val JAVA = new MetadataFormat("Java", "java", Array("application/java"))
  val JSON = new MetadataFormat("Json", "json", Array("application/json"))
  val XML = new MetadataFormat("Xml", "xml", Array("application/xml"))
  val CSV = new MetadataFormat("Csv", "csv", Array("application/csv"))
}

/** Printed in full, except a type met again inside itself, which prints as a back reference. */
trait Shown {
  def show(seen: Set[MetadataType]): String

  override def toString: String = show(Set())
}

/** Set by its builder. `kind` names the shape: Object, Array, Union, String, Function, TypeParameter... */
class MetadataType(val kind: String, val format: MetadataFormat) extends Shown {
  var annotations: Seq[TypeAnnotation] = Vector()
  var name: Option[String] = None
  var enumValues: Seq[Any] = Vector()
  var open = false
  var ordered = false
  var fields: Seq[ObjectFieldType] = Vector()
  var openWith: Option[MetadataType] = None
  // The item of an array; the members of a union or intersection.
  var of: Seq[MetadataType] = Vector()
  var parameters: Seq[FunctionParameter] = Vector()
  var returnType: Option[MetadataType] = None

  def field(name: String): ObjectFieldType = fields.find(_.key.left.exists(_.getLocalPart == name)).get

  def show(seen: Set[MetadataType]): String = {
    if (seen(this)) return s"<$kind above>"
    val in = seen + this
    val parts = fields.map(_.show(in)) ++ openWith.map("*: " + _.show(in)) ++ of.map(_.show(in)) ++
      parameters.map(_.show(in)) ++ returnType.map("-> " + _.show(in))
    kind + name.fold("")(" " + _) + s"(${format.getId})" + (if (open) " open" else "") + (if (ordered) " ordered" else "") +
      (if (enumValues.isEmpty) "" else enumValues.mkString(" enum[", ", ", "]")) +
      (if (parts.isEmpty) "" else parts.mkString(" {", ", ", "}")) + annotations.map(" @" + _).mkString
  }
}

/** `key` is the field's name, or the pattern that names match. */
case class ObjectFieldType(key: Either[QName, Pattern], value: MetadataType, required: Boolean, repeated: Boolean,
                           attributes: Seq[AttributeFieldType]) extends Shown {
  def show(seen: Set[MetadataType]): String = key.fold(_.toString, "/" + _ + "/") + attributes.map(_.show(seen)).mkString +
    (if (required) "" else "?") + (if (repeated) "*" else "") + ": " + value.show(seen)
}

case class AttributeFieldType(name: QName, value: MetadataType, required: Boolean) extends Shown {
  def show(seen: Set[MetadataType]): String = s" @$name${if (required) "" else "?"}=${value.show(seen)}"
}

case class FunctionParameter(name: String, value: MetadataType, optional: Boolean) extends Shown {
  def show(seen: Set[MetadataType]): String = s"$name${if (optional) "?" else ""}: ${value.show(seen)}"
}
