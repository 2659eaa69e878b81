// Stand-in for android.arch.lifecycle viewmodel's ViewModel (not served): see README.
package android.arch.lifecycle;

/**
 * Lacks ViewModel's onCleared(), so models here are never cleared.
 */
public abstract class ViewModel {
}
