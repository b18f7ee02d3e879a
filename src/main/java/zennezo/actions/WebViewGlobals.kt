/*
 * Holds one process-wide boolean, initially false, that any code may change.
 */
package zennezo.actions

// Values shared by every host.
object WebViewGlobals {
    var flag = false
}
