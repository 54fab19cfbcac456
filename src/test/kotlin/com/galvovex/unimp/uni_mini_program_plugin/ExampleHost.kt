/*
 * Replays a scripted session against UniMiniProgramPlugin under Robolectric and prints what
 * happens. DartApp plays the Dart side of the channel: it keeps the handler the plug-in registers,
 * answers the plug-in's outgoing calls from a per-method table and logs each call. run turns each
 * line of the step file into one of four things: a call on the plug-in's channel, an SDK callback
 * played as if from a mini program, a new Dart answer or a detach. After each step it drains the
 * main looper and prints the Dart calls, the started activities and the mini programs the SDK
 * knows. attach must come before any step, because call needs the handler that attach leads the
 * plug-in to register.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import android.app.Activity
import android.os.Looper
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Plays the Dart app: calls the plug-in on its channel and answers the plug-in's calls. */
class DartApp : BinaryMessenger {
    /**
     * Keyed by channel name. Removing a handler stores null rather than dropping the key, and call
     * then fails at its !! with a NullPointerException.
     */
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    /** What Dart answers, by method; "error" answers an error, a method with none is not implemented. */
    val answers = mutableMapOf<String, Any>()
    /**
     * One line per call the plug-in made, as "method arguments -> answer"; whoever reads it clears
     * it after printing.
     */
    val calls = mutableListOf<String>()
    /** The engine's binding, given to the plug-in on attach and on detach. */
    val engine by lazy { FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), this) }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        // The answer is looked up by method name alone, whatever the channel. The call is logged
        // before it is answered, and when result is null it is logged but nobody gets an answer.
        val answer = answers[call.method]
        calls += "${call.method} ${call.arguments} -> ${answer ?: "not implemented"}"
        // The string "error" becomes an error reply and any other value a success carrying it; for
        // example, answers["getUserInfo"] = "error" makes the plug-in's getUserInfo call fail.
        when (answer) {
            null -> result?.notImplemented()
            "error" -> result?.error("error", "Dart answered an error", null)
            else -> result?.success(answer)
        }
    }

    /** Calls the plug-in as Dart would and gives its reply. */
    fun call(method: String, arguments: Any? = null): String {
        // Only answers given before onMethodCall returns are seen here; a reply the plug-in gives
        // later, once the main looper runs, leaves "no reply".
        var reply = "no reply"
        handlers["uni_mini_program_plugin"]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
            override fun notImplemented() { reply = "not implemented" }
        })
        return reply
    }

    /** Attaches [plugin] to the engine and to a new activity, as the Flutter engine does. */
    fun attach(plugin: UniMiniProgramPlugin): Activity {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
        return activity
    }
}

/** The start: runs the steps of the file named by the system property `calls` (see the README). */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    /**
     * Text starting with "{" is parsed as a JSON object and turned into a map of its top-level
     * keys, so {"a":1} becomes {a=1}. Nested objects stay JSONObject, and other text or null
     * passes unchanged. Bad JSON throws JSONException, which the step's catch prints.
     */
    private fun value(text: String?): Any? =
        if (text != null && text.startsWith("{")) JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
        else text

    @Test
    fun run() {
        // Sends Android log output to stdout so that log lines interleave with the step output.
        ShadowLog.stream = System.out
        val dart = DartApp()
        val plugin = UniMiniProgramPlugin()
        dart.attach(plugin)
        val sdk = DCUniMPSDK.getInstance()
        // Without the calls property this is File(null), which throws before any step runs.
        for (line in File(System.getProperty("calls")).readLines()) {
            // Everything after '#' is a comment, so no step argument can contain '#'.
            val step = line.substringBefore('#').trim()
            if (step.isEmpty()) continue
            println("> $step")
            // The limit keeps the fourth word and everything after it as one piece, so event data
            // may hold spaces: "event A x {"k": 1}" gives the data {"k": 1}.
            val words = step.split(' ', limit = 4)
            try {
                // The step forms are "event appId name [data]", "menu appId itemId", "close
                // appId", "detach", "answer method text" (the answer is always that text as a
                // String) and otherwise "method [argument]". A missing word throws
                // IndexOutOfBoundsException, which is caught below, and an unset SDK callback
                // makes the step do nothing.
                when (words[0]) {
                    "event" -> sdk.eventCallBack?.invoke(words[1], words[2], value(words.getOrNull(3)),
                        DCUniMPJSCallback { println("to mini program ${words[1]}: $it") })
                    "menu" -> sdk.menuCallBack?.invoke(words[1], words[2])
                    "close" -> sdk.uniMPs[words[1]]?.closeUniMP()
                    "detach" -> plugin.onDetachedFromEngine(dart.engine)
                    "answer" -> dart.answers[words[1]] = step.split(' ', limit = 3)[2]
                    else -> println("reply: " + dart.call(words[0], value(step.split(' ', limit = 2).getOrNull(1))))
                }
            } catch (e: Exception) {
                // Only Exceptions are caught here, and the run goes on with the next step.
                println("threw: $e")
            }
            // Runs work posted to the main looper, such as the SDK's wgt release and close
            // callbacks, so the prints below see its effects.
            shadowOf(Looper.getMainLooper()).idle()
            dart.calls.forEach { println("Dart called: $it") }
            dart.calls.clear()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // nextStartedActivity removes each activity it returns, so every start is printed once
            // and the sequence ends at the first null.
            generateSequence { app.nextStartedActivity }.forEach { println("started: ${it.component?.className}") }
            sdk.uniMPs.values.forEach { println("mini program: $it") }
        }
    }
}
