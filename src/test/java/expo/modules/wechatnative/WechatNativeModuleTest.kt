/*
 * Tests WechatNativeModule against WechatApp, a simulated WeChat installed into Robolectric's
 * package manager. WechatApp.answer sends the SDK's response intent for the last request, and the
 * answer is delivered either by creating the entry activity or through the module's new-intent
 * hook. Each promise is then read for its value or its rejection code.
 */
package expo.modules.wechatnative

import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import expo.modules.kotlin.AppContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import wechat.WechatApp

@RunWith(RobolectricTestRunner::class)
class WechatNativeModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val module = host.create(WechatNativeModule())
  /**
   * The six pay fields. Dropping one gives a rejection that names the missing field.
   */
  private val order = listOf("partnerId", "prepayId", "nonceStr", "timeStamp", "package", "sign").associateWith { "1" }

  private fun call(name: String, vararg args: Any?) = host.call(module, name, *args)

  private fun register() = WechatApp.install(app).let { call("registerApp", "wx0123", null).value }

  @Test
  fun registerAppComesFirstAndRefusesAFakeWechat() {
    assertEquals("ERR_WECHAT_NOT_REGISTERED", call("isWXAppInstalled").code)
    // This signature differs from the one the SDK checks, so registerApp resolves false.
    WechatApp.install(app, "00")
    assertEquals(false, call("registerApp", "wx0123", null).value)
    assertEquals(true, register())
    assertEquals(true, call("isWXAppInstalled").value)
  }

  @Test
  fun loginResolvesOnWechatsAnswerAndRejectsADenial() {
    register()
    val login = call("sendAuthRequest", "snsapi_userinfo", "state-1")
    // A second login while the first is still waiting is rejected at once.
    assertEquals("ERR_WECHAT_AUTH_IN_PROGRESS", call("sendAuthRequest", "snsapi_userinfo", "x").code)
    WechatApp.open(WechatApp.answer(app))
    // The simulated answer carries a code and echoes the request's state; errCode stays at its
    // default 0.
    assertEquals(listOf(0, "state-1"), (login.value as Map<*, *>).let { listOf(it["errCode"], it["state"]) })

    val denied = call("sendAuthRequest", "snsapi_userinfo", "state-2")
    WechatApp.open(WechatApp.answer(app, SendAuth.Resp().apply { errCode = ErrCode.ERR_AUTH_DENIED }))
    assertEquals("ERR_WECHAT_AUTH_REJECTED" to "取消微信授权", denied.code to denied.message)
  }

  @Test
  fun payNeedsEveryFieldAndSettlesOnWechatsAnswer() {
    register()
    assertEquals("微信支付参数缺失：sign", call("pay", order - "sign").message)
    val unpaid = call("pay", order)
    // The simulated app answers pay with a user cancel.
    WechatApp.open(WechatApp.answer(app))
    assertEquals("ERR_WECHAT_PAY_REJECTED", unpaid.code)

    val paid = call("pay", order)
    WechatApp.open(WechatApp.answer(app, PayResp().apply { errCode = ErrCode.ERR_OK }))
    assertEquals(0, (paid.value as Map<*, *>)["errCode"])
  }

  @Test
  fun answersArriveAsNewIntentsAndDestroyInterruptsPendingRequests() {
    register()
    val login = call("sendAuthRequest", "snsapi_userinfo", "state-1")
    // The same answer, this time delivered through the module's OnNewIntent hook instead of the
    // entry activity.
    host.newIntent(WechatApp.answer(app))
    assertTrue(login.code == null && login.settled)
    val pendingLogin = call("sendAuthRequest", "snsapi_userinfo", "state-2")
    val pendingPay = call("pay", order)
    // Each pending request is rejected with its own interrupted code.
    host.destroy()
    assertEquals("ERR_WECHAT_AUTH_INTERRUPTED" to "ERR_WECHAT_PAY_INTERRUPTED", pendingLogin.code to pendingPay.code)
  }
}
