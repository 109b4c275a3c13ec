// Stand-in for ML Kit's BarcodeScanner: closed when its task completes.
package com.google.mlkit.vision.barcode;

public interface BarcodeScanner {
    void close();
}
