/*
 * Answers Flutter method-channel calls for the main activity, with kind choosing the method set.
 * Kind 0 shares text; 1 covers backup files, keys and the save location; 2 gives the package name
 * and opens security settings; 3 captures location and opens maps. Any other value reports
 * camera-permission status or opens app settings. In every set an unknown method gets
 * notImplemented. In set 1 most methods go to the activity's RecoveryFiles through submit, and
 * document pickers start through its startPicker with one of its request codes; both receive the
 * Result to answer. Location capture parks its Result on the activity, so only one capture runs at
 * a time.
 */
package app.backup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import callbacks.KeyConfigLoader;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.eldezo.noko.MainActivity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Handles the platform channel calls of the main activity; {@link #kind} selects the channel.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 0: {
                if (!(call.method).equals("share")) {
                    result.notImplemented();
                } else {
                    String text = call.argument("text");
                    // A null text, or a blank one, is refused with
                    // INVALID_SHARE before any chooser opens.
                    if (text != null && !StringsKt.isBlank(text)) {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                        this.activity.startActivity(Intent.createChooser(intent, "Share restock draft"));
                        // Success is sent as soon as the chooser starts, whether or not the user
                        // completes a share.
                        result.success(null);
                    } else {
                        result.error("INVALID_SHARE", "Nothing to share", null);
                    }
                }
                return;
            }
            case 2: {
                String method = call.method;
                if (method.equals("applicationId")) {
                    result.success(this.activity.getPackageName());
                } else if (method.equals("openSecuritySettings")) {
                    // The settings screen starts in its own task.
                    Intent intent = new Intent("android.settings.SECURITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                    // Answers true as soon as the settings screen is launched.
                    result.success(Boolean.TRUE);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 3: {
                String method = call.method;
                if (method.equals("capture")) {
                    // A second capture while one is parked gets LOCATION_BUSY instead of
                    // overwriting the stored Result.
                    if (this.activity.pendingLocationResult != null) {
                        result.error("LOCATION_BUSY", "Location capture is already in progress", null);
                    } else {
                        // The Result is parked before either request starts, so it is in place
                        // whichever way the capture finishes.
                        this.activity.pendingLocationResult = result;
                        // Permission is requested only when neither is granted.
                        // Either location permission alone goes straight to updates.
                        if (this.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                                && this.activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                            // Both permissions are asked for together, tagged with the activity's
                            // locationPermissionRequestCode.
                            this.activity.requestPermissions(
                                    new String[]{"android.permission.ACCESS_FINE_LOCATION",
                                    "android.permission.ACCESS_COARSE_LOCATION"},
                                    this.activity.locationPermissionRequestCode);
                        } else {
                            this.activity.requestLocationUpdates();
                        }
                    }
                } else if (method.equals("openMap")) {
                    Double latitude = call.argument("latitude");
                    Double longitude = call.argument("longitude");
                    if (latitude != null && longitude != null) {
                        double latitudeValue = latitude;
                        // Bounds are inclusive. Latitude 90.0 and longitude -180.0 pass, while a
                        // latitude of 90.5 or a missing value falls through to INVALID_LOCATION.
                        if (-90.0 <= latitudeValue && latitudeValue <= 90.0) {
                            double longitudeValue = longitude;
                            if (-180.0 <= longitudeValue && longitudeValue <= 180.0) {
                                try {
                                    // For 52.5 and 13.4 the URI is "geo:52.5,13.4?q=52.5,13.4",
                                    // with the q part repeating the point as the query.
                                    Intent intent = new Intent("android.intent.action.VIEW",
                                            Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + ","
                                                    + longitude));
                                    this.activity.startActivity(intent);
                                    result.success(null);
                                    return;
                                } catch (Exception exception) {
                                    result.error("MAP_UNAVAILABLE", "No map application is available", null);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached for null coordinates and for values outside the bounds checked
                    // above.
                    result.error("INVALID_LOCATION", "Location is unavailable", null);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 1: {
                RecoveryFiles folderPicker = this.activity.folderPicker;
                SharedPreferences prefs = folderPicker.prefs;
                switch (call.method) {
                    case "encrypt":
                        // The BackupTask number follows the method: decrypt 0, readSaved 1,
                        // storeKeyConfiguration 2, prepareKey 3, releaseKey 4, keyRecoveryRequest
                        // 5, acceptRecoveredKey 6, encrypt 7. Only readSaved and
                        // storeKeyConfiguration pass the call ahead of folderPicker.
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 7));
                        return;
                    case "releaseKey":
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 4));
                        return;
                    case "chooseBackup": {
                        int requestCode = folderPicker.createRequestCode;
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        intent.setType("*/*");
                        intent.addCategory("android.intent.category.OPENABLE");
                        // Grants read access to the chosen document.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        folderPicker.startPicker(requestCode, intent, result);
                        return;
                    }
                    case "chooseFolder": {
                        int requestCode = folderPicker.openRequestCode;
                        // OPEN_DOCUMENT_TREE lets the user pick a whole directory rather than one
                        // file.
                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                        // The read, write, persistable and prefix URI grants cover the chosen tree
                        // and everything under it.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        folderPicker.startPicker(requestCode, intent, result);
                        return;
                    }
                    case "prepareKey":
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 3));
                        return;
                    case "readSaved":
                        folderPicker.submit(result, new BackupTask(call, folderPicker, 1));
                        return;
                    case "acceptRecoveredKey":
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 6));
                        return;
                    case "loadKeyConfiguration":
                        folderPicker.submit(result, new KeyConfigLoader(folderPicker));
                        return;
                    case "keyRecoveryRequest":
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 5));
                        return;
                    case "save": {
                        String name = call.argument("name");
                        if (name == null) {
                            // A missing name becomes empty, which the pattern below rejects with
                            // INVALID_NAME.
                            name = "";
                        }
                        // The whole name must match. "NOKO-shop_1.nokobak" and "NOKO-a.csv" pass,
                        // while "NOKO-a b.csv", "noko-a.csv", "NOKO-a.CSV" and anything with a
                        // slash fail.
                        if (!Pattern.compile("NOKO-[A-Za-z0-9._-]+\\.(nokobak|csv)").matcher(name).matches()) {
                            result.error("INVALID_NAME", "Invalid backup name.", null);
                            return;
                        }
                        File requireProtectedFile;
                        try {
                            // Any exception while resolving the source, whatever its cause, is
                            // reported as INVALID_FILE.
                            requireProtectedFile = folderPicker.requireProtectedFile(call.argument("source"));
                        } catch (Exception exception) {
                            result.error("INVALID_FILE", "No file was prepared.", null);
                            return;
                        }
                        // Without an explicit request to pick a file, write directly to Downloads or the chosen folder.
                        if (!Boolean.TRUE.equals(call.argument("chooseFile"))
                                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || prefs.contains("folder"))) {
                            folderPicker.submit(result, new BackupWriter(folderPicker, requireProtectedFile, name, 0));
                            return;
                        }
                        // The prepared file and name are kept on folderPicker, as the picker
                        // intent carries only the suggested title.
                        folderPicker.pendingFile = requireProtectedFile;
                        folderPicker.pendingName = name;
                        int requestCode = folderPicker.saveRequestCode;
                        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                        // The CSV type is chosen when the name ends in .csv. Any other name gets a generic binary type.
                        intent.setType(StringsKt.endsWith(name, ".csv", false) ? "text/csv" : "application/octet-stream");
                        intent.addCategory("android.intent.category.OPENABLE");
                        // EXTRA_TITLE only suggests the name; the user may change it in the
                        // picker.
                        intent.putExtra("android.intent.extra.TITLE", name);
                        folderPicker.startPicker(requestCode, intent, result);
                        return;
                    }
                    case "storeKeyConfiguration":
                        folderPicker.submit(result, new BackupTask(call, folderPicker, 2));
                        return;
                    case "decrypt":
                        folderPicker.submit(result, new BackupTask(folderPicker, call, 0));
                        return;
                    case "automatic":
                        // Dropping the stored folder sends later direct saves to Downloads on
                        // Android 10 and later. Earlier versions then go through the save picker.
                        prefs.edit().remove("folder").remove("folderLabel").apply();
                        result.success(Boolean.TRUE);
                        return;
                    case "location": {
                        // Reports whether the "folder" key is stored, together with the label
                        // shown for the save location.
                        Boolean folderSelected = prefs.contains("folder");
                        Pair pair = new Pair("folderSelected", folderSelected);
                        String label = prefs.getString("folderLabel", null);
                        // The label falls back to the Downloads wording whenever no folderLabel is
                        // stored.
                        result.success(MapsKt.mapOf(pair, new Pair("label", label != null ? label : "Downloads / NOKO Backups")));
                        return;
                    }
                    default:
                        break;
                }
                // An unmatched method leaves the switch by break and gets notImplemented.
                result.notImplemented();
                return;
            }
            default: {
                String method = call.method;
                if (method.equals("isPermanentlyDenied")) {
                    // Any state other than granted counts as denied.
                    boolean denied = this.activity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED;
                    int sdk = Build.VERSION.SDK_INT;
                    boolean showRationale;
                    if (sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS",
                            "android.permission.CAMERA")) {
                        showRationale = false;
                    } else if (sdk >= 32) {
                        showRationale = this.activity.shouldShowRequestPermissionRationale("android.permission.CAMERA");
                    } else if (sdk == 31) {
                        // On API 31 the rationale is read from the package manager through reflection.
                        try {
                            PackageManager packageManager = this.activity.getApplication().getPackageManager();
                            Class[] clsArr = new Class[] { String.class };
                            showRationale = (Boolean) PackageManager.class
                                    .getMethod("shouldShowRequestPermissionRationale", clsArr)
                                    .invoke(packageManager, "android.permission.CAMERA");
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException exception) {
                            // If the reflective call cannot be made or throws, the activity's own
                            // check is used instead.
                            showRationale = this.activity.shouldShowRequestPermissionRationale(
                                    "android.permission.CAMERA");
                        }
                    } else {
                        showRationale = this.activity.shouldShowRequestPermissionRationale("android.permission.CAMERA");
                    }
                    // Denied with no rationale to show means the user will not be asked again.
                    result.success(denied && !showRationale);
                } else if (method.equals("openApplicationSettings")) {
                    // The package URI points the details screen at this app, and
                    // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", this.activity.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.activity.startActivity(intent);
                    // Success means the settings screen was started, not that the user changed
                    // anything.
                    result.success(Boolean.TRUE);
                } else {
                    result.notImplemented();
                }
                return;
            }
        }
    }
}
