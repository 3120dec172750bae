// Stand-in for the host's metadata type builders: the builders and calls that the converter makes.
package org.mule.metadata.api.builder

import java.util.regex.Pattern
import javax.xml.namespace.QName

import org.mule.metadata.api.annotation.TypeAnnotation
import org.mule.metadata.api.model.{AttributeFieldType, FunctionParameter, MetadataFormat, MetadataType, ObjectFieldType}

abstract class TypeBuilder[T <: MetadataType] {
  def build(): T
}

trait WithAnnotation {
  def `with`(annotation: TypeAnnotation): WithAnnotation
}

object BaseTypeBuilder {
  def create(format: MetadataFormat): BaseTypeBuilder = new BaseTypeBuilder(format)
}

/** Chooses the kind of type; building it builds the chosen one. */
class BaseTypeBuilder(format: MetadataFormat) extends TypeBuilder[MetadataType] {
  private var chosen: TypeBuilder[MetadataType] = _

  def build(): MetadataType = chosen.build()

  private def choose[B <: TypeBuilder[MetadataType]](builder: B): B = { chosen = builder; builder }

  private def plain(kind: String): KindBuilder = choose(new KindBuilder(kind, format))

  def objectType(): ObjectTypeBuilder = choose(new ObjectTypeBuilder(format))
  def arrayType(): MembersBuilder = choose(new MembersBuilder("Array", format))
  def unionType(): MembersBuilder = choose(new MembersBuilder("Union", format))
  def intersectionType(): MembersBuilder = choose(new MembersBuilder("Intersection", format))
  def stringType(): EnumBuilder = choose(new EnumBuilder("String", format))
  def numberType(): EnumBuilder = choose(new EnumBuilder("Number", format))
  def functionType(): FunctionTypeBuilder = choose(new FunctionTypeBuilder(format))
  def typeParameter(name: String): KindBuilder = { val builder = plain("TypeParameter"); builder.result.name = Some(name); builder }
  def anyType(): KindBuilder = plain("Any")
  def booleanType(): KindBuilder = plain("Boolean")
  def dateTimeType(): KindBuilder = plain("DateTime")
  def dateType(): KindBuilder = plain("Date")
  def timeType(): KindBuilder = plain("Time")
  def binaryType(): KindBuilder = plain("Binary")
  def nullType(): KindBuilder = plain("Null")
  def nothingType(): KindBuilder = plain("Nothing")
  def localDateTimeType(): KindBuilder = plain("LocalDateTime")
  def localTimeType(): KindBuilder = plain("LocalTime")
  def timeZoneType(): KindBuilder = plain("TimeZone")
  def periodType(): KindBuilder = plain("Period")
  def regexType(): KindBuilder = plain("Regex")
}

/** Always builds the same instance, so a type that holds itself is built once. */
class KindBuilder(kind: String, format: MetadataFormat) extends TypeBuilder[MetadataType] with WithAnnotation {
  /**
   * Every kind is built into this one generic MetadataType, with the shape named only by its kind
   * string and its parts stored in its mutable fields. The public API instead returns a distinct
   * type for each kind, such as ObjectType, ArrayType or StringType.
   */
  private[builder] val result = new MetadataType(kind, format)
  private var built = false

  def `with`(annotation: TypeAnnotation): this.type = { result.annotations :+= annotation; this }

  def build(): MetadataType = {
    if (!built) {
      built = true
      buildParts()
    }
    result
  }

  protected def buildParts(): Unit = ()
}

class EnumBuilder(kind: String, format: MetadataFormat) extends KindBuilder(kind, format) {
  def enumOf(values: Any*): this.type = { result.enumValues = values; this }
}

class MembersBuilder(kind: String, format: MetadataFormat) extends KindBuilder(kind, format) {
  private var members = Vector[TypeBuilder[_ <: MetadataType]]()

  def of(member: TypeBuilder[_ <: MetadataType]): this.type = { members :+= member; this }

  def of(): BaseTypeBuilder = { val member = BaseTypeBuilder.create(format); of(member); member }

  override protected def buildParts(): Unit = result.of = members.map(_.build())
}

class ObjectTypeBuilder(format: MetadataFormat) extends KindBuilder("Object", format) {
  private var fields = Vector[ObjectFieldTypeBuilder]()
  private var rest: Option[TypeBuilder[_ <: MetadataType]] = None

  def open(): this.type = { result.open = true; this }

  def ordered(ordered: Boolean): this.type = { result.ordered = ordered; this }

  def addField(): ObjectFieldTypeBuilder = { val field = new ObjectFieldTypeBuilder; fields :+= field; field }

  def openWith(values: TypeBuilder[_ <: MetadataType]): this.type = { rest = Some(values); open() }

  override protected def buildParts(): Unit = {
    result.fields = fields.map(_.build())
    result.openWith = rest.map(_.build())
  }
}

class ObjectFieldTypeBuilder {
  private var name: Either[QName, Pattern] = _
  private val keyBuilder = new ObjectKeyBuilder
  private var valueBuilder: TypeBuilder[_ <: MetadataType] = _
  private var isRequired, isRepeated = false

  def key(name: QName): ObjectKeyBuilder = { this.name = Left(name); keyBuilder }

  def key(pattern: Pattern): ObjectKeyBuilder = { name = Right(pattern); keyBuilder }

  def value(value: TypeBuilder[_ <: MetadataType]): this.type = { valueBuilder = value; this }

  def required(required: Boolean): this.type = { isRequired = required; this }

  def repeated(repeated: Boolean): this.type = { isRepeated = repeated; this }

  def build(): ObjectFieldType =
    ObjectFieldType(name, valueBuilder.build(), isRequired, isRepeated, keyBuilder.attributes.map(_.build()))
}

class ObjectKeyBuilder {
  private[builder] var attributes = Vector[AttributeFieldTypeBuilder]()

  def addAttribute(): AttributeFieldTypeBuilder = { val attribute = new AttributeFieldTypeBuilder; attributes :+= attribute; attribute }
}

class AttributeFieldTypeBuilder {
  private var attributeName: QName = _
  private var valueBuilder: TypeBuilder[_ <: MetadataType] = _
  private var isRequired = false

  def name(name: QName): this.type = { attributeName = name; this }

  def value(value: TypeBuilder[_ <: MetadataType]): this.type = { valueBuilder = value; this }

  def required(required: Boolean): this.type = { isRequired = required; this }

  def build(): AttributeFieldType = AttributeFieldType(attributeName, valueBuilder.build(), isRequired)
}

class FunctionTypeBuilder(format: MetadataFormat) extends KindBuilder("Function", format) {
  private var parameters = Vector[(String, TypeBuilder[_ <: MetadataType], Boolean)]()
  private var returns: Option[TypeBuilder[_ <: MetadataType]] = None

  def addParameterOf(name: String, value: TypeBuilder[_ <: MetadataType]): this.type = { parameters :+= ((name, value, false)); this }

  def addOptionalParameterOf(name: String, value: TypeBuilder[_ <: MetadataType]): this.type = { parameters :+= ((name, value, true)); this }

  def returnType(value: TypeBuilder[_ <: MetadataType]): this.type = { returns = Some(value); this }

  override protected def buildParts(): Unit = {
    result.parameters = parameters.map({ case (name, value, optional) => FunctionParameter(name, value.build(), optional) })
    result.returnType = returns.map(_.build())
  }
}
