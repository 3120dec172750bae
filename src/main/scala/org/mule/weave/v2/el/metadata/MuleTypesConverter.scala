/*
 * Converts DataWeave type trees into Mule metadata types by walking each WeaveType recursively and
 * picking a matching TypeBuilder for every node. The public toMuleType entry points create a fresh
 * identity map that transformToMuleType threads through every recursive call. Object, array and
 * non-enum union builders are stored in that map before their children are converted, so a
 * ReferenceType that points back to them reuses the builder and recursive types stay finite. Once
 * a node's builder is chosen, its metadata constraints become Mule annotations, and any
 * unrecognised constraints become format properties. The object also returns fixed object types
 * for the error, app, server and mule variables.
 */
package org.mule.weave.v2.el.metadata

import org.mule.metadata.api.annotation.{DescriptionAnnotation, ExampleAnnotation, LabelAnnotation, MetadataFormatPropertiesAnnotation, TypeAliasAnnotation, TypeAnnotation, TypeIdAnnotation, UniquesItemsAnnotation}
import org.mule.metadata.api.builder.{BaseTypeBuilder, TypeBuilder, WithAnnotation}
import org.mule.metadata.api.model.{MetadataFormat, MetadataType}
import org.mule.metadata.java.api.annotation.ClassInformationAnnotation
import org.mule.weave.v2.model.values.coercion.NumberUtils
import org.mule.weave.v2.parser.ast.QName
import org.mule.weave.v2.ts._
import org.mule.weave.v2.utils.IdentityHashMap

import java.util
import java.util.regex.Pattern
import javax.xml.namespace
import scala.collection.JavaConverters.mapAsJavaMapConverter
import scala.collection.JavaConverters.mutableMapAsJavaMapConverter
import scala.collection.mutable

/**
 * Hook that turns one Metadata value into a Mule TypeAnnotation; transformToMuleType calls it for
 * each metadata entry of an annotated type and ignores null results.
 */
trait WeaveTypeMetadataConvert {

  def toTypeAnnotation(metadata: Metadata): TypeAnnotation

}

object MuleTypesConverter {

  /**
   * Format ids used as match patterns in getFormat; because they are stable identifiers, each case
   * compares by equality instead of binding a new name.
   */
  val CSV_ID: String = MetadataFormat.CSV.getId
  val XML_ID: String = MetadataFormat.XML.getId
  val JSON_ID: String = MetadataFormat.JSON.getId
  val JAVA_ID: String = MetadataFormat.JAVA.getId

  /**
   * Fallback format used by the one-argument toMuleType when the type has no format constraint.
   */
  val WEAVE_DATA_FORMAT: MetadataFormat = new MetadataFormat("Data Weave", "Weave", Array("application/weave"))

  /**
   * Builds the root type in the given format. A caller-supplied sample or mimeTypeProperties
   * switches off the example and reader-property annotations derived from constraints, so the root
   * is not annotated twice. The caller's values are then put on the root builder only.
   */
  def toMuleType(wtype: WeaveType,
                 format: MetadataFormat,
                 sample: Option[String] = None,
                 mimeTypeProperties: Map[String, String] = Map(),
                 skipLiterals: Boolean = false,
                 weaveTypeMetadataConvert: Option[WeaveTypeMetadataConvert] = None): MetadataType = {
    val builder = transformToMuleType(wtype, format, IdentityHashMap(),
      mimeTypeProperties.isEmpty,
      sample.isEmpty,
      skipLiterals,
      weaveTypeMetadataConvert)

    // If the root builder does not accept annotations, the sample and properties are dropped
    // without error.
    builder match {
      case withAnnotation: WithAnnotation =>
        if (sample.isDefined) {
          withAnnotation.`with`(new ExampleAnnotation(sample.get))
        }
        if (mimeTypeProperties.nonEmpty) {
          withAnnotation.`with`(new MetadataFormatPropertiesAnnotation(mimeTypeProperties.asJava))

        }
      case _ =>

    }
    builder.build()
  }

  /**
   * Takes the format from the type's own format constraint, else WEAVE_DATA_FORMAT, and keeps all
   * defaults: reader properties and examples on, and literal unions turned into enums.
   */
  def toMuleType(wtype: WeaveType): MetadataType = {
    transformToMuleType(wtype, getFormat(wtype).getOrElse(WEAVE_DATA_FORMAT), IdentityHashMap[WeaveType, TypeBuilder[_ <: MetadataType]]()).build()
  }

