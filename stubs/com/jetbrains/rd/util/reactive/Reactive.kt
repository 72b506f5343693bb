// Stand-in for the host's reactive library: maps and properties that notify their viewers for as long as a lifetime lasts.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap.SimpleEntry

/** A change of one key: [newValue] is null when the key was removed. */
class MapEvent<K, V>(val key: K, val newValue: V?)

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /** Calls [handler] for the current entries, then after every change, until [lifetime] ends. */
  fun advise(lifetime: Lifetime, handler: (MapEvent<K, V>) -> Unit)

  /** Calls [handler] for each entry with a lifetime that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val value = event.newValue ?: return@advise
      val entryLifetime = lifetime.createNested()
      entryLifetimes[event.key] = entryLifetime
      handler(entryLifetime, SimpleEntry(event.key, value))
    }
  }
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, Map<K, V> by map {
  private val handlers = ArrayList<(MapEvent<K, V>) -> Unit>()

  operator fun set(key: K, value: V) {
    map[key] = value
    fire(MapEvent(key, value))
  }

  fun remove(key: K): V? = map.remove(key)?.also { fire(MapEvent(key, null)) }

  private fun fire(event: MapEvent<K, V>) = handlers.toList().forEach { it(event) }

  override fun advise(lifetime: Lifetime, handler: (MapEvent<K, V>) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    map.entries.toList().forEach { handler(MapEvent(it.key, it.value)) }
  }
}

open class Property<T>(initial: T) {
  private val handlers = ArrayList<(T) -> Unit>()

  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.toList().forEach { it(newValue) }
    }

  /** Calls [handler] with the current value, then after every change, until [lifetime] ends. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

fun <K : Any, V : Any, R : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: ViewableMap<K, R>, transform: (V) -> R) =
  advise(lifetime) { event ->
    val value = event.newValue
    if (value == null) target.remove(event.key) else target[event.key] = transform(value)
  }

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }
