// Stand-in for the WeChat app (a sign-in and billing service), for Robolectric: installs com.tencent.mm so
// that the Open SDK takes it for WeChat, reads the requests that the SDK starts and answers each through
// the SDK's own channel to the app's entry activity. A login gets a code; a pay request is never paid.
package wechat

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.channel.MMessageActV2
import org.robolectric.Shadows.shadowOf
import java.util.UUID

object WechatApp {
  fun install(app: Application) {
    val metaData = Bundle().apply {
      putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 638067200)
      putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry")
    }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature("00"))
      applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm"; this.metaData = metaData }
    })
  }

  fun answer(app: Application, request: Intent): Intent {
    val extras = request.extras!!
    return if (extras.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
      reply(app, request, SendAuth.Resp().apply {
        errCode = BaseResp.ErrCode.ERR_OK
        code = UUID.randomUUID().toString()
        state = extras.getString("_wxapi_sendauth_req_state")
      })
    } else {
      reply(app, request, PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
    }
  }

  // Returns the intent that WeChat's answer starts, for Android (the caller) to deliver.
  fun reply(app: Application, request: Intent, response: BaseResp): Intent {
    val extras = request.extras!!
    val bundle = Bundle()
    response.toBundle(bundle)
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(app, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = extras.getString("_wxapi_payoptions_callback_classname")
        ?: "${app.packageName}.wxapi.WXEntryActivity"
      content = "weixin://sendresp?appid=" +
        (extras.getString("_wxapi_payreq_appid") ?: extras.getString("_mmessage_content")!!.substringAfter("appid="))
      this.bundle = bundle
    })
    return shadowOf(app).nextStartedActivity
  }
}
