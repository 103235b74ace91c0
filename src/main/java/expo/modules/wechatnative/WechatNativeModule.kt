/*
 * Bridges JavaScript calls to the WeChat OpenSDK so an Expo app can register an AppID, check that
 * WeChat is installed, request login authorization and start a payment. `registerApp` must run
 * first: it creates the shared `wxApi` and stores `appId`, and every other function rejects with a
 * not-registered error while `wxApi` is null. Authorization and payment each keep at most one
 * pending promise. That promise is cached before the request is sent and is settled later in
 * `onResp`, when a WeChat result Intent reaches `handleWechatIntent` through `OnNewIntent` or the
 * static `handleIntent`. A failed send triggers at most one re-registration per `registerApp`
 * call, tracked by `isWechatRegistrationRetried`.
 */
package expo.modules.wechatnative

import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class WechatNativeModule : Module(), IWXAPIEventHandler {
  override fun definition() = ModuleDefinition {
    Name("WechatNative")

    // The second argument is ignored. Any throw from `getContext` or the SDK becomes an
    // `ERR_WECHAT_REGISTER_FAILED` rejection instead of escaping.
    AsyncFunction("registerApp") { wxAppId: String, _: String?, promise: Promise ->
      try {
        promise.resolve(registerWechatApp(wxAppId))
      } catch (error: Throwable) {
        promise.reject(ERROR_REGISTER_FAILED, error.message ?: "微信 SDK 注册失败", error)
      }
    }

    AsyncFunction("isWXAppInstalled") { promise: Promise ->
      val api = requireWxApiForPromise(promise) ?: return@AsyncFunction
      promise.resolve(api.isWXAppInstalled)
    }

    AsyncFunction("sendAuthRequest") { scope: String, state: String, promise: Promise ->
      val api = requireWxApiForPromise(promise) ?: return@AsyncFunction
      // A second call is rejected rather than overwriting `pendingAuthPromise`, which would leave
      // the first caller's promise never settled.
      if (pendingAuthPromise != null) {
        promise.reject(ERROR_AUTH_IN_PROGRESS, "已有微信授权请求正在处理中", null)
        return@AsyncFunction
      }

      val request = SendAuth.Req().apply {
        this.scope = scope
        this.state = state
      }

      // 先缓存 promise，再发送请求。
      pendingAuthPromise = promise
      // If sending fails even after the retry, the cached promise is taken out and rejected, so a
      // later call is not blocked by the in-progress check.
      val isSent = sendReqWithRegistrationRetry(api, request)
      if (!isSent) {
        clearPendingAuthPromise()?.reject(
          ERROR_SEND_AUTH_FAILED,
          "微信授权请求发送失败，请检查微信安装状态、开放平台包名和签名配置",
          null
        )
      }
    }

    AsyncFunction("pay") { payParams: Map<String, Any?>, promise: Promise ->
      val api = requireWxApiForPromise(promise) ?: return@AsyncFunction
      if (pendingPayPromise != null) {
        promise.reject(ERROR_PAY_IN_PROGRESS, "已有微信支付请求正在处理中", null)
        return@AsyncFunction
      }

      // A missing required field throws here, before `pendingPayPromise` is set, so no pending pay
      // state is left behind.
      val request = buildPayRequest(payParams)

      // 先缓存 promise，再发起调用，确保回调到达时能找到待完成请求。
      pendingPayPromise = promise
      val isSent = sendReqWithRegistrationRetry(api, request)
      // Logged only for diagnosis. It falls back to an empty string when no options were set.
      val callbackClassName = request.options?.callbackClassName.orEmpty()
      Log.d(LOG_TAG, "pay sendReq result=$isSent callbackClass=$callbackClassName")
      if (!isSent) {
        clearPendingPayPromise()?.reject(
          ERROR_SEND_PAY_FAILED,
          "微信支付请求发送失败，请检查微信开放平台签名、包名或支付参数",
          null
        )
      }
    }

    OnCreate {
      // Keep module instance for Activity intent forwarding
      moduleRef = WeakReference(this@WechatNativeModule)
    }

    OnDestroy {
      // The identity check stops an older instance being destroyed from clearing the reference to
      // a newer one.
      if (moduleRef?.get() === this@WechatNativeModule) {
        moduleRef = null
      }

      // Pending callers are rejected with interrupted errors so their promises do not wait forever
      // once the module is gone.
      rejectPendingAuth("微信授权请求已中断")
      rejectPendingPay("微信支付请求已中断")
    }

    // Forward new intents to the WeChat SDK
    OnNewIntent { intent ->
      handleWechatIntent(intent)
    }
  }

  /**
   * Null until `registerApp` runs. `retryWechatRegistration` replaces it, so code holding an
   * earlier `api` local may still use the old instance.
   */
  private var wxApi: IWXAPI? = null
  private var appId: String = ""
  private var pendingAuthPromise: Promise? = null
  private var pendingPayPromise: Promise? = null
  /**
   * Reset by each `registerApp` and set by `retryWechatRegistration`, which limits automatic
   * re-registration to once per registration.
   */
  private var isWechatRegistrationRetried = false

  private fun getContext(): Context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  //#region app注册

  private fun registerWechatApp(wxAppId: String): Boolean {
    // The AppID is stored first because `retryWechatRegistration` and `buildPayRequest` read it
    // from this field.
    appId = wxAppId
    isWechatRegistrationRetried = false
    wxApi = WXAPIFactory.createWXAPI(getContext().applicationContext, wxAppId, true)
    val isRegistered = wxApi?.registerApp(wxAppId) ?: false
    if (isRegistered) {
      return true
    }

    // Because the retry already registered once, `registerApp` runs twice on the new instance and
    // the second result is returned. The retry also sets the flag, so later send failures will not
    // retry again.
    return retryWechatRegistration()?.registerApp(wxAppId) ?: false
  }

  private fun requireWxApiForPromise(promise: Promise): IWXAPI? {
    val api = wxApi
    if (api == null) {
      promise.reject(ERROR_NOT_REGISTERED, "请先注册微信 AppID 后再调用微信能力", null)
    }
    return api
  }

  //#endregion

  //#region 支付

  private fun buildPayRequest(payParams: Map<String, Any?>): PayReq {
    val request = PayReq()
    // The AppID comes from registration, never from `payParams`.
    request.appId = appId
    request.partnerId = readRequiredPayField(payParams, "partnerId")
    request.prepayId = readRequiredPayField(payParams, "prepayId")
    request.nonceStr = readRequiredPayField(payParams, "nonceStr")
    request.timeStamp = readRequiredPayField(payParams, "timeStamp")
    request.packageValue = readRequiredPayField(payParams, "package")
    request.sign = readRequiredPayField(payParams, "sign")
    request.extData = readOptionalPayField(payParams, "extData")
    // 显式指定回跳 Activity。
    request.options = PayReq.Options().apply {
      // For a package `com.example.app` this yields `com.example.app.wxapi.WXPayEntryActivity`.
      callbackClassName = "${getContext().packageName}.wxapi.WXPayEntryActivity"
    }
    return request
  }

  private fun readRequiredPayField(payParams: Map<String, Any?>, fieldName: String): String {
    // Any non-null value is turned into a string and trimmed. For example, a numeric `timeStamp`
    // of 12345 becomes "12345", while a whitespace-only value counts as missing.
    val fieldValue = payParams[fieldName]?.toString()?.trim().orEmpty()
    if (fieldValue.isEmpty()) {
      throw IllegalArgumentException("微信支付参数缺失：$fieldName")
    }
    return fieldValue
  }

  private fun readOptionalPayField(payParams: Map<String, Any?>, fieldName: String): String? {
    val fieldValue = payParams[fieldName]?.toString()?.trim().orEmpty()
    // Absent, null and blank values all become null.
    return fieldValue.ifEmpty { null }
  }

  //#endregion

  //#region 发送请求

  private fun sendReqWithRegistrationRetry(api: IWXAPI, request: BaseReq): Boolean {
    Log.d(LOG_TAG, "sendReq start type=${request.type} retried=$isWechatRegistrationRetried")
    val isSent = api.sendReq(request)
    // The resend happens only when the first send failed and no retry has been made since the last
    // `registerApp`. For example, fail, re-register, resend: the resend's result is returned, and
    // a later failure returns false directly.
    if (isSent || isWechatRegistrationRetried) {
      return isSent
    }

    return retryWechatRegistration()?.sendReq(request) ?: false
  }

  /**
   * 在首次校验失败时重新创建（仍校验签名）并重新注册。
   */
  private fun retryWechatRegistration(): IWXAPI? {
    // A blank `appId` means registration never stored an ID. Returning null makes callers report
    // failure.
    if (appId.isBlank()) {
      return null
    }

    isWechatRegistrationRetried = true
    wxApi = WXAPIFactory.createWXAPI(getContext().applicationContext, appId, true)
    wxApi?.registerApp(appId)
    return wxApi
  }

  //#endregion

  //#region 返回

  override fun onReq(request: BaseReq) = Unit

  override fun onResp(response: BaseResp?) {
    if (response == null) {
      return
    }

    if (response is SendAuth.Resp) {
      handleAuthResponse(response)
      return
    }

    // A response is also matched by its pay command type, so a pay result that is not a `PayResp`
    // instance still settles the pay promise.
    if (response is PayResp || response.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
      handlePayResponse(response)
    }
  }

  private fun handleAuthResponse(response: SendAuth.Resp) {
    // With nothing pending, for example after an interruption, the response is dropped.
    val promise = clearPendingAuthPromise() ?: return
    val responseMap = mutableMapOf<String, Any?>(
      "errCode" to response.errCode,
      "errStr" to response.errStr,
      "code" to response.code,
      "state" to response.state,
      "url" to response.url,
      "lang" to response.lang,
      "country" to response.country
    )

    // Success resolves with the whole map. Any other code rejects with the same map wrapped in
    // `WechatNativeError`.
    if (response.errCode == BaseResp.ErrCode.ERR_OK) {
      promise.resolve(responseMap)
      return
    }

    promise.reject(
      ERROR_AUTH_REJECTED,
      readWechatAuthErrorMessage(response),
      WechatNativeError(responseMap)
    )
  }

  private fun readWechatAuthErrorMessage(response: SendAuth.Resp): String {
    return when (response.errCode) {
      // Denial and user cancel share one message. Other codes use `errStr`, or the numeric code as
      // text when `errStr` is null.
      BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL -> "取消微信授权"
      else -> response.errStr ?: response.errCode.toString()
    }
  }

  private fun handlePayResponse(response: BaseResp) {
    val promise = clearPendingPayPromise() ?: return
    val responseMap = mutableMapOf<String, Any?>(
      "errCode" to response.errCode,
      "errStr" to response.errStr,
      "openId" to response.openId,
      "transaction" to response.transaction
    )

    if (response is PayResp) {
      // `returnKey` is present only when the response is a `PayResp`.
      responseMap["returnKey"] = response.returnKey
    }

    if (response.errCode == BaseResp.ErrCode.ERR_OK) {
      promise.resolve(responseMap)
      return
    }

    promise.reject(
      ERROR_PAY_REJECTED,
      response.errStr ?: response.errCode.toString(),
      WechatNativeError(responseMap)
    )
  }

  //#endregion

  //#region 内部方法

  private fun clearPendingAuthPromise(): Promise? {
    // Taking and clearing the promise in one step means each promise is settled at most once.
    val promise = pendingAuthPromise
    pendingAuthPromise = null
    return promise
  }

  private fun clearPendingPayPromise(): Promise? {
    val promise = pendingPayPromise
    pendingPayPromise = null
    return promise
  }

  private fun rejectPendingAuth(message: String) {
    clearPendingAuthPromise()?.reject(ERROR_AUTH_INTERRUPTED, message, null)
  }

  private fun rejectPendingPay(message: String) {
    clearPendingPayPromise()?.reject(ERROR_PAY_INTERRUPTED, message, null)
  }

  /**
   * 转发微信回调 Intent (供 module 实例方法使用)
   */
  private fun handleWechatIntent(intent: Intent) {
    // Does nothing before registration. Passing this module as handler routes the parsed result to
    // `onResp`.
    wxApi?.handleIntent(intent, this)
  }

  companion object {
    private const val LOG_TAG = "WechatNative"
    private const val ERROR_NOT_REGISTERED = "ERR_WECHAT_NOT_REGISTERED"
    private const val ERROR_REGISTER_FAILED = "ERR_WECHAT_REGISTER_FAILED"
    private const val ERROR_AUTH_IN_PROGRESS = "ERR_WECHAT_AUTH_IN_PROGRESS"
    private const val ERROR_SEND_AUTH_FAILED = "ERR_WECHAT_SEND_AUTH_FAILED"
    private const val ERROR_AUTH_INTERRUPTED = "ERR_WECHAT_AUTH_INTERRUPTED"
    private const val ERROR_AUTH_REJECTED = "ERR_WECHAT_AUTH_REJECTED"
    private const val ERROR_PAY_IN_PROGRESS = "ERR_WECHAT_PAY_IN_PROGRESS"
    private const val ERROR_SEND_PAY_FAILED = "ERR_WECHAT_SEND_PAY_FAILED"
    private const val ERROR_PAY_INTERRUPTED = "ERR_WECHAT_PAY_INTERRUPTED"
    private const val ERROR_PAY_REJECTED = "ERR_WECHAT_PAY_REJECTED"

    // Static reference to active module instance (set on OnCreate, cleared on OnDestroy)
    private var moduleRef: WeakReference<WechatNativeModule>? = null

    /**
     * 将微信回调 Intent 转发给当前活动的模块实例
     */
    @JvmStatic
    fun handleIntent(intent: Intent) {
      // Does nothing when no live module instance exists.
      moduleRef?.get()?.handleWechatIntent(intent)
    }
  }

  //#endregion
}
