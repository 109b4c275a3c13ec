package com.eldezo.noko

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import app.auth.AuthHandler
import app.auth.LocalAuthPlugin
import host.FilesDocumentsProvider
import host.MediaDownloadsProvider
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the platform's and Dart's part around MainActivity under Robolectric: registers the
 * stand-ins of stubs/ as the platform would, starts the activity, delivers channel calls through
 * the stand-in messenger and answers pickers and permission requests.
 */
class Host(debuggable: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(FilesDocumentsProvider::class.java, FilesDocumentsProvider.AUTHORITY)
        Robolectric.setupContentProvider(MediaDownloadsProvider::class.java, MediaDownloadsProvider.AUTHORITY)
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        settle()
    }

    /** One answer of a channel call; [onAnswer] sees it when it arrives, now or later. */
    class Answer(val onAnswer: (Answer) -> Unit = {}) : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun success(result: Any?) { kind = "success"; value = result; onAnswer(this) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"; code = errorCode; message = errorMessage; onAnswer(this)
        }
        override fun notImplemented() { kind = "notImplemented"; onAnswer(this) }

        override fun toString() = when (kind) {
            "success" -> "success ${toJson(value)}"
            "error" -> "error $code: $message"
            "notImplemented" -> "not implemented"
            else -> "no answer yet"
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null, answer: Answer = Answer()): Answer {
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.getMessageHandler(channel)
        (handler as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), answer)
        settle()
        return answer
    }

    /** Sends a message; [onReply] sees the reply when it arrives, now or later. */
    @Suppress("UNCHECKED_CAST")
    fun message(channel: String, message: Any?, onReply: (Any?) -> Unit = {}): Any? {
        var reply: Any? = "no reply"
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.getMessageHandler(channel)
        (handler as BasicMessageChannel.MessageHandler<Any?>).onMessage(message) { reply = it; onReply(it) }
        settle()
        return reply
    }

    /** The local authentication state that MainActivity hands its message handlers. */
    val localAuth: LocalAuthPlugin
        get() = (activity.flutterEngine.dartExecutor.binaryMessenger
            .getMessageHandler("dev.flutter.pigeon.local_auth_android.LocalAuthApi.authenticate") as AuthHandler).host as LocalAuthPlugin

    /** Waits for the backup thread's queued work, then runs what the main thread was handed. */
    fun settle() {
        activity.folderPicker!!.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user's answer to the open picker: [uri] with the grant flags a picker gives, or cancel. */
    fun pick(uri: Uri?, flags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = uri?.let { Intent().setData(it).addFlags(flags) }
        shadowOf(activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle()
    }

    private var answeredRequest: Any? = null

    /** Sets a permission, and answers the activity's open permission request as the dialog would. */
    fun permission(name: String, granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(name) else shadowOf(app).denyPermissions(name)
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answeredRequest) return
        answeredRequest = request
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        settle()
    }

    companion object {
        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            is Number, is Boolean -> value.toString()
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${toJson(it.value)}" }
            is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
            else -> JSONObject.quote(value.toString())
        }

        fun fromJson(text: String?): Any? = if (text.isNullOrBlank()) null else plain(JSONTokener(text).nextValue())

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.keys().asSequence().associateWith { plain(value[it]) }
            is JSONArray -> (0 until value.length()).map { plain(value[it]) }
            else -> value
        }

        const val GRANTED = PackageManager.PERMISSION_GRANTED
    }
}
