// Stand-in for the platform's project.
package com.intellij.openapi.project

class Project(val name: String)
