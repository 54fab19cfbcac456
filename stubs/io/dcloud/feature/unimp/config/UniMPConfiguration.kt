// Stand-in for the mini-program SDK's open and release settings: only what the plug-in sets.
package io.dcloud.feature.unimp.config

import org.json.JSONObject

class UniMPOpenConfiguration {
    val extraData = JSONObject()
    val arguments = JSONObject()
    var path: String? = null
}

class UniMPReleaseConfiguration {
    var wgtPath: String? = null
    var password: String? = null
}
