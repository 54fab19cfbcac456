// Stand-in for the mini-program SDK's callback that answers a mini program's event.
package io.dcloud.feature.unimp

fun interface DCUniMPJSCallback {
    fun invoke(data: Any?)
}
