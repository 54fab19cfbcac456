/*
 * Unit tests for UniMiniProgramPlugin under Robolectric. The plug-in is driven through DartApp as
 * the Dart side, while the DCUniMPSDK singleton is used to read and play the mini-program side:
 * the config the plug-in set, the mini programs it opened and the callbacks it registered. Every
 * test starts from attach, which empties the SDK's map of mini programs, attaches the plug-in to a
 * new activity and initialises the SDK over the channel. Work the SDK posts to the main looper,
 * such as wgt release and close callbacks, runs only when a test calls idle, so assertions made
 * before idle see the state from before that work.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import android.app.Activity
import android.os.Looper
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.MenuActionSheetItem
import io.dcloud.feature.sdk.UniMP
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UniMiniProgramPluginTest {
    private val sdk = DCUniMPSDK.getInstance()
    private val dart = DartApp()
    private val plugin = UniMiniProgramPlugin()
    private lateinit var activity: Activity

    @Before
    fun attach() {
        // The SDK is one object shared by every test, so mini programs opened by earlier tests
        // would stay in its map unless it is emptied here.
        sdk.uniMPs.clear()
        activity = dart.attach(plugin)
        assertEquals("success true", dart.call("initUniAppSDK"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The map is read right after the reply, so the test expects the plug-in to open the mini
     * program before it replies.
     */
    private fun open(appId: String): UniMP {
        assertEquals("success true", dart.call("openUniApp", mapOf("appId" to appId)))
        return sdk.uniMPs[appId]!!
    }

    /**
     * DartApp answers synchronously, so the list is complete when invoke returns; an empty list
     * means the plug-in never answered the mini program.
     */
    private fun event(appId: String, event: String, data: Any?): List<Any?> {
        val answers = mutableListOf<Any?>()
        sdk.eventCallBack!!.invoke(appId, event, data) { answers += it }
        return answers
    }

    /**
     * Removes and returns the class name of the oldest activity start not yet read, or null when
     * there is none.
     */
    private fun startedActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    @Test
    fun answersOnItsChannel() {
        assertNotNull(dart.handlers["uni_mini_program_plugin"])
        assertEquals("success Android 15", dart.call("getPlatformVersion"))
        // A method the plug-in does not know gets notImplemented.
        assertEquals("not implemented", dart.call("closeEverything"))
    }

    @Test
    fun initUniAppSDKInitialisesWithTheBuiltConfigAndCallbacks() {
        // Clears what attach already set, so the non-null checks below prove that this call set
        // them.
        sdk.config = null
        sdk.menuCallBack = null
        sdk.closeCallBack = null
        sdk.eventCallBack = null
        assertEquals("success true", dart.call("initUniAppSDK"))
        val item = MenuActionSheetItem("关于", "about")
        // Data-class equality compares all six fields, including the single menu item with id
        // "about".
        assertEquals(DCSDKInitConfig(true, "16px", "#2D2D2D", "normal", true, listOf(item)), sdk.config)
        assertNotNull(sdk.menuCallBack)
        assertNotNull(sdk.closeCallBack)
        assertNotNull(sdk.eventCallBack)
    }

    @Test
    fun hideAndShowTheMiniProgramOpenedUnderTheBareAppId() {
        val uniMP = open("A")
        // hideUniApp and showUniApp take the bare appId as their argument, not a map.
        assertEquals("success true", dart.call("hideUniApp", "A"))
        assertFalse(uniMP.shown)
        assertEquals("success true", dart.call("showUniApp", "A"))
        assertTrue(uniMP.shown)
        uniMP.hideUniMP()
        // An appId with no mini program still replies true and leaves A hidden.
        assertEquals("success true", dart.call("showUniApp", "B"))
        assertFalse(uniMP.shown)
    }

    @Test
    fun openRemoteUniAppOpensAReleasedWgtAtTheGivenPathAfterReplying() {
        val wgt = File.createTempFile("app", ".wgt")
        ZipOutputStream(wgt.outputStream()).use {
            it.putNextEntry(ZipEntry("manifest.json"))
            it.write("{}".toByteArray())
        }
        val arguments = mapOf("appId" to "R", "wgtPath" to wgt.path, "uniappPath" to "pages/a", "arguments" to """{"x":1}""")
        assertEquals("success true", dart.call("openRemoteUniApp", arguments))
        // The release answers on the main looper, so the plug-in replies before anything is
        // opened.
        assertNull(sdk.uniMPs["R"])
        idle()
        val uniMP = sdk.uniMPs["R"]!!
        // The path is uniappPath plus "?arguments=" and the raw arguments text, while the keys of
        // the arguments are merged into extraData after darkmode "auto".
        assertEquals("""pages/a?arguments={"x":1}""", uniMP.path)
        assertEquals("""{"darkmode":"auto","x":1}""", uniMP.extraData.toString())
        dart.call("hideUniApp", "R")
        assertFalse(uniMP.shown)
    }

    @Test
    fun openRemoteUniAppFallsBackToTheLoginPageWhenTheWgtIsMissing() {
        // missing.wgt makes ZipFile throw, so the release answers -1. The plug-in is then expected
        // to open the login page, with a fixed path and an action1 argument.
        val arguments = mapOf("appId" to "R", "wgtPath" to "missing.wgt", "uniappPath" to "pages/a", "arguments" to "{}")
        assertEquals("success true", dart.call("openRemoteUniApp", arguments))
        idle()
        val uniMP = sdk.uniMPs["R"]!!
        assertEquals("pages/login/login?action=666", uniMP.path)
        assertEquals("12345678", uniMP.arguments["action1"])
        dart.call("hideUniApp", "R")
        assertFalse(uniMP.shown)
    }

    @Test
    fun logoutReachesRunningMiniProgramsOnly() {
        val running = open("A")
        val closed = open("B")
        // Without idle the close callback has not run yet, so only B's closed state can keep it
        // out of the logout.
        closed.closeUniMP()
        assertEquals("success true", dart.call("logoutUniApp"))
        // A running mini program gets onLogout with an empty string.
        assertEquals(listOf("onLogout" to ""), running.events)
        assertEquals(emptyList<Any>(), closed.events)
    }

    @Test
    fun loginCallBackShowsTheMiniProgramAndSendsTheUserInfo() {
        val uniMP = open("A")
        uniMP.hideUniMP()
        // userInfo is parsed as JSON and wrapped with code 0 as the result, then sent twice: once
        // as onLogin and once as login.
        assertEquals("success true", dart.call("loginCallBack", mapOf("appId" to "A", "userInfo" to """{"name":"li"}""")))
        assertTrue(uniMP.shown)
        val payload = """{"code":0,"result":{"name":"li"}}"""
        assertEquals(listOf("onLogin" to payload, "login" to payload), uniMP.events)
        uniMP.events.clear()
        // Text that is not JSON throws out of the call instead of giving an error reply, and
        // nothing is sent.
        assertThrows(JSONException::class.java) { dart.call("loginCallBack", mapOf("appId" to "A", "userInfo" to "li")) }
        assertEquals(emptyList<Any>(), uniMP.events)
    }

    @Test
    fun eventsReachTheirDartMethodsAndDartAnswersReachTheMiniProgram() {
        open("A")
        val data = mapOf("k" to "v")
        // Each triple holds the mini program's event, the Dart method it becomes and the argument
        // Dart gets. That argument is the appId "A" for isLogin, getUserInfo and getAppMark, and
        // the event's data unchanged for the rest.
        val forwarded = listOf(
            Triple("isLogin", "getUserInfo", "A"), Triple("getUserInfo", "getUserInfo", "A"),
            Triple("openUniApp", "openUniApp", data), Triple("appShare", "uniAppShare", data),
            Triple("getAppMark", "getScheme", "A"), Triple("openMini", "openMini", data),
            Triple("makePhoneCall", "makePhoneCall", data),
        )
        for ((event, method, argument) in forwarded) {
            dart.answers[method] = "answer of $method"
            assertEquals(listOf("answer of $method"), event("A", event, data))
            // For example, "getScheme A -> answer of getScheme".
            assertEquals(listOf("$method $argument -> answer of $method"), dart.calls)
            dart.calls.clear()
        }
        dart.answers["getUserInfo"] = "error"
        // An error reply from Dart reaches the mini program as a single null answer.
        assertEquals(listOf(null), event("A", "isLogin", null))
    }

    @Test
    fun eventsThatNeedTheHostBringItToTheFrontAndHideTheMiniProgram() {
        val uniMP = open("A")
        dart.answers["getLocation"] = "here"
        dart.answers["uniAppLogin"] = "ok"
        // getLocation and login start the host activity's class again and hide the mini program.
        // login answers nothing to the mini program even though Dart answered "ok".
        assertEquals(listOf("here"), event("A", "getLocation", null))
        assertEquals(activity.javaClass.name, startedActivity())
        assertFalse(uniMP.shown)

        uniMP.showUniMP()
        assertEquals(emptyList<Any>(), event("A", "login", null))
        assertEquals(activity.javaClass.name, startedActivity())
        assertFalse(uniMP.shown)

        uniMP.showUniMP()
        // The map's uniMPId is replaced by the sender's appId, so X becomes A, before Dart gets
        // it.
        event("A", "openNewsDetail", mapOf("id" to 7, "uniMPId" to "X"))
        assertEquals(activity.javaClass.name, startedActivity())
        assertFalse(uniMP.shown)

        uniMP.showUniMP()
        // Data that is not a map reaches Dart as an empty map, starts no activity and leaves the
        // mini program shown.
        event("A", "openNewsDetail", "7")
        assertNull(startedActivity())
        assertTrue(uniMP.shown)
        // dart.calls is never cleared in this test, so it holds all four calls; openNewsDetail has
        // no answer set, hence "not implemented".
        assertEquals(listOf("getLocation A -> here", "uniAppLogin A -> ok",
            "openNewsDetail {id=7, uniMPId=A} -> not implemented", "openNewsDetail {} -> not implemented"), dart.calls)
    }

    @Test
    fun theAboutMenuItemIsLogged() {
        sdk.menuCallBack!!.invoke("A", "about")
        // The log message is the appId followed by fixed text.
        assertTrue(ShadowLog.getLogs().any { it.msg == "A点击了关于" })
    }

    @Test
    fun aClosedMiniProgramIsDropped() {
        val uniMP = open("A")
        uniMP.closeUniMP()
        // idle lets the close callback run; after that, neither show nor loginCallBack reaches the
        // mini program.
        idle()
        dart.call("showUniApp", "A")
        dart.call("loginCallBack", mapOf("appId" to "A", "userInfo" to "{}"))
        assertFalse(uniMP.shown)
        assertEquals(emptyList<Any>(), uniMP.events)
    }

    @Test
    fun detachingClosesRunningMiniProgramsAndClearsTheHandler() {
        val first = open("A")
        val second = open("B")
        // Detaching is expected to close every mini program still running and to set the channel's
        // handler to null.
        plugin.onDetachedFromEngine(dart.engine)
        idle()
        assertFalse(first.isRuning)
        assertFalse(second.isRuning)
        assertNull(dart.handlers["uni_mini_program_plugin"])
    }

    @Test
    fun resultsAreCodeAndResultText() {
        // getSimpleResult puts the text under result with the given code. getJsonResult parses its
        // text as a JSON object under code 0, and null makes it throw JSONException.
        assertEquals("""{"code":2,"result":"x"}""", UniAppResultUtils.getSimpleResult("x", 2))
        assertEquals("""{"code":0,"result":{"a":1}}""", UniAppResultUtils.getJsonResult("""{"a":1}"""))
        assertThrows(JSONException::class.java) { UniAppResultUtils.getJsonResult(null) }
    }
}
