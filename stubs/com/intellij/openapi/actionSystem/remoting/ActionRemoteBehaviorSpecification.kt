// Stand-in for the host IDE's marker of where an action runs in a remote session.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend
}
