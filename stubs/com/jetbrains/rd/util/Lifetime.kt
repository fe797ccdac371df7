// Stand-in for the maker's reactive library: a lifetime and addUnique.
package com.jetbrains.rd.util

class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    actions += action
  }

  fun terminate() {
    while (actions.isNotEmpty()) actions.removeAt(actions.lastIndex)()
  }
}

/** Adds a value not yet present and removes it when the lifetime ends. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this)
  add(value)
  lifetime.onTermination { remove(value) }
}
