package app.functions;

import base.BaseFunction;

// generic function type without a declared method
public interface NullaryFunction extends BaseFunction {
}
