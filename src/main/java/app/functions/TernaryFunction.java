package app.functions;

import base.BaseFunction;

// generic function with three input values, returns one value
public interface TernaryFunction extends BaseFunction {
    /**
     * three plain Object inputs, so any type checking falls to each implementation
     */
    Object apply(Object in1, Object in2, Object in3);
}
