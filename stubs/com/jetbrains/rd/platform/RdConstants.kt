// Stand-in for the maker's platform constants.
package com.jetbrains.rd.platform

object RdConstants {
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>&\"]")
}
