// Stand-in for the host's value that travels with its data type.
package org.mule.runtime.api.metadata

class TypedValue[T](val value: T)
