// Stand-in for the barcode scanner plugin: its active camera.
package scanner;

public final class ScannerPlugin {
    public ScannerCamera activeCamera;
}
