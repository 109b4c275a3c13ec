// Stand-in for a GeneratorSequence's next-value function: null ends the sequence.
package steps;

public interface Step<T> {
    T next(T value);
}
