// Stand-in for the WeChat app (sign-in and billing), for Robolectric: installs com.tencent.mm and answers
// the SDK's requests through the SDK's own channel. A login gets a code; a pay request is never paid.
package wechat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

object WechatApp {
  // WeChat's own certificate, as the SDK checks it.
  private val certificate = Regex("308202\\w+").find(javaClass.getResource("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readText())!!.value

  fun install(app: Application, certificate: String = this.certificate) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.tencent.mm"
    signatures = arrayOf(Signature(certificate))
    applicationInfo = ApplicationInfo().apply {
      packageName = "com.tencent.mm"
      metaData = Bundle().apply {
        putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 638067200)
        putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry")
      }
    }
  })

  // Answers the SDK's last request (with the given response or its own); returns the intent it starts.
  fun answer(app: Application, response: BaseResp? = null): Intent {
    val request = shadowOf(app).nextStartedActivity.extras!!
    val bundle = Bundle()
    (response ?: if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
      SendAuth.Resp().apply { code = UUID.randomUUID().toString(); state = request.getString("_wxapi_sendauth_req_state") }
    } else {
      PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
    }).toBundle(bundle)
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(app, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = request.getString("_wxapi_payoptions_callback_classname") ?: "${app.packageName}.wxapi.WXEntryActivity"
      content = "weixin://sendresp?appid=" +
        (request.getString("_wxapi_payreq_appid") ?: request.getString("_mmessage_content")!!.substringAfter("appid="))
      this.bundle = bundle
    })
    return shadowOf(app).nextStartedActivity
  }

  // Creates the activity that the intent names, as Android does.
  @Suppress("UNCHECKED_CAST")
  fun open(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
}
