package firebase

/** A named app, registered by name until deleted. */
class AppHandle(val name: String) {
    init {
        apps[name] = this
    }

    /**
     * Throws if this instance is no longer registered, including when a same-named app replaced
     * it.
     */
    fun delete() = check(apps.remove(name, this)) { "App $name was deleted." }

    companion object {
        private val apps = HashMap<String, AppHandle>()

        fun forName(name: String) = apps[name] ?: throw IllegalStateException("App $name doesn't exist.")
    }
}
