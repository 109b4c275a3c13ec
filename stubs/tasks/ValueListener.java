// Stand-in for Play services' OnSuccessListener.
package tasks;

public interface ValueListener {
    void accept(Object value);
}
