// Stand-in for the Flutter engine's MethodCall (the engine is a host that no registry here serves):
// a method's name and its arguments, read as a map.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
