package app.functions;

import base.BaseFunction;

// generic function with two input values, returns one value
public interface BinaryFunction extends BaseFunction {
    /**
     * both inputs are plain Object, so implementations do their own type checks
     */
    Object apply(Object in1, Object in2);
}
