/*
 * Bridges a Flutter app and the uni mini program SDK (DCUniMPSDK) on Android. Dart calls arrive on
 * the "uni_mini_program_plugin" channel, and onMethodCall dispatches them to open, show, hide and
 * notify mini programs. initUniAppSDK registers SDK callbacks that forward mini program events
 * back over the same channel and return Dart's replies to the mini program. Open handles are kept
 * by appId in mapOfIUniMPS, which the open paths, the close and event callbacks, and engine detach
 * all share. The channel and application context exist only after engine attach, and the activity
 * only while one is attached.
 */
package com.galvovex.unimp.uni_mini_program_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import io.dcloud.common.adapter.util.Logger
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.sdk.MenuActionSheetItem
import io.dcloud.feature.unimp.DCUniMPJSCallback
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import org.json.JSONObject

/**
 * Lives for one engine attachment; both Dart-to-native calls and native-to-Dart events go through
 * the single channel field.
 */
class UniMiniProgramPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private var channel : MethodChannel? = null
  /**
   * Set on engine attach; used to initialize the SDK, as the fallback context for opening and to
   * start the host activity.
   */
  private var applicationContext : Context?=null
  /**
   * Preferred context for remote opens and the activity class that safeLaunchHost brings back to
   * the front; null between the activity detach and reattach callbacks.
   */
  private var mActivity: Activity? = null
  /**
   * Key is nullable because call.argument returns String?; opening the same appId again replaces
   * the earlier handle under that key.
   */
  private val mapOfIUniMPS: MutableMap<String?,IUniMP> = mutableMapOf<String?, IUniMP>()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    // The channel name must match the one the Dart side uses, or no call reaches onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "uni_mini_program_plugin")
    channel!!.setMethodCallHandler(this)
  }

  /**
   * Every handled method replies success(true), except an open that throws before it starts, which
   * replies an error. Otherwise the reply never tells the Dart side whether the mini program was found.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Unknown method names fall through to notImplemented.
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }

      "initUniAppSDK"->{
          // Registers the close and event callbacks; mini programs opened before this call have no
          // event forwarding, and closing them does not remove their map entries.
          initUniAppSDK()
          result.success(true)
      }

      "hideUniApp"->{
          
          //隐藏小程序版本
          val uniMP = call.arguments?.let { mapOfIUniMPS[it.toString()] }
          // Here the whole argument is the appId, not a map; an unknown or null id does nothing
          // and still replies success.
          uniMP?.hideUniMP()
          result.success(true)
      }

      "showUniApp"->{
          val uniMP = call.arguments?.let { mapOfIUniMPS[it.toString()] }
          uniMP?.showUniMP()
          result.success(true)
      }

      "openUniApp" -> {
          try {
              // Unlike hide and show, this reads appId from a map argument; a missing key passes
              // null to the SDK.
              val appId = call.argument<String>("appId")
              // Uses the application context even when an activity is attached, unlike the remote
              // path.
              val iuniMP = DCUniMPSDK.getInstance().openUniMP(applicationContext,appId)
              mapOfIUniMPS[appId] = iuniMP;
          } catch (e: Exception) {
              result.error("openUniApp", e.message, null)
              return
          }
          result.success(true)
      }

      //打开远程后台的小程序
      "openRemoteUniApp" -> {
          //远程部署方案
          try {
              // arguments is expected to be JSON object text and uniappPath a page route; any of
              // these may be null.
              val appId = call.argument<String>("appId")
              val wgtPath = call.argument<String>("wgtPath")
              val uniappPath = call.argument<String>("uniappPath")
              val arguments = call.argument<String>("arguments")
              // wgtPath is the package file the SDK releases into the run path for appId before
              // opening.
              val releaseConfig = UniMPReleaseConfiguration()
              releaseConfig.wgtPath = wgtPath
              //wgt解压密码
              releaseConfig.password = "YOUR_WGT_PASSWORD"
              // The release callback runs later, so result.success below answers before anything
              // opens. The outer catch only sees exceptions thrown before the release starts, and
              // replies them as an error.
              DCUniMPSDK.getInstance().releaseWgtToRunPath(
                  appId,
                  releaseConfig
              ) { code, pArgs ->
                  if(code == 1){
                      //开放小程序
                      try {
                          //拓展参数启动小程序
                          val uniMPOpenConfiguration = UniMPOpenConfiguration()
                          //启动图白天/黑夜模式自动适配
                          uniMPOpenConfiguration.extraData.put("darkmode", "auto")
                          if (!arguments.isNullOrEmpty()) {
                              // Each top-level key is copied into extraData beside "darkmode", and
                              // a "darkmode" key in the text replaces "auto"; for example {"id":7}
                              // gives extraData {darkmode: auto, id: 7}. Text that is not valid
                              // JSON throws here, and the catch below only prints it, so nothing
                              // opens.
                              val jsonObj = JSONObject(arguments)
                              val jsonKeys = jsonObj.keys()
                              while (jsonKeys.hasNext()) {
                                  val key = jsonKeys.next()
                                  val value = jsonObj.get(key)
                                  //填充小程序的参数
                                  uniMPOpenConfiguration.extraData.put(key, value)
                              }
                          }
                          if(uniappPath != null){
                            // The raw text is appended unencoded: uniappPath "pages/index/index"
                            // with {"id":7} gives "pages/index/index?arguments={"id":7}", and null
                            // arguments gives "arguments=null".
                            uniMPOpenConfiguration.path = "$uniappPath?arguments=${arguments}"//打开的页面,路径参考页面路由
                          }
                          // Falls back to the application context when no activity is attached;
                          // the empty JSONObject is passed as the last argument.
                          val uniMP =
                              DCUniMPSDK.getInstance().openUniMPForX(mActivity ?: applicationContext, appId, uniMPOpenConfiguration,JSONObject())
                          // Stored under the same appId the release used, so hide, show and login
                          // calls can find it.
                          mapOfIUniMPS[appId] = uniMP
                      } catch (e: Exception) {
                          // Dart has already received success by this point and learns nothing of
                          // this failure.
                          e.printStackTrace()
                      }
                  }else{
                      // Any release code other than 1 takes this branch.
                      Logger.e("${appId}释放wgt失败")

                      //释放wgt失败时直接打开小程序
                      try {
                          //拓展参数启动小程序
                          val uniMPOpenConfiguration = UniMPOpenConfiguration()
                          //启动图白天/黑夜模式自动适配
                          uniMPOpenConfiguration.extraData.put("darkmode", "auto")
                          // This fallback ignores uniappPath and arguments and opens a fixed page
                          // with fixed parameters.
                          uniMPOpenConfiguration.arguments.put("action1", "12345678")
                          //打开的页面,路径参考页面路由
                          uniMPOpenConfiguration.path = "pages/login/login?action=666"
                          val iUniMP =
                              DCUniMPSDK.getInstance().openUniMP(mActivity ?: applicationContext, appId, uniMPOpenConfiguration)
                          // Replaces any earlier handle for this appId, as the success branch
                          // does.
                          mapOfIUniMPS[appId] = iUniMP

                      } catch (e: Exception) {
                          e.printStackTrace()
                      }
                  }


              }
          } catch (e: Exception) {
              e.printStackTrace()
              // Only exceptions raised before the release is scheduled reach here.
              result.error("openRemoteUniApp", e.message, null)
              return
          }
          result.success(true)
      }

      "logoutUniApp" -> {
          //退出登录后通知已经打开的小程序
          for (mp in mapOfIUniMPS.values){
              if(mp!=null){
                  // Only running mini programs receive the event, and its data is an empty string.
                  if(true == mp.isRuning){
                      mp.sendUniMPEvent("onLogout", "")//用户在宿主App内退出登录
                  }
              }
          }
          result.success(true)
      }
      "loginCallBack" -> {
          // Counterpart of the "login" event below: once Dart finishes its login flow, it calls
          // this to return to the mini program with the user data.
          val appId = call.argument<String>("appId")
          //进入小程序
          mapOfIUniMPS[appId]?.showUniMP()

          //登录成功
          val uniMP = mapOfIUniMPS[appId]
          // userInfo must be JSON object text, or getJsonResult throws and this call never
          // replies; {"name":"a"} becomes {"code":0,"result":{"name":"a"}}. The same payload goes
          // out under both event names.
          uniMP?.sendUniMPEvent("onLogin",UniAppResultUtils.getJsonResult(call.argument("userInfo")))//用户在宿主App内登录

          uniMP?.sendUniMPEvent("login",UniAppResultUtils.getJsonResult(call.argument("userInfo")))//用户在宿主App内登录

          result.success(true)
      }
      else -> {
          result.notImplemented()
      }
    }
  }

  //SDK初始化
  private fun initUniAppSDK() {
      //创建模块列表
      val menuList: ArrayList<MenuActionSheetItem> = ArrayList()
      //自定义第一颗按钮数据
      val item = MenuActionSheetItem("关于","about")
      // Its id "about" is the value the menu click callback matches.
      menuList.add(item)
      //默认按钮配置设置
      val mDefMenuConfig = DCSDKInitConfig.Builder()
          //显示胶囊按钮
          .setCapsule(true)
          //设置按钮文字size
          .setMenuDefFontSize("16px")
          //设置按钮文字颜色
          .setMenuDefFontColor("#2D2D2D")
          //设置按钮文字粗细
          .setMenuDefFontWeight("normal")
          //允许小程序后台运行
          .setEnableBackground(true)
          //设置menu窗口菜单
          .setMenuActionSheetItems(menuList)
          //创建mDefMenuConfig对象
          .build()

      // Runs with the application context from engine attach, so this plugin must be attached to
      // an engine before initUniAppSDK is called.
      DCUniMPSDK.getInstance().initialize(applicationContext, mDefMenuConfig)
      //菜单事件监听
      DCUniMPSDK.getInstance().setDefMenuButtonClickCallBack { appid, aId ->
          if(aId=="about"){
              // Other menu ids are ignored.
              Logger.e("${appid}点击了关于")
          }
      }
      //关闭事件回调, 小程序关闭后移除记录
      DCUniMPSDK.getInstance().setUniMPOnCloseCallBack { appid ->
          Log.e("unimp","${appid}被关闭了")
          // Keeps the logout and detach loops from reaching closed handles and lets a later open
          // use a fresh entry.
          mapOfIUniMPS.remove(appid)
      }
      //自定义事件监听
      //appId对应小程序id
      //event对应事件名称
      //data对应传递的数据
      //callback为给小程序发送响应的回调
      DCUniMPSDK.getInstance().setOnUniMPEventCallBack{
              // Each event is forwarded to Dart. The Dart reply reaches the mini program through
              // callback; an error or notImplemented answers it with null.
              appId: String, event: String, data: Any?, callback: DCUniMPJSCallback ->
          if(event=="getLocation"){
              // Event names are tested by separate ifs, each matching one name; an event with no
              // branch never invokes callback. For location, the host activity is brought forward
              // and the mini program hidden so Dart can work in the foreground; Dart receives only
              // the appId.
              safeLaunchHost()

              //隐藏小程序版本
              val uniMP = mapOfIUniMPS[appId]
              uniMP?.hideUniMP()
              //启动主页获得位置
              channel?.invokeMethod(
                  "getLocation",
                  appId,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="isLogin"){
              // isLogin is answered by the same Dart method as the getUserInfo event.
              channel?.invokeMethod(
                  "getUserInfo",
                  appId,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="openUniApp"){
              // The mini program's data is passed to Dart unchanged.
              channel?.invokeMethod(
                  "openUniApp",
                  data,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="openNewsDetail"){
              // For data {"id":5} from app "A", Dart gets {"id":5,"uniMPId":"A"}. Data that is not
              // a map sends an empty map, and the host stays in the background.
              var arguments: MutableMap<Any?, Any?> = mutableMapOf()
              if(data!=null&&data is Map<*,*>){
                  safeLaunchHost()
                  val uniMP = mapOfIUniMPS[appId]
                  uniMP?.hideUniMP()
                  arguments = data.toMutableMap()
                  arguments["uniMPId"] = appId
              }
              channel?.invokeMethod(
                  "openNewsDetail",
                  arguments,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="appShare"){
              // The Dart method name differs from the event name.
              channel?.invokeMethod(
                  "uniAppShare",
                  data,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="login"){
              safeLaunchHost()
              //隐藏小程序版本
              val uniMP = mapOfIUniMPS[appId]
              uniMP?.hideUniMP()
              // No Result is passed, so Dart's reply is dropped and callback is not invoked here;
              // the login outcome comes back later through loginCallBack.
              channel?.invokeMethod(
                  "uniAppLogin",
                  appId
              )
          }
          if(event=="getAppMark"){
              // The Dart method name differs from the event name.
              channel?.invokeMethod(
                  "getScheme",
                  appId,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="openMini"){
              // Forwards data unchanged, like openUniApp.
              channel?.invokeMethod(
                  "openMini",
                  data,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="makePhoneCall"){
              // Phone call data goes to Dart as is; the Dart reply or null comes back through
              // callback.
              channel?.invokeMethod(
                  "makePhoneCall",
                  data,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
          if(event=="getUserInfo"){
              // Dart receives the appId and returns the user data, which reaches the mini program
              // through callback.
              channel?.invokeMethod(
                  "getUserInfo",
                  appId,
                  object : MethodChannel.Result {
                      override fun success(result: Any?) {
                          callback.invoke(result)
                      }

                      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                          callback.invoke(null)
                      }

                      override fun notImplemented() {
                          callback.invoke(null)
                      }
                  }
              )
          }
      }
  }

  /**
   * Closes running mini programs before dropping the channel, because their events could no longer
   * reach Dart afterwards.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      for (mp in mapOfIUniMPS.values){
          if(mp!=null){
              if(true == mp.isRuning){
                  mp.closeUniMP()
              }
          }
      }

      channel?.setMethodCallHandler(null)
      // Later event callbacks see a null channel and send nothing.
      channel = null
  }

  //打开宿主App
  fun safeLaunchHost() {
      //安全起见做个非空判断
      if (mActivity != null && applicationContext!=null) {
          // Does nothing unless both an activity and the application context are present. The
          // intent targets the attached activity's class, so with REORDER_TO_FRONT the existing
          // instance is brought forward rather than a new one built.
          val intent: Intent = Intent(applicationContext, mActivity!!.javaClass)
          // NEW_TASK is needed because the intent is started from the application context, not
          // from an activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
          }
          // Does not wait for the activity to appear before the callers go on to hide the mini
          // program.
          applicationContext!!.startActivity(intent)
      }
  }

  // ActivityAware 相关的方法
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
      // mActivity follows the attached activity; the detach callbacks below drop it.
      mActivity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
      // Until reattach, opens use the application context and safeLaunchHost does nothing.
      mActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
      // Replaces the activity that was dropped for the configuration change.
      mActivity = binding.activity
  }

  override fun onDetachedFromActivity() {
      // From here on safeLaunchHost does nothing and opens use the application context.
      mActivity = null
  }
}
