// Stand-in for the platform's actions.
package com.intellij.openapi.actionSystem

open class AnAction(val text: String, val actionPerformed: () -> Unit = {})

class Separator : AnAction("")
