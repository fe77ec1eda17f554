/*
 * Holds a global flag for showing log output, off by default.
 */
package settings

object CompressSettings {
    var showLog = false
}
