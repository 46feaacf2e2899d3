package np.com.geniussystems.flutter_gerp_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity

/**
 * Method "ePayment" on channel "flutter_gerp_plugin" carries the payment map; it starts EPaymentActivity with it
 * and answers with the activity's outcome: resultCode, type and url.
 */
class FlutterGerpPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var pendingResult: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "flutter_gerp_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "ePayment") return result.notImplemented()
        val activity = activity ?: return result.error("NO_ACTIVITY", "No activity to start the payment from", null)
        pendingResult = result
        val intent = Intent(activity, EPaymentActivity::class.java)
        intent.putExtra(EPaymentActivity.ARG_EPAYMENT_STORE, call.arguments as HashMap<*, *>)
        activity.startActivityForResult(intent, REQUEST_EPAYMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_EPAYMENT) return false
        pendingResult?.success(
            hashMapOf("resultCode" to resultCode, "type" to data?.getStringExtra("type"), "url" to data?.getStringExtra("url"))
        )
        pendingResult = null
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activity = null
    }

    companion object {
        const val REQUEST_EPAYMENT = 4721
    }
}
