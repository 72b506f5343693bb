// Stand-in for the host's project lifetime: it ends when the project closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = lifetimeDefinition
