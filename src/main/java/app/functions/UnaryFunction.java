package app.functions;

import base.BaseFunction;

// generic function with a single input value, returns one value
public interface UnaryFunction extends BaseFunction {
    /**
     * input and result are plain Object, so callers cast the result themselves
     */
    Object apply(Object in);
}
