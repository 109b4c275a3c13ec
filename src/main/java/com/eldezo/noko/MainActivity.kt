/*
 * Hosts the Flutter UI and bridges its method and message channels to native handlers, all
 * registered once in configureFlutterEngine. Folder picking works by having RecoveryFiles keep a
 * pending result, file and name, which onActivityResult takes, clears and then answers, either
 * directly or through a submitted task. Location requests run through the permission callback,
 * requestLocationUpdates and finishLocationRequest, which share pendingLocationResult and
 * locationListener so that each pending Flutter result is answered only once. The owner-review
 * store is reset when the activity stops and released when it is destroyed.
 */
package com.eldezo.noko

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import app.auth.AuthHandler
import app.auth.LocalAuthPlugin
import app.backup.CameraInitTask
import app.backup.ChannelHandler
import app.backup.DeviceAuthorizer
import app.backup.ForwardingHandler
import app.backup.LocationUpdater
import app.backup.OwnerCreditAuthenticator
import app.backup.RecoveryFiles
import app.backup.RemoteShopStore
import callbacks.MultiplexedHandler
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import app.auth.MethodCallRouter
import app.telsarex.backup.BackupKeyStore
import tasks.UriTask

class MainActivity : FlutterFragmentActivity() {
    companion object {
        /**
         * Compared with masked intent flags, where zero means the tested permission bit is absent.
         */
        const val DEFAULT_FLAGS = 0
    }

    /**
     * Holds the single outstanding location call; finishLocationRequest answers it and then clears
     * it.
     */
    @JvmField
    var pendingLocationResult: MethodChannel.Result? = null
    /**
     * The active listener, compared by identity in the timeout to tell whether the same request is
     * still running.
     */
    @JvmField
    var locationListener: LocationUpdater? = null
    /**
     * Only permission results carrying this code are treated as location requests.
     */
    @JvmField
    val locationPermissionRequestCode = 4231
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set in configureFlutterEngine; while it is null, every activity result goes to super.
     */
    @JvmField
    var folderPicker: RecoveryFiles? = null
    @JvmField
    var ownerReview: BackupKeyStore? = null

