/*
 * Writes log messages, one per line, to standard error.
 */
package unnamed

/** The program's log, on standard error. */
object LogHolder {
    fun logMain(msg: String) {
        System.err.println(msg)
    }
}
