// Stand-in for Kotlin's GeneratorSequence: the first value's provider and the step to the next.
package sequences;

public final class GeneratorSequence<T> {
    public final Object provider;
    public final Object step;

    public GeneratorSequence(Object provider, Object step) {
        this.provider = provider;
        this.step = step;
    }
}
