// Stand-in for the language's map whose keys are compared by identity.
package org.mule.weave.v2.utils

import scala.collection.JavaConverters.mapAsScalaMapConverter

class IdentityHashMap[K, V] {
  private val entries = new java.util.IdentityHashMap[K, V]()

  def put(key: K, value: V): Unit = entries.put(key, value)

  def get(key: K): Option[V] = Option(entries.get(key))

  def find(p: ((K, V)) => Boolean): Option[(K, V)] = entries.asScala.find(p)
}

object IdentityHashMap {
  def apply[K, V](): IdentityHashMap[K, V] = new IdentityHashMap[K, V]()
}
