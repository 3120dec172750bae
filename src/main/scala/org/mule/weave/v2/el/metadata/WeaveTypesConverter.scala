package org.mule.weave.v2.el.metadata

/**
 * The names of the type constraints that MuleTypesConverter reads.
 */
object WeaveTypesConverter {

  val METADATA_FORMAT_ANNOTATION: String = "dataFormat"

  val PATTERN_ANNOTATION: String = "pattern"

}
