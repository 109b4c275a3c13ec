/*
 * Bundles three deferred jobs behind one supplier so each can be queued and run later: building a
 * camera pipe, building a camera factory adapter, or exporting a file to a document the user
 * chose. The constructor stores four untyped inputs and a mode, and get() dispatches on the mode.
 * Each job casts the inputs to the types it needs, so the caller must pass them in the order and
 * types that job expects. Both camera builders run inside a trace section and log their build time
 * in milliseconds when the "CXCP" tag is loggable.
 */
package app.backup;

import pipe.CameraExecutorWrapper;
import pipe.CameraPipe;
import pipe.CameraPipeCreator;
import pipe.CameraPipeModules;
import pipe.CameraPipeParams;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import app.functions.ThrowingSupplier;

import kotlin.jvm.internal.Intrinsics;

import options.CameraInitOptions;

import settings.CameraSettings;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executor;

import util.FeatureFlags;

import executors.ExecutorHolder;

import interop.Camera2InteropCallbacks;

import appcontext.AppContextProvider;

import dispatch.ExecutorDispatcher;

import camera.CameraComponents;
import camera.CameraCoordinator;
import camera.CameraPipeHolder;

import w.a_2;

import device.CameraDeviceProvider;

import adapter.CameraAdapterParams;

public final class CameraInitTask implements ThrowingSupplier {
    /**
     * Selects the job in get(): 0 exports, 1 builds the adapter, and any other value builds the
     * camera pipe.
     */
    public final int mode;

    /**
     * Positional inputs whose meaning depends on mode; they are cast only when get() runs, so a
     * wrong type fails then with a ClassCastException.
     */
    public final Object input1;

    public final Object input2;

    public final Object input3;

    public final Object input4;

    public CameraInitTask(Object input1, Object input2, Object input3, Object input4, int mode) {
        this.mode = mode;

        this.input1 = input1;

        this.input2 = input2;

        this.input3 = input3;

        this.input4 = input4;
    }

    @Override
    public final Object get() {
        // An unexpected mode value does not fail; it falls to the default branch and builds a
        // camera pipe.
        switch (mode) {
            default: {
                return doCreateCameraPipe(input1, input2, input3, input4);
            }

            case 1: {
                return doCreateCameraFactoryAdapter(input1, input2, input3, input4);
            }

            case 0: {
                return doExportToChosenUri(input1, input2, input3, input4);
            }
        }
    }

    /**
     * Inputs, in order: source file, fallback name, the RecoveryFiles instance and the target
     * document URI. Returns exportToUri's result map, so its read-back verification and deletion
     * on failure apply here as well.
     */
    private Map doExportToChosenUri(Object sourceFile, Object suggestedName, Object filesInput, Object uriInput) {
        File file = (File) sourceFile;

        String fallbackName = (String) suggestedName;

        RecoveryFiles recoveryFiles = (RecoveryFiles) filesInput;

        Uri targetUri = (Uri) uriInput;

        // The source file and the fallback name must both be present before any document is
        // touched; recoveryFiles and targetUri are not checked here.
        if (file == null || fallbackName == null) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // Prefer the name the document provider reports for the chosen location.
        String displayName = recoveryFiles.queryDisplayName(targetUri);
        // When the provider reports no name, the caller's fallback name is used; the fixed label
        // "Chosen file" becomes the location entry of the returned map.
        return recoveryFiles.exportToUri(file, targetUri, displayName != null ? displayName : fallbackName, "Chosen file");

    }

