/*
 * Checks how MuleTypesConverter.toMuleType turns a language type into a metadata type. The tests
 * cover which format it takes, how object fields, keys and attributes map, how references end on
 * recursion and share equal shapes, how unions of literals become enums, and which constraints
 * become annotations or reader properties. Most tests go through convert, which fixes the Java
 * format. Results are checked through the built type's kind strings, fields, enum values and
 * annotations.
 */
package org.mule.weave.v2.el.metadata

import java.math.BigDecimal
import javax.xml.namespace

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.mule.metadata.api.annotation._
import org.mule.metadata.api.model.{MetadataFormat, MetadataType}
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation
import org.mule.weave.v2.el.metadata.MuleTypesConverter.toMuleType
import org.mule.weave.v2.el.metadata.WeaveTypesConverter.{METADATA_FORMAT_ANNOTATION, PATTERN_ANNOTATION}
import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.ts._

import scala.collection.JavaConverters.mapAsJavaMapConverter

class MuleTypesConverterTest {

  /**
   * Builds a key with a plain name and no namespace or attributes. A field comes out required
   * exactly when optional is false.
   */
  private def field(name: String, wtype: WeaveType, optional: Boolean = false, repeated: Boolean = false) =
    KeyValuePairType(KeyType(NameType(Some(QName(name)))), wtype, optional, repeated)

  /**
   * Because the format is fixed to JAVA, any member with another format must have taken it from
   * its own dataFormat constraint.
   */
  private def convert(wtype: WeaveType): MetadataType = toMuleType(wtype, MetadataFormat.JAVA)

  /**
   * Compares types by kind string, e.g. a number and a string field give Seq("Number", "String").
   */
  private def kinds(types: Seq[MetadataType]): Seq[String] = types.map(_.kind)

  @Test
  def convertsInTheCallersFormatWithItsSampleAndProperties(): Unit = {
    val nested = StringType().withConstraint("example", "a").withConstraint("separator", ",")
    val result = toMuleType(ObjectType(Seq(field("id", NumberType()), field("name", nested))), MetadataFormat.JSON,
      Some("{}"), Map("encoding" -> "UTF-8"))
    assertEquals(MetadataFormat.JSON, result.format)
    assertEquals(Seq("Number", "String"), kinds(result.fields.map(_.value)))
    assertEquals(Seq(ExampleAnnotation("{}"), MetadataFormatPropertiesAnnotation(Map("encoding" -> "UTF-8").asJava)), result.annotations)
    assertEquals(Seq(), result.field("name").value.annotations)
  }

  @Test
  def convertsInTheDeclaredFormatOrTheWeaveOne(): Unit = {
    assertEquals(MetadataFormat.JSON, toMuleType(StringType().withConstraint(METADATA_FORMAT_ANNOTATION, "json")).format)
    assertEquals(MuleTypesConverter.WEAVE_DATA_FORMAT, toMuleType(StringType()).format)
  }

  @Test
  def readsTheDeclaredFormat(): Unit = {
    assertEquals(Some(MetadataFormat.XML), MuleTypesConverter.getFormat(AnyType().withConstraint(METADATA_FORMAT_ANNOTATION, "xml")))
    val yaml = MuleTypesConverter.getFormat(AnyType().withConstraint(METADATA_FORMAT_ANNOTATION, "yaml")).get
    assertEquals(("Yaml", "yaml", Seq("application/yaml")), (yaml.getLabel, yaml.getId, yaml.getValidMimeTypes))
    assertEquals(None, MuleTypesConverter.getFormat(AnyType()))
  }

  @Test
  def convertsTheBuiltInVariables(): Unit = {
    val mule = convert(MuleTypesConverter.muleVariable())
    assertEquals(Seq("host", "clusterId", "nodeId", "home"), mule.fields.map(_.key.left.get.getLocalPart))
    assertEquals(Seq("String", "String", "String", "String"), kinds(mule.fields.map(_.value)))
    assertEquals("TimeZone", convert(MuleTypesConverter.serverVariable()).field("timeZone").value.kind)
  }

  @Test
  def convertsObjectFieldsAttributesAndFieldFormats(): Unit = {
    val key = KeyType(NameType(Some(QName("id", Some("urn:a")))), Seq(
      NameValuePairType(NameType(Some(QName("lang"))), StringType(), optional = true),
      NameValuePairType(NameType(Some(QName("kind"))), StringType())))
    val result = convert(ObjectType(Seq(field("name", StringType()), field("tags", StringType(), optional = true, repeated = true),
      KeyValuePairType(key, StringType().withConstraint(METADATA_FORMAT_ANNOTATION, "json"))), close = true, ordered = true))
    assertEquals((false, true), (result.open, result.ordered))
    assertEquals(Seq((true, false), (false, true)), result.fields.take(2).map(f => (f.required, f.repeated)))
    val id = result.fields(2)
    assertEquals(Left(new namespace.QName("urn:a", "id")), id.key)
    assertEquals(MetadataFormat.JSON, id.value.format)
    assertEquals(Seq(("lang", false, MetadataFormat.JAVA), ("kind", true, MetadataFormat.JAVA)),
      id.attributes.map(a => (a.name.getLocalPart, a.required, a.value.format)))
    val plain = convert(ObjectType())
    assertEquals((true, false), (plain.open, plain.ordered))
  }