  /**
   * Returns None when the type has no format constraint. Known ids map to the built-in formats.
   * Any other id builds a new format, for example "yaml" gives the label "Yaml", the id "yaml" and
   * the mime type "application/yaml".
   */
  def getFormat(wtype: WeaveType): Option[MetadataFormat] = {
    wtype.getMetadataConstraint(WeaveTypesConverter.METADATA_FORMAT_ANNOTATION).map({
      annotation => {
        annotation.value.toString match {
          case CSV_ID => MetadataFormat.CSV
          case XML_ID => MetadataFormat.XML
          case JSON_ID => MetadataFormat.JSON
          case JAVA_ID => MetadataFormat.JAVA
          case str => new MetadataFormat(str.capitalize, str, Array("application/" + str.toLowerCase))
        }
      }
    })
  }

  /**
   * Recursive worker. referenceBuilder maps already converted types to their builders by identity
   * and is shared by the whole walk. skipAnnotations is true only for the body of a resolved
   * reference, so that body's constraints are not applied.
   */
  private def transformToMuleType(wtype: WeaveType, format: MetadataFormat,
                                  referenceBuilder: IdentityHashMap[WeaveType, TypeBuilder[_ <: MetadataType]],
                                  addReaderProperties: Boolean = true,
                                  addExampleAnnotation: Boolean = true,
                                  skipLiterals: Boolean = false,
                                  weaveTypeMetadataConvert: Option[WeaveTypeMetadataConvert] = None,
                                  skipAnnotations: Boolean = false): TypeBuilder[_ <: MetadataType] = {
    // A new builder factory is created on each call with the format of this node, so nested nodes
    // can use a different format.
    val metaDataBuilder = BaseTypeBuilder.create(format)
    val builder = wtype match {
      case ObjectType(properties, close, ordered) =>
        val objectBuilder = metaDataBuilder.objectType()
        if (!close) {
          objectBuilder.open()
        }
        objectBuilder.ordered(ordered)
        // Registered before the fields are converted, so a field whose type refers back to this
        // object finds this builder instead of recursing forever.
        referenceBuilder.put(wtype, objectBuilder)
        properties.foreach(prop => {
          prop.key match {
            case KeyType(name, attrs) =>
              name match {
                case NameType(Some(name)) =>
                  val fieldTypeBuilder = objectBuilder.addField()
                  val key = fieldTypeBuilder.key(new namespace.QName(name.ns.orNull, name.name))
                  // A field value uses its own format constraint when it has one, so a nested
                  // value can differ in format from its parent; attribute values at the next step
                  // always use the parent format.
                  fieldTypeBuilder.value(transformToMuleType(prop.value, getFormat(prop.value).getOrElse(format), referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
                  attrs.foreach(attr => attr.name match {
                    case NameType(Some(name)) =>
                      val attrBuilder = key.addAttribute()
                      attrBuilder.name(new namespace.QName(name.ns.orNull, name.name))
                      attrBuilder.value(transformToMuleType(attr.value, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
                      attrBuilder.required(!attr.optional)
                    case _ =>
                  })
                  fieldTypeBuilder.required(!prop.optional)
                  fieldTypeBuilder.repeated(prop.repeated)
                // A key with no name is either a pattern field, when a pattern constraint exists,
                // or the type of the open object's extra fields, via openWith. Pattern fields get
                // no required or repeated setting.
                case NameType(None) =>
                  name.getMetadataConstraint(WeaveTypesConverter.PATTERN_ANNOTATION) match {
                    case Some(constraint) =>
                      val pattern = Pattern.compile(constraint.value.toString)
                      val fieldTypeBuilder = objectBuilder.addField()
                      fieldTypeBuilder.key(pattern)
                      fieldTypeBuilder.value(transformToMuleType(prop.value, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
                    case None =>
                      objectBuilder.openWith(transformToMuleType(prop.value, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
                  }
                case _ =>
              }
            case _ =>
          }
        })
        objectBuilder

      case typeRef@ReferenceType(_) =>
        val weaveType = typeRef.resolveType()
        // Looks up by identity first, then scans every stored entry for a structurally equal type,
        // so the cost grows with the number of types already converted.
        val maybeBuilder: Option[TypeBuilder[_ <: MetadataType]] = referenceBuilder.get(weaveType).orElse(referenceBuilder.find(entry => TypeHelper.areEqualStructurally(entry._1, weaveType)).map(_._2))
        if (maybeBuilder.isDefined) {
          //Recursive or referenced type
          return maybeBuilder.get
        }
        // Converts the resolved body without its annotations. Back in this call, the annotations
        // of the reference itself are applied to the result, which is also the builder later
        // references receive from the map.
        val result = transformToMuleType(weaveType, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert, skipAnnotations = true)
        referenceBuilder.put(weaveType, result)
        result

      case ArrayType(of, _) =>
        val arrayTypeBuilder = metaDataBuilder.arrayType()
        // Registered before the element type is converted, for the same recursion reason as
        // objects.
        referenceBuilder.put(wtype, arrayTypeBuilder)
        arrayTypeBuilder.of(transformToMuleType(of, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))

      case UnionType(types, _) =>
        // A union made only of string literals becomes a string enum.
        if (!skipLiterals && types.forall({ case StringType(Some(_)) => true case _ => false })) {
          val builder = metaDataBuilder.stringType()
          val options = types.collect({
            case StringType(Some(value)) => value
          })
          builder.enumOf(options: _*)
          builder
        } else {
          // Each numeric literal is parsed with NumberUtils; literals that do not yield a Number
          // are filtered out of the enum, not rejected.
          if (!skipLiterals && types.forall({ case NumberType(Some(_)) => true case _ => false })) {
            val builder = metaDataBuilder.numberType()
            val options = types.collect({
              case NumberType(Some(value)) =>
                val number = NumberUtils.fromString(value).number()
                if (number.isDefined) number.get.underlying else None
            }).filter(_.isInstanceOf[Number]).asInstanceOf[Seq[Number]]
            builder.enumOf(options: _*)
            builder
          } else {
            val unionBuilder = metaDataBuilder.unionType()
            // Only real unions are registered; the enum builders above are not stored in the map.
            referenceBuilder.put(wtype, unionBuilder)
            // Members are compared by baseType, so only the first member for each baseType is
            // converted and later ones are skipped.
            val alreadyAdded = mutable.HashSet[WeaveType]()
            types.foreach(unionType => {
              // To avoid add the same type twice, for example any
              if (!alreadyAdded.contains(unionType.baseType)) {
                unionBuilder.of(transformToMuleType(unionType, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
                alreadyAdded += unionType.baseType
              }

            })
            unionBuilder
          }
        }

      // Primitives
      case StringType(_) => metaDataBuilder.stringType()
      case _: AnyType => metaDataBuilder.anyType()
      case BooleanType(_, _) => metaDataBuilder.booleanType()
      case NumberType(_) => metaDataBuilder.numberType()
      case _: DateTimeType => metaDataBuilder.dateTimeType()
      case _: LocalDateType => metaDataBuilder.dateType()
      case _: TimeType => metaDataBuilder.timeType()
      case _: BinaryType => metaDataBuilder.binaryType()
      case _: NullType => metaDataBuilder.nullType()
      case _: NothingType => metaDataBuilder.nothingType()
      case _: RangeType =>
        // Ranges will be always of numbers
        val arrayTypeBuilder = metaDataBuilder.arrayType()
        arrayTypeBuilder.of().numberType()
        arrayTypeBuilder

      // Strings
      case KeyType(_, _) => metaDataBuilder.stringType()
      case _: NamespaceType => metaDataBuilder.stringType()
      case NameType(_) => metaDataBuilder.stringType()

      case _: LocalDateTimeType => metaDataBuilder.localDateTimeType()
      case _: LocalTimeType => metaDataBuilder.localTimeType()
      case _: TimeZoneType => metaDataBuilder.timeZoneType()
      case _: PeriodType => metaDataBuilder.periodType()
      // TypeType, UriType and DynamicReturnType have no direct counterpart and become any.
      case _: TypeType => metaDataBuilder.anyType()
      case _: RegexType => metaDataBuilder.regexType()
      // Parameters are added in declaration order, and optional ones are marked through
      // addOptionalParameterOf. The return type is converted after all parameters.
      case FunctionType(args, returnType, _) =>
        val functionType = metaDataBuilder.functionType()
        args.foreach({
          arg =>
            if (arg.optional) {
              functionType.addOptionalParameterOf(arg.name(), transformToMuleType(arg.wtype, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
            } else {
              functionType.addParameterOf(arg.name(), transformToMuleType(arg.wtype, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
            }
        })
        functionType.returnType(transformToMuleType(returnType, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
        functionType
      case _: UriType => metaDataBuilder.anyType()
      case IntersectionType(of, _) =>
        // The intersection is simplified first. If it is still an intersection, each member is
        // converted; otherwise the single resolved type is converted like any other node.
        val resolvedIntersection = TypeHelper.resolveIntersection(of)
        resolvedIntersection match {
          case IntersectionType(of, _) =>
            val intersectionBuilder = metaDataBuilder.intersectionType()
            of.foreach({
              of =>
                intersectionBuilder.of(transformToMuleType(of, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
            })
            intersectionBuilder
          case _ =>
            transformToMuleType(resolvedIntersection, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert)
        }

      case TypeParameter(name, _, _, topType, bottomType, _) =>
        // Upper bound first, then lower bound, else a plain type parameter
        topType.map(transformToMuleType(_, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))
          .orElse(bottomType.map(transformToMuleType(_, format, referenceBuilder, addReaderProperties, addExampleAnnotation, skipLiterals, weaveTypeMetadataConvert))).getOrElse(metaDataBuilder.typeParameter(name))
      case _: DynamicReturnType =>
        metaDataBuilder.anyType()
    }
    // Annotations are added only when the chosen builder supports them; other builders are
    // returned unchanged.
    builder match {
      case withAnnotation: WithAnnotation =>
        // Collects every constraint whose name is not matched below. For example, a constraint
        // named x with value 1 becomes the entry x -> "1".
        val readerProperties = new mutable.HashMap[String, String]()
        if (!skipAnnotations) {
          val typeAnnotations = wtype.metadataConstraints.flatMap({
            constraint =>
              constraint.name match {
                // Recognised constraint names map one to one onto Mule annotations, using the
                // constraint value converted to a string.
                case "typeId"  =>
                  Some(new TypeIdAnnotation(constraint.value.toString))
                case "typeAlias" =>
                  Some(new TypeAliasAnnotation(constraint.value.toString))
                case "label" =>
                  Some(new LabelAnnotation(constraint.value.toString))
                case "description" =>
                  Some(new DescriptionAnnotation(constraint.value.toString))
                case "example" =>
                  // Off when the caller passed its own sample to toMuleType.
                  if (addExampleAnnotation) {
                    Some(new ExampleAnnotation(constraint.value.toString))
                  } else {
                    None
                  }
                case "uniques" =>
                  Some(new UniquesItemsAnnotation())
                // The format constraint is already used by getFormat, so it produces no
                // annotation.
                case WeaveTypesConverter.METADATA_FORMAT_ANNOTATION => None
                case MetadataConstraint.CLASS_PROPERTY_NAME =>
                  // Built from the constraint value, with fixed values for every other argument.
                  Some(new ClassInformationAnnotation(constraint.value.toString, true, false, true, false, false,
                    new util.ArrayList[String](), "java.lang.Object", new util.ArrayList[String](), false))
                case Metadata.DOCUMENTATION_ANNOTATION =>
                  None
                case name =>
                  readerProperties.put(name, constraint.value.toString)
                  None
              }
          })
          typeAnnotations.foreach(withAnnotation.`with`)

          // addReaderProperties is false when the caller gave its own mimeTypeProperties, so those
          // take precedence.
          if (addReaderProperties && readerProperties.nonEmpty) {
            withAnnotation.`with`(new MetadataFormatPropertiesAnnotation(readerProperties.asJava))
          }

          // Runs only when a converter is supplied, once per metadata entry of this type.
          weaveTypeMetadataConvert.foreach({
            convert =>
              wtype.metadata.flatMap({
                metadata => Option(convert.toTypeAnnotation(metadata))
              })
                .foreach(withAnnotation.`with`)
          })
        }
      case _ =>
    }
    builder
  }

  /**
   * Type of the error variable: description and detailedDescription strings plus a nested
   * errorType object with identifier and namespace strings.
   */
  def errorVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("description")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("detailedDescription")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("errorType")))), ObjectType(Seq(
        KeyValuePairType(KeyType(NameType(Some(QName("identifier")))), StringType()),
        KeyValuePairType(KeyType(NameType(Some(QName("namespace")))), StringType())
      )))))
  }

  /**
   * Type of the app variable: string fields, an empty object for registry, and a boolean
   * standalone flag.
   */
  def appVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("name")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("encoding")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("workDir")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("registry")))), ObjectType()),
      KeyValuePairType(KeyType(NameType(Some(QName("standalone")))), BooleanType())
    ))
  }

  /**
   * Type of the server variable: all string fields except timeZone, which uses TimeZoneType.
   */
  def serverVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("host")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("ip")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("timeZone")))), TimeZoneType()),
      KeyValuePairType(KeyType(NameType(Some(QName("tmpDir")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("fileSeparator")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("osName")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("osArch")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("javaVersion")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("javaVendor")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userName")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userHome")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("userDir")))), StringType())
    ))
  }

  /**
   * Type of the mule variable, made of four string fields.
   */
  def muleVariable(): ObjectType = {
    ObjectType(Seq(
      KeyValuePairType(KeyType(NameType(Some(QName("host")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("clusterId")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("nodeId")))), StringType()),
      KeyValuePairType(KeyType(NameType(Some(QName("home")))), StringType())
    ))
  }

}
