// Stand-in for the host's method call, which no registry serves here: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Unlike Flutter's MethodCall, it has no argument(key) lookup.
 */
class MethodCall(val method: String, val arguments: Any?)
