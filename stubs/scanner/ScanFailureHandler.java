// Stand-in for the barcode scanner plugin's failure callback.
package scanner;

public interface ScanFailureHandler {
    void handle(Object failure);
}
