// Stand-in for the barcode scanner plugin's result callback.
package scanner;

public interface ScanResultHandler {
    void handle(Object result);
}
