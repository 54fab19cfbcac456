// Stand-in for the mini-program SDK, the engine that runs uni-app mini programs: it keeps the config,
// the callbacks and the mini programs it opened, where the host can read them, and plays no mini
// program's pages. A mini program's own actions are played by calling the registered callbacks.
package io.dcloud.feature.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

data class MenuActionSheetItem(val title: String, val id: String)

data class DCSDKInitConfig(
    val capsule: Boolean,
    val menuDefFontSize: String?,
    val menuDefFontColor: String?,
    val menuDefFontWeight: String?,
    val enableBackground: Boolean,
    val menuActionSheetItems: List<MenuActionSheetItem>,
) {
    class Builder {
        private var config = DCSDKInitConfig(false, null, null, null, false, emptyList())

        fun setCapsule(capsule: Boolean) = apply { config = config.copy(capsule = capsule) }
        fun setMenuDefFontSize(size: String) = apply { config = config.copy(menuDefFontSize = size) }
        fun setMenuDefFontColor(color: String) = apply { config = config.copy(menuDefFontColor = color) }
        fun setMenuDefFontWeight(weight: String) = apply { config = config.copy(menuDefFontWeight = weight) }
        fun setEnableBackground(enable: Boolean) = apply { config = config.copy(enableBackground = enable) }
        fun setMenuActionSheetItems(items: List<MenuActionSheetItem>) =
            apply { config = config.copy(menuActionSheetItems = items.toList()) }
        fun build() = config
    }
}

/** One opened mini program; once closed, it calls the close callback with its appId on the main looper. */
data class UniMP(
    val appId: String?,
    val path: String?,
    val extraData: JSONObject,
    val arguments: JSONObject,
    override var isRuning: Boolean = true,
    var shown: Boolean = true,
    val events: MutableList<Pair<String, Any?>> = mutableListOf(),
) : IUniMP {
    override fun showUniMP() { shown = true }
    override fun hideUniMP() { shown = false }
    override fun sendUniMPEvent(event: String, data: Any?) { events += event to data }
    override fun closeUniMP() {
        isRuning = false
        shown = false
        Handler(Looper.getMainLooper()).post { appId?.let { DCUniMPSDK.getInstance().closeCallBack?.invoke(it) } }
    }
}

class DCUniMPSDK private constructor() {
    var config: DCSDKInitConfig? = null
    private var runRoot: File? = null
    var menuCallBack: ((String, String) -> Unit)? = null
    var closeCallBack: ((String) -> Unit)? = null
    var eventCallBack: ((String, String, Any?, DCUniMPJSCallback) -> Unit)? = null
    val uniMPs = linkedMapOf<String?, UniMP>()

    fun initialize(context: Context?, config: DCSDKInitConfig) {
        this.config = config
        runRoot = context?.filesDir
    }

    fun setDefMenuButtonClickCallBack(callBack: (String, String) -> Unit) { menuCallBack = callBack }
    fun setUniMPOnCloseCallBack(callBack: (String) -> Unit) { closeCallBack = callBack }
    fun setOnUniMPEventCallBack(callBack: (String, String, Any?, DCUniMPJSCallback) -> Unit) { eventCallBack = callBack }

    fun openUniMP(context: Context?, appId: String?, config: UniMPOpenConfiguration = UniMPOpenConfiguration()): IUniMP {
        val uniMP = UniMP(appId, config.path, config.extraData, config.arguments)
        uniMPs[appId] = uniMP
        return uniMP
    }

    fun openUniMPForX(context: Context?, appId: String?, config: UniMPOpenConfiguration, extra: JSONObject) =
        openUniMP(context, appId, config)

    /** Unzips the wgt into the run folder of [appId]; answers on the main looper: 1 and the folder, or -1 and why. */
    fun releaseWgtToRunPath(appId: String?, config: UniMPReleaseConfiguration, callBack: (Int, Any?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            val runPath = File(runRoot, "apps/$appId/www")
            try {
                // The password in config is ignored here: this stub unpacks the wgt as a plain
                // zip, whereas the real SDK uses that password to open a password-protected wgt.
                ZipFile(config.wgtPath).use { zip ->
                    for (entry in zip.entries()) {
                        val file = File(runPath, entry.name)
                        if (entry.isDirectory) continue
                        file.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                    }
                }
                callBack(1, runPath.path)
            } catch (e: Exception) {
                callBack(-1, e.toString())
            }
        }
    }

    companion object {
        private val instance = DCUniMPSDK()
        fun getInstance() = instance
    }
}