  @Test
  def namelessKeysBecomePatternFieldsOrOpenTheObject(): Unit = {
    val result = convert(ObjectType(Seq(
      KeyValuePairType(KeyType(NameType().withConstraint(PATTERN_ANNOTATION, "a.*")), NumberType()),
      KeyValuePairType(KeyType(NameType()), BooleanType())), close = true))
    assertEquals("a.*", result.fields.head.key.right.get.pattern)
    assertEquals("Number", result.fields.head.value.kind)
    assertEquals((1, true, Some("Boolean")), (result.fields.size, result.open, result.openWith.map(_.kind)))
  }

  @Test
  def referencesEndOnRecursionAndShareEqualShapes(): Unit = {
    lazy val node: ObjectType = ObjectType(Seq(field("next", ReferenceType(() => node))))
    val recursive = convert(node)
    assertSame(recursive, recursive.field("next").value)
    def shape() = ObjectType(Seq(field("x", StringType())))
    val shared = convert(ObjectType(Seq(field("a", ReferenceType(() => shape())), field("b", ReferenceType(() => shape())))))
    assertSame(shared.field("a").value, shared.field("b").value)
  }

  @Test
  def unionsOfLiteralsBecomeEnums(): Unit = {
    val strings = convert(UnionType(Seq(StringType(Some("a")), StringType(Some("b")))))
    assertEquals(("String", Seq("a", "b")), (strings.kind, strings.enumValues))
    val anyString = convert(UnionType(Seq(StringType(Some("a")), StringType())))
    assertEquals(("Union", Seq("String"), Seq()), (anyString.kind, kinds(anyString.of), anyString.of.head.enumValues))
    val anyNumber = convert(UnionType(Seq(NumberType(), NumberType(Some("1")))))
    assertEquals(("Union", Seq("Number"), Seq()), (anyNumber.kind, kinds(anyNumber.of), anyNumber.of.head.enumValues))
    val numbers = convert(UnionType(Seq(NumberType(Some("1")), NumberType(Some("2.5")), NumberType(Some("x")))))
    assertEquals(("Number", Seq(new BigDecimal("1"), new BigDecimal("2.5"))), (numbers.kind, numbers.enumValues))
    val union = toMuleType(UnionType(Seq(StringType(Some("a")), NumberType(), StringType(Some("b")))), MetadataFormat.JAVA, skipLiterals = true)
    assertEquals(("Union", Seq("String", "Number")), (union.kind, kinds(union.of)))
  }

  @Test
  def intersectionsMergeObjectsOrStay(): Unit = {
    val merged = convert(IntersectionType(Seq(ObjectType(Seq(field("a", StringType()))), ObjectType(Seq(field("b", NumberType()))))))
    assertEquals(("Object", Seq("String", "Number")), (merged.kind, kinds(merged.fields.map(_.value))))
    val kept = convert(IntersectionType(Seq(ObjectType(), StringType())))
    assertEquals(("Intersection", Seq("Object", "String")), (kept.kind, kinds(kept.of)))
  }

  @Test
  def convertsTypeParametersFunctionsAndRanges(): Unit = {
    assertEquals("String", convert(TypeParameter("T", top = Some(StringType()), bottom = Some(NumberType()))).kind)
    assertEquals("Number", convert(TypeParameter("T", bottom = Some(NumberType()))).kind)
    assertEquals(Some("T"), convert(TypeParameter("T")).name)
    val function = convert(FunctionType(Seq(FunctionTypeParameter("a", StringType()), FunctionTypeParameter("b", NumberType(), optional = true)), BooleanType()))
    assertEquals(Seq(("a", "String", false), ("b", "Number", true)), function.parameters.map(p => (p.name, p.value.kind, p.optional)))
    assertEquals(Some("Boolean"), function.returnType.map(_.kind))
    val range = convert(RangeType())
    assertEquals(("Array", Seq("Number")), (range.kind, kinds(range.of)))
  }

  @Test
  def constraintsBecomeAnnotationsOrReaderProperties(): Unit = {
    val annotations = convert(ArrayType(StringType()).withConstraint("typeId", "id").withConstraint("typeAlias", "Alias")
      .withConstraint("label", "Label").withConstraint("description", "Text").withConstraint("example", "[]")
      .withConstraint("uniques", true).withConstraint(METADATA_FORMAT_ANNOTATION, "json")
      .withConstraint(Metadata.DOCUMENTATION_ANNOTATION, "doc").withConstraint(MetadataConstraint.CLASS_PROPERTY_NAME, "a.B")
      .withConstraint("separator", ",")).annotations
    assertEquals(Seq(TypeIdAnnotation("id"), TypeAliasAnnotation("Alias"), LabelAnnotation("Label"), DescriptionAnnotation("Text"),
      ExampleAnnotation("[]"), UniquesItemsAnnotation()), annotations.take(6))
    assertEquals("a.B", annotations(6).asInstanceOf[ClassInformationAnnotation].className)
    assertEquals(Seq(MetadataFormatPropertiesAnnotation(Map("separator" -> ",").asJava)), annotations.drop(7))
  }

  @Test
  def theCallersMetadataConverterAddsItsAnnotations(): Unit = {
    val convert: WeaveTypeMetadataConvert = metadata => if (metadata.name == "label") LabelAnnotation(metadata.value.toString) else null
    val result = toMuleType(StringType().withMetadata("label", "Name").withMetadata("other", 1), MetadataFormat.JAVA, weaveTypeMetadataConvert = Some(convert))
    assertEquals(Seq(LabelAnnotation("Name")), result.annotations)
  }
}
