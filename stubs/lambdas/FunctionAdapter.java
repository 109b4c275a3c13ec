// Stand-in for a compiled Kotlin lambda: kind 10 completes a completer when a job ends, others call the wrapped function.
package lambdas;

import completer.FutureCompleter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FunctionAdapter implements Function1<Object, Object> {
    public final int kind;
    public final Object target;

    public FunctionAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object value) {
        if (kind == 10) {
            FutureCompleter completer = (FutureCompleter) target;
            if (value == null) {
                completer.set(null);
            } else {
                completer.setException((Throwable) value);
            }
            return Unit.INSTANCE;
        }
        return ((Function1<Object, Object>) target).invoke(value);
    }
}
