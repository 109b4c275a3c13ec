/*
 * Routes callbacks from camera, task, Flutter channel, input and zoom APIs to one target object.
 * An integer kind picks how the target is cast and which branch runs in the methods shared by
 * several kinds. Some branches build further instances, such as kind 16, which takes a camera
 * registry's deinit completer during shutdown. reply reads a key-event verdict through a wrapped
 * handler. The method-channel path hosts an owner-code authenticator, which enrolls, seals and
 * verifies a time-based code secret in shared preferences, and a remote shop record store guarded
 * by the store's monitor.
 */
package callbacks;

import android.app.Activity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;


import app.backup.OwnerCreditAuthenticator;
import app.backup.RemoteShopStore;

import arch.ValueFunction;

import camera.CameraEvent;
import camera.CameraEventListener;
import camera.CameraImage;
import camera.CameraRuntime;
import camera.ImageMetadata;
import camera.QueuedImageReader;
import camera.RotationMonitor;
import camera.SurfaceRequestInfo;
import camera.SurfaceRequestListener;

import cameracore.AeState;
import cameracore.AfState;
import cameracore.AwbState;
import cameracore.CameraControlHandle;
import cameracore.CameraInternalHandle;
import cameracore.CameraRegistry;
import cameracore.CaptureMetadata;
import cameracore.FrameReader;
import cameracore.ImageAvailableListener;
import cameracore.ZoomableControl;

import camerapipe.CameraPresenceSource;
import camerapipe.FocusedFrameCollector;

import cameraprovider.BoundCamera;
import cameraprovider.CompletionMapper;

import captureinfo.CaptureImageInfo;

import channel.ReplyHandler;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;

import common.FeatureFlags;
import common.FutureAdapters;
import common.InlineExecutors;
import common.ThreadChecks;

import completer.CompleterResolver;
import completer.FutureCompleter;

import contentinfo.InputContentImpl;

import coroutines.Launcher;
import coroutines.TaskJob;

import app.functions.UnaryFunction;

import futureutil.AsyncTransform;
import futureutil.FuturePropagation;
import futureutil.ImmediateFutures;

import handlers.SuspendTask;

import inputcontent.ContentPayload;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import lambdas.FunctionAdapter;

import listenable.ListenableResult;

import listeners.FrameDiscardListener;

import org.json.JSONException;
import org.json.JSONObject;

import output.SettableResult;
import output.SurfaceOutputHandle;

import pipeline.ImageCaptureStage;
import pipeline.KeyEventResponder;

import queues.FrameRingBuffer;

import scanner.CameraNotReadyException;
import scanner.ScanFailureHandler;
import scanner.ScanResultHandler;
import scanner.ScannerCamera;
import scanner.ScannerPlugin;

import surfaces.SurfaceReleaseCallback;

import tasks.CompletionListener;
import tasks.FailureListener;
import tasks.TaskResult;
import tasks.ValueListener;

import viewcompat.ContentBuilder;
import viewcompat.LegacyContentBuilder;
import viewcompat.ViewContentSupport;

import widgets.ReceivingEditText;

