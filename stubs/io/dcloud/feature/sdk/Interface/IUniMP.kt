// Stand-in for the mini-program SDK's handle on one mini program: only what the plug-in calls.
package io.dcloud.feature.sdk.Interface

interface IUniMP {
    val isRuning: Boolean
    fun showUniMP()
    fun hideUniMP()
    fun closeUniMP()
    fun sendUniMPEvent(event: String, data: Any?)
}
