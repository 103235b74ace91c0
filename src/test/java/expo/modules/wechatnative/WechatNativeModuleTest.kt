package expo.modules.wechatnative

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zalronix.wxapi.WXEntryActivity
import com.zalronix.wxapi.WXPayEntryActivity
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wechat.WechatApp

@RunWith(RobolectricTestRunner::class)
class WechatNativeModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val module = host.create(WechatNativeModule())
  private val payParams = mapOf(
    "partnerId" to "1900000109", "prepayId" to "wx201410272009395522657a690389285100", "nonceStr" to "5K8264ILTKCH16CQ",
    "timeStamp" to "1412000000", "package" to "Sign=WXPay", "sign" to "C380BEC2BFD727A4B6845133519F3AD6"
  )

  private fun register(): Any? {
    WechatApp.install(app)
    return host.call(module, "registerApp", "wx0123456789", null).value
  }

  private fun nextRequest() = shadowOf(app).nextStartedActivity

  @Test
  fun registerAppFallsBackToTheRelaxedCheck() {
    assertEquals(true, register())
  }

  @Test
  fun isWXAppInstalledNeedsRegisterApp() {
    assertEquals("ERR_WECHAT_NOT_REGISTERED", host.call(module, "isWXAppInstalled").code)
    register()
    assertEquals(true, host.call(module, "isWXAppInstalled").value)
  }

  @Test
  fun loginResolvesWithWechatsCode() {
    register()
    val login = host.call(module, "sendAuthRequest", "snsapi_userinfo", "state-1")
    assertEquals("ERR_WECHAT_AUTH_IN_PROGRESS", host.call(module, "sendAuthRequest", "snsapi_userinfo", "state-2").code)
    Robolectric.buildActivity(WXEntryActivity::class.java, WechatApp.answer(app, nextRequest())).create()
    val response = login.value as Map<*, *>
    assertEquals(0, response["errCode"])
    assertEquals("state-1", response["state"])
    assertTrue(response["code"].toString().isNotEmpty())
  }

  @Test
  fun deniedLoginRejects() {
    register()
    val login = host.call(module, "sendAuthRequest", "snsapi_userinfo", "state-1")
    val denied = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED }
    Robolectric.buildActivity(WXEntryActivity::class.java, WechatApp.reply(app, nextRequest(), denied)).create()
    assertEquals("ERR_WECHAT_AUTH_REJECTED", login.code)
    assertEquals("取消微信授权", login.message)
    assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, (login.cause as WechatNativeError).response["errCode"])
  }

  @Test
  fun payNeedsEveryFieldAndSettlesOnWechatsAnswer() {
    register()
    assertEquals("微信支付参数缺失：sign", host.call(module, "pay", payParams - "sign").message)

    val unpaid = host.call(module, "pay", payParams)
    val request = nextRequest()
    assertEquals(
      "com.zalronix.wxapi.WXPayEntryActivity",
      request.getStringExtra("_wxapi_payoptions_callback_classname")
    )
    Robolectric.buildActivity(WXPayEntryActivity::class.java, WechatApp.answer(app, request)).create()
    assertEquals("ERR_WECHAT_PAY_REJECTED", unpaid.code)

    val paid = host.call(module, "pay", payParams)
    val answer = WechatApp.reply(app, nextRequest(), PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
    Robolectric.buildActivity(WXPayEntryActivity::class.java, answer).create()
    assertEquals(0, (paid.value as Map<*, *>)["errCode"])
  }

  @Test
  fun answersArriveAsNewIntentsAndDestroyInterruptsPendingRequests() {
    register()
    val login = host.call(module, "sendAuthRequest", "snsapi_userinfo", "state-1")
    host.newIntent(WechatApp.answer(app, nextRequest()))
    assertEquals(0, (login.value as Map<*, *>)["errCode"])

    val pendingLogin = host.call(module, "sendAuthRequest", "snsapi_userinfo", "state-2")
    val pendingPay = host.call(module, "pay", payParams)
    host.destroy()
    assertEquals("ERR_WECHAT_AUTH_INTERRUPTED", pendingLogin.code)
    assertEquals("ERR_WECHAT_PAY_INTERRUPTED", pendingPay.code)
  }
}
