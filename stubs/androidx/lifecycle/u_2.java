// Stand-in for androidx.lifecycle's LifecycleOwner (u_2).
package androidx.lifecycle;

public interface u_2 extends LifecycleOwner {
}
