// Stand-in for the maker's reactive library: signals, properties and viewable collections.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Lifetime

class Signal<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

/** Hands its current value to a new handler, then each change. */
class Property<T>(initial: T) {
  private val changes = Signal<T>()

  var value = initial
    set(v) {
      if (v == field) return
      field = v
      changes.fire(v)
    }

  fun set(v: T) {
    value = v
  }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    changes.advise(lifetime, handler)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

/** View handlers get each entry with a lifetime that ends when it is removed or replaced. */
class ViewableMap<K, V>(private val map: MutableMap<K, V> = LinkedHashMap()) : MutableMap<K, V> by map {
  private val lifetimes = HashMap<K, Lifetime>()
  private val added = Signal<Triple<Lifetime, K, V>>()

  override fun put(key: K, value: V) = remove(key).also {
    map[key] = value
    added.fire(Triple(Lifetime().also { lifetimes[key] = it }, key, value))
  }

  override fun remove(key: K) = map.remove(key).also { lifetimes.remove(key)?.terminate() }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    map.forEach { (k, v) -> handler(lifetimes.getValue(k), k, v) }
    added.advise(lifetime) { (lt, k, v) -> handler(lt, k, v) }
  }
}

class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<Pair<T, Lifetime>>()
  private val added = Signal<Triple<Lifetime, Int, T>>()

  override val size get() = items.size

  override fun get(index: Int) = items[index].first

  override fun add(index: Int, element: T) {
    val lifetime = Lifetime()
    items.add(index, element to lifetime)
    added.fire(Triple(lifetime, index, element))
  }

  override fun removeAt(index: Int) = items.removeAt(index).also { it.second.terminate() }.first

  override fun set(index: Int, element: T) = removeAt(index).also { add(index, element) }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    items.forEachIndexed { i, (e, lt) -> handler(lt, i, e) }
    added.advise(lifetime) { (lt, i, e) -> handler(lt, i, e) }
  }
}
