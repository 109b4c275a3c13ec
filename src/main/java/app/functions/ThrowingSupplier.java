package app.functions;

import base.BaseFunction;

// work without input values that returns one value and may throw
public interface ThrowingSupplier extends BaseFunction {
    /**
     * runs the work; any exception reaches the caller unchanged
     */
    Object get() throws Exception;
}
