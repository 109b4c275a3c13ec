// Stand-in for the barcode scanner plugin's camera holder: the bound camera, once bound.
package scanner;

import cameraprovider.BoundCamera;

public final class ScannerCamera {
    public BoundCamera camera;
}
