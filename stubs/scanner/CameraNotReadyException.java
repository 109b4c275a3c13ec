// Stand-in for the barcode scanner plugin's "no camera yet" exception.
package scanner;

public final class CameraNotReadyException extends RuntimeException {
}