// Implements many callback interfaces at once; kind selects what the target is and how each call is handled.
public final class MultiplexedHandler implements
        AsyncTransform, ValueFunction, CompleterResolver,
        CameraEventListener, ImageAvailableListener, MethodChannel.MethodCallHandler,
        SurfaceRequestListener, ValueListener, CompletionListener,
        FailureListener, ZoomSuggestionOptions.ZoomCallback, ReplyHandler {

    /**
     * Read only by accept, onImageAvailable, attachCompleter and onMethodCall; every other method
     * ignores it and casts the target to its one expected type.
     */
    public final int kind;
    /**
     * Cast on each call to the type the kind implies, so a mismatched kind and target fails with
     * ClassCastException when used.
     */
    public final Object target;

    public MultiplexedHandler(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(final Object o) {
        // Kind 10 passes the value to a scan-result handler; every other kind treats the target as
        // a failure handler.
        switch (kind) {
            case 10:
                ((ScanResultHandler)target).handle(o);
                break;
            default:
                ((ScanFailureHandler)target).handle(o);
                break;
        }
    }

    @Override
    public final ListenableResult apply(final Object o) {
        // Delegates to the wrapped function adapter and casts whatever it returns to a
        // ListenableResult.
        return (ListenableResult)((FunctionAdapter)target).invoke(o);
    }

    @Override
    public final void onImageAvailable(final FrameReader reader) {
        switch (kind) {
            case 5:
                final QueuedImageReader queuedReader = (QueuedImageReader)target;
                // This arrival is counted under the reader's own lock before drainReader pulls
                // frames from the given reader.
                synchronized (queuedReader.lock) {
                    ++queuedReader.pendingCount;
                }
                queuedReader.drainReader(reader);
                return;
            case 15:
                final ImageCaptureStage captureNode = (ImageCaptureStage)target;
                captureNode.getClass();
                // acquireLatestImage may throw IllegalStateException; it is swallowed and the
                // listener simply returns.
                try {
                    final CameraImage image = reader.acquireLatestImage();
                    FeatureFlags.logDebug("CaptureNode", new StringBuilder("OnImageAvailableListener: mCurrentRequest ID = ").append((Object)null).append(", image.isNull = ").append(image == null).toString());
                    // Any image that shows up here is logged as unexpected and closed at once,
                    // after a main-thread check.
                    if (image != (Object)null) {
                        ThreadChecks.checkMainThread();
                        FeatureFlags.logWarning("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image);
                        image.close();
                    }
                    return;
                }
                catch (final IllegalStateException ex) {
                    return;
                }
            default:
                final FocusedFrameCollector collector = (FocusedFrameCollector) target;
                Intrinsics.checkNotNullParameter(reader, "reader");
                try {
                    // Null when no frame is ready, in which case nothing happens.
                    final CameraImage image2 = reader.acquireLatestImage();

                    if (image2 != null) {
                        final FrameRingBuffer buffer = collector.ringBuffer;
                        buffer.getClass();
                        Object evicted = null;

                        final ImageMetadata info = image2.getImageInfo();
                        // Capture metadata exists only when the image info is a CaptureImageInfo;
                        // any other info counts as unsettled and the frame is dropped.
                        final CaptureMetadata metadata = (info instanceof CaptureImageInfo) ? ((CaptureImageInfo)info).captureResult : null;

                        // Only frames with settled focus, exposure and white balance are buffered
                        if (metadata == null || metadata.getAfState() != AfState.LOCKED_FOCUSED && metadata.getAfState() != AfState.PASSIVE_FOCUSED || metadata.getAeState() != AeState.CONVERGED || metadata.getAwbState() != AwbState.CONVERGED) {
                            ((FrameDiscardListener)buffer.discardListener).getClass();
                            // Rejected frames are closed here and never reach the buffer.
                            image2.close();
                        } else {
                            synchronized (buffer.lock) {
                                // Caps the buffer at three: with three queued, removeOldest runs
                                // before the new frame is pushed to the front, so the count stays
                                // at three.
                                if (((ArrayDeque) buffer.frames).size() >= 3) {
                                    evicted = buffer.removeOldest();
                                }
                                ((ArrayDeque) buffer.frames).addFirst(image2);
                            }
                            // The evicted frame is closed outside the buffer lock, and only when
                            // the buffer has a discard listener.
                            if ((FrameDiscardListener)buffer.discardListener != null && evicted != null) {
                                ((CameraImage)evicted).close();
                            }
                        }
                    }
                }
                catch (final IllegalStateException ex2) {
                    // A failed acquire skips this frame, and the error is logged only when error
                    // logging is enabled.
                    if (FeatureFlags.errorsEnabled()) Log.e("CXCP", "Failed to acquire latest image");
                }
                return;
        }
    }

    @Override
    public final void onEvent(final CameraEvent event) {
        ((CameraEventListener)target).onEvent(event);
    }

    @Override
    public final void onSurfaceRequested(final SurfaceRequestInfo request) {
        // The producer receives a callback bound to this request, is resized to the requested
        // resolution, and then its surface is fetched and handed back.
        final TextureRegistry.SurfaceProducer surfaceProducer = (TextureRegistry.SurfaceProducer)target;
        Intrinsics.checkNotNullParameter(request, "request");
        (surfaceProducer).setCallback((
                new io.flutter.plugin.editing.a_2(10, request)));
        final Size resolution = request.resolution;
        (surfaceProducer).setSize(resolution.getWidth(), resolution.getHeight());
        final Surface surface = (surfaceProducer).getSurface();
        Intrinsics.checkNotNullExpressionValue(surface, "getSurface(...)");
        // A new single-thread executor is created for every request and given to provideSurface
        // along with a release callback for this surface.
        final Executor executor = (Executor)Executors.newSingleThreadExecutor();
        request.provideSurface(surface, executor, new SurfaceReleaseCallback(1, surface));
    }

    /**
     * Turns an IME content commit into a receive-content call on the target edit text and returns
     * whether it went through.
     */
    public final boolean commitContent(final ContentPayload inputContentInfo, final int flags, Bundle bundle) {
        final Object target = this.target;
        // On API 25 or later with flag bit 0x1 set, read permission is requested first, and the
        // commit returns false if that throws.
        if (Build.VERSION.SDK_INT >= 25 && (flags & 0x1) != 0x0) {
            try {
                ((InputContentImpl) inputContentInfo.impl).requestPermission();
            }
            catch (final Exception ex) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", (Throwable)ex);
                return false;
            }
            final Parcelable parcelable = (Parcelable) ((InputContentImpl) inputContentInfo.impl).unwrap();
            // The caller's extras are copied, not changed, before the unwrapped content info is
            // added under the androidx key.
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }

        InputContentImpl info = (InputContentImpl) inputContentInfo.impl;
        ClipData clip = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));

        ContentBuilder builder;
        // API 31 and up use the platform-backed payload, and older versions fill the legacy
        // builder; both use source value 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new ContentPayload(clip, 2);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clip;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(info.getLinkUri());
        builder.setExtras(bundle);

        // A null remainder from performReceiveContent means the content was fully taken, which
        // gives true.
        return ViewContentSupport.performReceiveContent((ReceivingEditText)target, builder.build()) == null;
    }

    @Override
    public final void reply(final Object o) {
        // The target is another handler whose own target is the key-event responder.
        final MultiplexedHandler multiplexedHandler = (MultiplexedHandler)target;
        // Stays false when the reply is null or has no readable boolean handled field; a JSON
        // error is only logged, and onHandled is still called.
        boolean handled = false;
        if (o != null) {
            try {
                handled = ((JSONObject)o).getBoolean("handled");
            }
            catch (final JSONException ex) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + ex);
            }
        }
        ((KeyEventResponder)multiplexedHandler.target).onHandled(handled);
    }

    /**
     * Each kind wires the completer into its target and returns a label naming the future.
     */
    @Override
    public final Object attachCompleter(final FutureCompleter completer) {
        final Object target = this.target;

        switch (kind) {
            case 3:
                // Shutdown cancels the init task, stops rotation monitoring and deinitializes the
                // camera registry, then passes the result on to the completer.
                final CameraRuntime runtime = (CameraRuntime)target;
                runtime.initTask.cancel();
                // isInitialized keeps the lazy monitor from being created just to shut it down.
                if (runtime.rotationMonitor.isInitialized()) {
                    final RotationMonitor monitor = (RotationMonitor)runtime.rotationMonitor.getValue();
                    synchronized (monitor.lock) {
                        monitor.orientationListener.disable();
                        monitor.listeners.clear();
                        monitor.lastRotation = -1;
                    }
                }
                final CameraRegistry registry = runtime.cameraRegistry;

                ListenableResult future;

                synchronized (registry.lock) {
                    // With no cameras, a stored deinit future is reused, or else an already
                    // completed null result is used and nothing is stored.
                    if (registry.cameras.isEmpty()) {
                        future = ((registry.deinitFuture != null) ? registry.deinitFuture : ImmediateFutures.NULL_RESULT);
                    }
                    else {
                        // Otherwise a pending deinit future is reused, or a new one is made whose
                        // completer a kind 16 handler stores on the registry. Each camera is then
                        // moved to the releasing set and released, with a listener on the direct
                        // executor.
                        future = ((registry.deinitFuture != null) ? registry.deinitFuture : FutureAdapters.fromResolver(new MultiplexedHandler(16, registry)));
                        registry.deinitFuture = (future);
                        registry.releasingCameras.addAll(registry.cameras.values());

                        for (final CameraInternalHandle camera : (Collection<CameraInternalHandle>) registry.cameras.values()) {
                            final ListenableResult release = camera.release();
                            final ShutdownListener releaseListener = new ShutdownListener(27, registry, camera);
                            final Executor directExecutor = InlineExecutors.direct();
                            release.addListener(directExecutor, releaseListener);
                        }
                        // The map is cleared while the lock is still held, so a second shutdown
                        // finds it empty and receives the stored deinit future.
                        registry.cameras.clear();
                    }
                }
                final ShutdownListener shutdownListener = new ShutdownListener(7, runtime, completer);
                // The completer is reached through a listener that runs on the camera executor
                // once the registry future finishes.
                future.addListener(runtime.cameraExecutor, shutdownListener);
                return "CameraX shutdownInternal";
            case 16:
                final CameraRegistry repository = (CameraRegistry) target;
                // Only stores the completer, under the registry lock.
                synchronized (repository.lock) {
                    repository.deinitCompleter = completer;
                }
                return "CameraRepository-deinit";
            case 18:
                ((TaskJob)target).onCompletion(new FunctionAdapter(10, completer));
                return "Job.asListenableFuture";
            case 19:
                final CameraPresenceSource presence = (CameraPresenceSource) target;
                // Launches a suspend task in the presence source's scope, which receives the
                // completer.
                Launcher.launch(presence.scope, null, new SuspendTask(presence, completer, null, 7), 3);
                return "FetchData for PipeCameraPresence0";
            case 21:
                final ListenableResult source = (ListenableResult)target;
                // Passes the source's outcome to the completer on the direct executor; the false
                // flag matches the label's claim that cancellation is not propagated.
                FuturePropagation.propagate(false, source, completer, InlineExecutors.direct());
                return "nonCancellationPropagating[" + source + "]";
            case 23:
                final SettableResult settable = (SettableResult) target;
                settable.completer = completer;
                return "SettableFuture hashCode: " + settable.hashCode();
            default:
                ((SurfaceOutputHandle)target).closeCompleter = completer;
                return "SurfaceOutputImpl close future complete";
        }
    }

    @Override
    public final void onComplete(final TaskResult task) {
        // Closes the barcode scanner once the task completes, whatever the outcome.
        final BarcodeScanner barcodeScanner = (BarcodeScanner)target;
        Intrinsics.checkNotNullParameter(task, "it");
        (barcodeScanner).close();
    }

    @Override
    public final void onFailure(final Exception ex) {
        final UnaryFunction unaryFunction = (UnaryFunction)target;
        // Falls back to toString when there is no localized message, so the function always
        // receives a non-null string.
        String localizedMessage = ex.getLocalizedMessage();
        if (localizedMessage == null) {
            localizedMessage = ex.toString();
        }
        (unaryFunction).apply(localizedMessage);
    }

    @Override
    public final void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        switch (kind) {
            case 6:
                // Owner-code authenticator: each method replies once through result, and any
                // exception in any branch becomes the same OWNER_CODE error, which hides which
                // step failed.
                final OwnerCreditAuthenticator ownerCreditAuthenticator = (OwnerCreditAuthenticator)target;
                Intrinsics.checkNotNullParameter(call, "call");
                final Activity activity = ownerCreditAuthenticator.activity;
                final SharedPreferences prefs = ownerCreditAuthenticator.prefs;

                try {
                    final String methodName = (String) call.method;
                    switch (methodName) {
                        case "beginEnrollment":
                            // Any pending session is cleared before a new 20-byte random secret is
                            // made; it expires 120000 ms later on the elapsed-realtime clock.
                            ownerCreditAuthenticator.clearSession();
                            final byte[] secretBytes = new byte[20];
                            new SecureRandom().nextBytes(secretBytes);
                            ownerCreditAuthenticator.secret = secretBytes;
                            ownerCreditAuthenticator.secretExpiry = SystemClock.elapsedRealtime() + 120_000L;
                            // Records whether FLAG_SECURE was
                            // already set before forcing it on, so the secret stays out of
                            // screenshots.
                            final int secureFlag = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
                            ownerCreditAuthenticator.secureWindowPreset = secureFlag != 0;
                            ownerCreditAuthenticator.secureWindowSet = true;

                            final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

                            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                            // Base32-encode the secret for the otpauth URI
                            final StringBuilder sb = new StringBuilder();
                            int count5bit = 0, bitBuffer = 0;
                            for (int j = 0; j < 20; j++) {
                                // Bits are added 8 at a time and 5-bit groups are taken from the
                                // top. For example, first byte 0xFF gives buffer 255 and count 8,
                                // which emits (255 >> 3) & 31 = 31 and leaves count 3. Int
                                // overflow does no harm because at most 12 low bits are ever read.
                                bitBuffer = bitBuffer << 8 | (secretBytes[j] & 0xFF);
                                count5bit += 8;
                                while (count5bit >= 5) {
                                    count5bit -= 5;
                                    sb.append(alphabet.charAt((bitBuffer >> count5bit) & 0x1F));
                                }
                            }
                            // Leftover bits are left-aligned into one last character; 20 bytes are
                            // 160 bits, which make exactly 32 characters with nothing left over.
                            if (count5bit > 0) sb.append(alphabet.charAt((bitBuffer << (5 - count5bit)) & 0x1F));
                            final String secret = sb.toString();
                            Intrinsics.checkNotNullExpressionValue(secret, "toString(...)");
                            // The secret leaves only inside an otpauth TOTP URI with SHA1, 6
                            // digits and a 30-second period, and stays pending in memory until a
                            // later clearSession.
                            result.success("otpauth://totp/NOKO:Owner%20credit?secret=" + secret + "&issuer=NOKO&algorithm=SHA1&digits=6&period=30");
                            return;
                        case "confirmEnrollment":
                            final byte[] pendingSecret = ownerCreditAuthenticator.secret;
                            // Confirmation needs a pending secret that has not expired, and a
                            // missing code argument is checked as an empty string.
                            if (pendingSecret == null) throw new IllegalStateException();
                            if (SystemClock.elapsedRealtime() >= ownerCreditAuthenticator.secretExpiry) throw new IllegalStateException("Check failed.");
                            final String codeArg = (String) call.argument("code");
                            final long step = ownerCreditAuthenticator.verifyCode(pendingSecret, codeArg == null ? "" : codeArg);
                            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            // With no IV given, the provider generates
                            // one, and it is saved next to the ciphertext.
                            cipher.init(Cipher.ENCRYPT_MODE, ownerCreditAuthenticator.loadOrCreateKey());
                            final byte[] doFinal = cipher.doFinal(pendingSecret);
                            // A fresh random enrollment id is written with the sealed secret and
                            // the IV, both Base64 without line wraps, in a single commit; a failed
                            // commit throws and becomes an error.
                            final String uuid = UUID.randomUUID().toString();
                            Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                            final SharedPreferences.Editor edit = prefs.edit()
                                    .putString("sealed", Base64.encodeToString(doFinal, Base64.NO_WRAP))
                                    .putString("enrollment_id", uuid)
                                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
                            if (!edit.commit()) throw new IllegalStateException("Check failed.");
                            // The session is cleared only after storage succeeds, so a failed
                            // confirmation keeps the pending secret for a retry until it expires.
                            ownerCreditAuthenticator.clearSession();
                            result.success(MapsKt.mapOf(new Pair("step", (Long)step), new Pair("enrollmentId", (Object)uuid)));
                            return;
                        case "verify":
                            // Verification decrypts the sealed secret with the stored key and IV.
                            // A missing IV, sealed value or enrollment id fails as OWNER_CODE, and
                            // so does a GCM tag mismatch thrown by doFinal.
                            final Cipher decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                            final SecretKey key = ownerCreditAuthenticator.loadOrCreateKey();
                            final String ivText = prefs.getString("iv", (String)null);
                            if (ivText == null) throw new IllegalStateException();
                            final byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
                            final GCMParameterSpec params = new GCMParameterSpec(128, iv);
                            // Decryption uses a 128-bit authentication tag and the IV
                            // saved at enrollment.
                            decryptCipher.init(Cipher.DECRYPT_MODE, key, params);
                            final String sealedText = prefs.getString("sealed", (String)null);
                            if (sealedText == null) throw new IllegalStateException();
                            final byte[] sealedBytes = Base64.decode(sealedText, Base64.NO_WRAP);

                            final byte[] secret2 = decryptCipher.doFinal(sealedBytes);
                            // The finally block zeroes the plaintext whether verifyCode returns or
                            // throws.
                            try {
                                Intrinsics.checkNotNull((Object)secret2);
                                final String enteredCode = (String) call.argument("code");
                                final long verifiedStep = ownerCreditAuthenticator.verifyCode(secret2, enteredCode == null ? "" : enteredCode);
                                final Pair stepPair = new Pair("step", Long.valueOf(verifiedStep));
                                final String enrollmentId = prefs.getString("enrollment_id", (String) null);
                                if (enrollmentId == null) throw new IllegalStateException();

                                result.success(MapsKt.mapOf(
                                        stepPair,
                                        new Pair("enrollmentId", enrollmentId)
                                ));
                            }
                            finally {
                                Intrinsics.checkNotNull(secret2);
                                // Wipe the decrypted secret from memory
                                ArraysKt.fill(secret2, (byte) 0, 0, secret2.length);
                            }
                            return;
                        case "cancelEnrollment":
                            // Drops only the pending session; any stored enrollment stays.
                            ownerCreditAuthenticator.clearSession();
                            result.success((Object)null);
                            return;
                        case "disable":
                            ownerCreditAuthenticator.clearSession();
                            // Clears the session, then removes all three stored keys in one
                            // commit; a failed commit becomes an error.
                            if (!prefs.edit().remove("sealed").remove("iv").remove("enrollment_id").commit()) {
                                throw new IllegalStateException("Check failed.");
                            }
                            result.success((Object)null);
                            return;
                        case "isEnrolled":
                            // Enrollment is judged only by whether the sealed key exists.
                            result.success(prefs.contains("sealed"));
                            return;
                        case "enrollmentId":
                            // The id is returned only while sealed data exists, and null
                            // otherwise.
                            result.success(prefs.contains("sealed") ? prefs.getString("enrollment_id", (String)null) : null);
                            return;
                        default:
                            result.notImplemented();
                            return;
                    }
                }
                catch (final Exception ex) {
                    result.error("OWNER_CODE", "Owner code could not be verified. Check it or try later.", (Object)null);
                }
                return;
            default:
                // Remote shop store: calls run one at a time on the store object's monitor, and
                // every exception becomes a single REMOTE_STORAGE_UNAVAILABLE error.
                final RemoteShopStore remoteShopStore = (RemoteShopStore)target;
                Intrinsics.checkNotNullParameter((Object)call, "call");
                synchronized (remoteShopStore) {
                   try {
                       final String methodName = (String)call.method;
                       if (methodName.equals("load")) {
                           final JSONObject loadRecord = (JSONObject)remoteShopStore.loadRecord();
                           // Replies with the record as JSON text, or null when no record is
                           // found.
                           result.success(loadRecord != null ? loadRecord.toString() : null);
                       }
                       else if (methodName.equals("store")) {
                           String record = (String) call.argument("record");
                           // A missing record, one longer than 250000 characters, unparseable JSON
                           // or failed pairing validation all stop the call before the record is
                           // saved with the current wall-clock time.
                           if (record == null) throw new IllegalStateException("INPUT_INVALID");
                           if (record.length() > 250000) throw new IllegalStateException("Check failed.");
                           final JSONObject jsonObject = new JSONObject(record);
                           RemoteShopStore.validatePairings(jsonObject);
                           remoteShopStore.loadRecord();
                           remoteShopStore.saveRecord((JSONObject) jsonObject, System.currentTimeMillis());
                           result.success((Object)null);
                       }
                       else {
                           result.notImplemented();
                       }
                   }
                    catch (final Exception ex2) {
                       result.error("REMOTE_STORAGE_UNAVAILABLE", "Remote device access could not be verified.", (Object)null);
                   }
                }
                return;
        }
    }

    @Override
    public final boolean setZoom(final float n) {
        // Returns false only when the active camera has no bound camera; a null control is skipped
        // but still gives true, and a null active camera makes checkNotNull throw past this catch.
        final ScannerPlugin plugin = (ScannerPlugin)target;
        try {
            final ScannerCamera scannerCamera = plugin.activeCamera;
            Intrinsics.checkNotNull(scannerCamera);
            final double ratio = n;
            final BoundCamera camera = scannerCamera.camera;
            if (camera == null) {
                throw new CameraNotReadyException();
            }
            final CameraControlHandle control = camera.getCameraControl();
            if (control != null) {
                ((ZoomableControl) control).setZoomRatio((float) ratio);
            }
            return true;
        }
            catch (final CameraNotReadyException ex) {
                return false;
            }
    }

    // Surface provider backed by a Flutter texture
    public MultiplexedHandler(final ScannerCamera scannerCamera, final TextureRegistry.SurfaceProducer producer) {
        // Kind 9 with the producer as target, the form onSurfaceRequested casts to.
        this.kind = 9;
        this.target = producer;
    }

    @Override
    public final Object applyValue(final Object o) {
        // The mapped value is cast to Void, so anything other than null fails with
        // ClassCastException.
        return (Void) ((CompletionMapper)target).map(o);
    }
}