    /**
     * Inputs, in order: a Context, the executor holder, the camera components and the interop
     * callbacks. The pipe, coordinator and settings are read from the components and copied, with
     * the other inputs, into one parameter object from which the adapter is built.
     */
    private a_2 doCreateCameraFactoryAdapter(Object appComponent, Object bridge, Object cameraComponents, Object prewarmCameraMetadataCache) {
        Context context = (Context) appComponent;

        ExecutorHolder executorHolder = (ExecutorHolder) bridge;

        CameraComponents cameraComponents1 = (CameraComponents) cameraComponents;

        Camera2InteropCallbacks interopCallbacks = (Camera2InteropCallbacks) prewarmCameraMetadataCache;

        // The try/finally pairs Trace.endSection with beginSection on this thread even when
        // building the adapter throws.
        try {
            Trace.beginSection("CameraFactoryAdapter#appComponent");

            long startNanos = SystemClock.elapsedRealtimeNanos();

            CameraPipe cameraPipe = (CameraPipe) cameraComponents1.cameraPipe.getValue();

            CameraCoordinator coordinator = cameraComponents1.coordinator;

            CameraSettings settings = cameraComponents1.settings;

            // Each check throws with the given name if the pipe, the callbacks or the coordinator
            // is null, before the adapter is built; settings is not checked.
            Intrinsics.checkNotNullParameter(cameraPipe, "cameraPipe");

            Intrinsics.checkNotNullParameter(interopCallbacks, "camera2InteropCallbacks");

            Intrinsics.checkNotNullParameter(coordinator, "cameraCoordinator");

            CameraAdapterParams cameraAdapterParams = new CameraAdapterParams();
            cameraAdapterParams.context = context;
            cameraAdapterParams.executorHolder = executorHolder;
            cameraAdapterParams.cameraPipe = cameraPipe;
            cameraAdapterParams.interopCallbacks = interopCallbacks;
            cameraAdapterParams.coordinator = coordinator;
            cameraAdapterParams.settings = settings;
            a_2 component = new a_2(cameraAdapterParams);

            if (FeatureFlags.isLoggable("CXCP")) {
                // Elapsed nanoseconds divided by one million gives milliseconds; for example,
                // 2,345,678 ns becomes 2.345678 and is printed as "2.346 ms".
                double d = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0d;
                StringBuilder sb = new StringBuilder();
                sb.append("Created CameraFactoryAdapter in ");
                // A null Locale tells String.format to apply no localization, so the decimal
                // separator is always a dot.
                sb.append(String.format(null, "%.3f ms", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1)));
                Log.d("CXCP", sb.toString());
            }
            return component;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Inputs, in order: the pipe holder that supplies the device provider and the interop
     * callbacks, a Context, the executor holder, and the init options. Returns the newly created
     * pipe.
     */
    private CameraPipe doCreateCameraPipe(Object component1, Object onSelected, Object onCanceled, Object onError) {
        CameraPipeHolder cameraPipeHolder = (CameraPipeHolder) component1;

        Context context = (Context) onSelected;

        ExecutorHolder executorHolder = (ExecutorHolder) onCanceled;

        CameraInitOptions cameraInitOptions = (CameraInitOptions) onError;

        try {
            Trace.beginSection("Create CameraPipe");

            long startNanos = SystemClock.elapsedRealtimeNanos();
            // The pipe gets the persistent application context from AppContextProvider, not the
            // caller's context; a null result fails the check below.
            Context persistentContext = AppContextProvider.persistentContext(context);

            Intrinsics.checkNotNullExpressionValue(persistentContext, "getPersistentApplicationContext(...)");
            // The pipe's work runs on the holder's executor, adapted through ExecutorDispatcher.
            Executor executor = executorHolder.executor;

            CameraExecutorWrapper cameraExecutorWrapper = new CameraExecutorWrapper(new ExecutorDispatcher(executor), 119);

            Camera2InteropCallbacks interopConfig = cameraPipeHolder.interopConfig;
            // Both values are cast from the holder's interop config, so the config must hold
            // exactly these types.
            CameraDeviceProvider cameraDeviceProvider = (CameraDeviceProvider) interopConfig.deviceProvider;
            Camera2InteropCallbacks interopCallbacks = (Camera2InteropCallbacks) interopConfig.interopCallbacks;

            CameraPipeModules cameraPipeModules = new CameraPipeModules(cameraDeviceProvider, interopCallbacks, cameraInitOptions);
            CameraPipe create = CameraPipeCreator.create(new CameraPipeParams(persistentContext, cameraExecutorWrapper, cameraPipeModules));

            if (FeatureFlags.isLoggable("CXCP")) {
                double d = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0d;
                StringBuilder sb = new StringBuilder();
                sb.append("Created CameraPipe in ");
                sb.append(String.format(null, "%.3f ms", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1)));
                Log.d("CXCP", sb.toString());
            }
            return create;
        } finally {
            Trace.endSection();
        }
    }
}
