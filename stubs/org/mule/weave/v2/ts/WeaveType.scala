// Stand-in for the language's type model: the types, constraints and helpers that the converter reads.
package org.mule.weave.v2.ts

import org.mule.weave.v2.parser.ast.QName

/** A named constraint on a type, such as its label or data format. */
case class MetadataConstraint(name: String, value: Any)

object MetadataConstraint {
  val CLASS_PROPERTY_NAME = "class"
}

/** An entry of a type's metadata, handed to a WeaveTypeMetadataConvert. */
case class Metadata(name: String, value: Any)

object Metadata {
  val DOCUMENTATION_ANNOTATION = "documentation"
}

/** Constraints and metadata are kept beside a type's shape, so they take no part in its equality. */
trait WeaveType {
  private var constraints = Vector[MetadataConstraint]()
  private var entries = Vector[Metadata]()

  def metadataConstraints: Seq[MetadataConstraint] = constraints

  def metadata: Seq[Metadata] = entries

  def getMetadataConstraint(name: String): Option[MetadataConstraint] = constraints.find(_.name == name)

  def withConstraint(name: String, value: Any): this.type = { constraints :+= MetadataConstraint(name, value); this }

  def withMetadata(name: String, value: Any): this.type = { entries :+= Metadata(name, value); this }

  /** The type with its literal value dropped. */
  def baseType: WeaveType = this
}

case class ObjectType(properties: Seq[KeyValuePairType] = Seq(), close: Boolean = false, ordered: Boolean = false) extends WeaveType

case class KeyValuePairType(key: WeaveType, value: WeaveType, optional: Boolean = false, repeated: Boolean = false)

case class KeyType(name: WeaveType, attrs: Seq[NameValuePairType] = Seq()) extends WeaveType

case class NameType(value: Option[QName] = None) extends WeaveType

/** An attribute of a key. */
case class NameValuePairType(name: WeaveType, value: WeaveType, optional: Boolean = false)

/** Resolved only when asked, so a type can refer to itself. */
case class ReferenceType(resolve: () => WeaveType) extends WeaveType {
  def resolveType(): WeaveType = resolve()

  override def baseType: WeaveType = resolveType().baseType
}

// `name` is the name a type was declared under, if any.
case class ArrayType(of: WeaveType, name: Option[String] = None) extends WeaveType

case class UnionType(of: Seq[WeaveType], name: Option[String] = None) extends WeaveType

case class IntersectionType(of: Seq[WeaveType], name: Option[String] = None) extends WeaveType

case class FunctionType(params: Seq[FunctionTypeParameter], returnType: WeaveType, name: Option[String] = None) extends WeaveType

case class FunctionTypeParameter(label: String, wtype: WeaveType, optional: Boolean = false) {
  def name(): String = label
}

/** `default` stands when no type is given, `instance` once one is inferred; `declaredIn` names its declaring function. */
case class TypeParameter(name: String, default: Option[WeaveType] = None, instance: Option[WeaveType] = None,
                         top: Option[WeaveType] = None, bottom: Option[WeaveType] = None,
                         declaredIn: Option[String] = None) extends WeaveType

case class StringType(value: Option[String] = None) extends WeaveType {
  override def baseType: WeaveType = StringType()
}

case class NumberType(value: Option[String] = None) extends WeaveType {
  override def baseType: WeaveType = NumberType()
}

/** `text` is the literal as it was written. */
case class BooleanType(value: Option[Boolean] = None, text: Option[String] = None) extends WeaveType {
  override def baseType: WeaveType = BooleanType()
}

case class AnyType() extends WeaveType
case class DateTimeType() extends WeaveType
case class LocalDateType() extends WeaveType
case class TimeType() extends WeaveType
case class BinaryType() extends WeaveType
case class NullType() extends WeaveType
case class NothingType() extends WeaveType
case class RangeType() extends WeaveType
case class NamespaceType() extends WeaveType
case class LocalDateTimeType() extends WeaveType
case class LocalTimeType() extends WeaveType
case class TimeZoneType() extends WeaveType
case class PeriodType() extends WeaveType
case class TypeType() extends WeaveType
case class RegexType() extends WeaveType
case class UriType() extends WeaveType
case class DynamicReturnType() extends WeaveType

object TypeHelper {
  /** Same shape: equal fields, whatever their constraints. */
  def areEqualStructurally(a: WeaveType, b: WeaveType): Boolean = a == b

  /** Members that are all objects merge into one object with all their properties; else the intersection stays. */
  def resolveIntersection(of: Seq[WeaveType]): WeaveType = {
    val objects = of.collect({ case obj: ObjectType => obj })
    if (objects.size == of.size) {
      ObjectType(objects.flatMap(_.properties), objects.forall(_.close), objects.forall(_.ordered))
    } else {
      IntersectionType(of)
    }
  }
}
