package flutterfire

object PluginRegistry {
    val plugins = HashMap<String, Any>()
}
