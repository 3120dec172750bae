// Stand-in for the host's annotation of the Java class behind a type: it keeps what it is given.
package org.mule.metadata.java.api.annotation

import java.util

import org.mule.metadata.api.annotation.TypeAnnotation

case class ClassInformationAnnotation(className: String, hasDefaultConstructor: Boolean, isInterface: Boolean,
                                      isInstantiable: Boolean, isAbstract: Boolean, isFinal: Boolean,
                                      implementedInterfaces: util.List[String], parent: String,
                                      genericTypes: util.List[String], isMap: Boolean) extends TypeAnnotation