    /**
     * Two separate RemoteShopStore instances are created, and the two DeviceAuthorizer instances
     * differ only in their boolean flag.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        folderPicker = RecoveryFiles(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "noko/data_recovery").setMethodCallHandler(ChannelHandler(this, 1))
        val staffSecurityStore = RemoteShopStore(this)
        val securityActions = OwnerCreditAuthenticator(this)
        MethodChannel(messenger, "noko/owner_credit_authenticator")
            .setMethodCallHandler(MultiplexedHandler(6, securityActions))
        ownerReview = BackupKeyStore(this, 3)
        MethodChannel(messenger, "noko/staff_security")
            .setMethodCallHandler(MethodCallRouter(4, this, staffSecurityStore))
        val deviceAuthorizationStore = DeviceAuthorizer(this, false)
        MethodChannel(messenger, "noko/device_authorization")
            .setMethodCallHandler(ForwardingHandler(deviceAuthorizationStore, 0))
        val billingDeviceStore = DeviceAuthorizer(this, true)
        MethodChannel(messenger, "noko/billing_device")
            .setMethodCallHandler(ForwardingHandler(billingDeviceStore, 1))
        val remoteShopStorage = RemoteShopStore(this)
        MethodChannel(messenger, "noko/remote_shop_storage")
            .setMethodCallHandler(MultiplexedHandler(7, remoteShopStorage))
        MethodChannel(messenger, "noko/device_security").setMethodCallHandler(ChannelHandler(this, 2))
        MethodChannel(messenger, "noko/restock_location").setMethodCallHandler(ChannelHandler(this, 3))
        MethodChannel(messenger, "noko/camera_permission").setMethodCallHandler(ChannelHandler(this, 4))
        MethodChannel(messenger, "noko/restock_share").setMethodCallHandler(ChannelHandler(this, 0))
        val localAuth = LocalAuthPlugin(
            this,
            getSystemService(KeyguardManager::class.java),
            getSystemService(android.hardware.biometrics.BiometricManager::class.java),
            null,
        )
        // The list index becomes the AuthHandler kind, so reordering these names changes which
        // handler serves each pigeon channel (isDeviceSupported is 0, authenticate is 4).
        listOf("isDeviceSupported", "deviceCanSupportBiometrics", "stopAuthentication", "getEnrolledBiometrics", "authenticate")
            .forEachIndexed { kind, method ->
                BasicMessageChannel<Any?>(messenger, "dev.flutter.pigeon.local_auth_android.LocalAuthApi.$method")
                    .setMessageHandler(AuthHandler(localAuth, kind))
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val picker = folderPicker
        // Only the picker's three request codes are handled here; any other code falls through to
        // super.
        if (picker != null && requestCode in intArrayOf(
                picker.openRequestCode,
                picker.createRequestCode,
                picker.saveRequestCode
            )
        ) {
            // With no pending result, the activity result is consumed silently and not passed to
            // super.
            val result = picker.pendingResult ?: return
            val pendingFile = picker.pendingFile
            val fileName = picker.pendingName
            // Pending state is cleared before branching so that a later result cannot answer the
            // same call twice.
            picker.pendingResult = null
            picker.pendingFile = null
            picker.pendingName = null
            val uri = data?.data
            // Cancelling the picker, or getting no URI back, returns null to Dart rather than an
            // error.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                result.success(null)
                return
            }
            when (requestCode) {
                picker.openRequestCode -> {
                    try {
                        val allowedFlags =
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        // Keeps only the read and write grant bits, so READ|WRITE|PERSISTABLE
                        // becomes READ|WRITE for takePersistableUriPermission.
                        val flags = data!!.flags and allowedFlags
                        // A folder granted without write access raises an exception, which the
                        // catch below reports as FOLDER_ACCESS.
                        if (data.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == DEFAULT_FLAGS)
                            throw IllegalArgumentException("Choose a writable folder.")
                        if (data.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != DEFAULT_FLAGS)
                            picker.activity.contentResolver.takePersistableUriPermission(uri, flags)
                        // The tree URI is converted to a document URI only to query its display
                        // name; the preference stores the tree URI itself.
                        val folderUri = DocumentsContract.buildDocumentUriUsingTree(
                            uri,
                            DocumentsContract.getTreeDocumentId(uri)
                        )
                        val folderLabel = picker.queryDisplayName(folderUri) ?: "Selected folder"
                        picker.prefs.edit().putString("folder", uri.toString())
                            .putString("folderLabel", folderLabel).apply()
                        result.success(mapOf("label" to folderLabel, "folderSelected" to true))
                    } catch (_: Exception) {
                        result.error("FOLDER_ACCESS", "Choose a writable folder that allows continued access.", null)
                    }
                }
                picker.createRequestCode -> picker.submit(result, UriTask(picker, uri))
                // Uses the file and name captured before the pending fields were cleared.
                picker.saveRequestCode -> picker.submit(result, CameraInitTask(pendingFile, fileName, picker, uri, 0))
            }
            // Handled picker results skip super.onActivityResult.
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != locationPermissionRequestCode) return
        // One granted entry is enough, so a granted coarse permission with a denied fine
        // permission still starts updates.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            requestLocationUpdates()
        } else {
            finishLocationRequest(error = "Location permission was not granted")
        }
    }

    override fun onStop() {
        // Resets the store on every stop, not just before destruction.
        ownerReview?.reset()
        super.onStop()
    }

    override fun onDestroy() {
        ownerReview?.let {
            it.reset()
            // The static field is cleared only when it holds this activity's store, leaving any
            // other instance in place.
            if (BackupKeyStore.TEST_CHANNEL === it) BackupKeyStore.TEST_CHANNEL = null
            (it.second as Handler).removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    fun finishLocationRequest(
        location: Location? = null,
        error: String? = null
    ) {
        // The listener is unregistered even when no result is pending, so updates never outlive
        // the request.
        locationListener?.let { listener ->
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(listener)
        }
        locationListener = null
        // Later calls, such as a timeout arriving after success, find no result and do nothing.
        val result = pendingLocationResult ?: return
        pendingLocationResult = null
        if (location != null) {
            result.success(
                mapOf(
                    "latitude" to location.latitude,
                    "longitude" to location.longitude
                )
            )
        } else {
            result.error("LOCATION_UNAVAILABLE", error ?: "Location unavailable", null)
        }
    }

    fun requestLocationUpdates() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is preferred, and GPS is used only when network location is
        // disabled.
        val provider = when {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                LocationManager.NETWORK_PROVIDER
            }
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> {
                LocationManager.GPS_PROVIDER
            }
            else -> null
        }
        if (provider == null) {
            finishLocationRequest(error = "Device location is turned off")
            return
        }

        val listener = LocationUpdater(this)
        locationListener = listener
        try {
            locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            // Finishes with a timeout after 15 seconds only if this same listener is still
            // current, so a stale timer cannot end a newer request.
            mainHandler.postDelayed({
                if (locationListener === listener) finishLocationRequest(error = "Location timed out")
            }, 15_000)
        } catch (_: Exception) {
            finishLocationRequest(error = "Location could not be captured")
        }
    }

}
