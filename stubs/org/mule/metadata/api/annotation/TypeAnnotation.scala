// Stand-in for the host's type annotations: each keeps what it is given.
package org.mule.metadata.api.annotation

trait TypeAnnotation

case class TypeIdAnnotation(value: String) extends TypeAnnotation

case class TypeAliasAnnotation(value: String) extends TypeAnnotation

case class LabelAnnotation(value: String) extends TypeAnnotation

case class DescriptionAnnotation(value: String) extends TypeAnnotation

case class ExampleAnnotation(value: String) extends TypeAnnotation

case class UniquesItemsAnnotation() extends TypeAnnotation

case class MetadataFormatPropertiesAnnotation(value: java.util.Map[String, String]) extends TypeAnnotation
