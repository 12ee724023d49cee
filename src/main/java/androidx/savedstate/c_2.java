/*
 * Connects an owner to a fresh SavedStateRegistry: a() attaches a Recreator observer and restores
 * the registry from a saved bundle while the owner is still INITIALIZED, and b() writes the
 * registry's state into an outgoing bundle.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public final class c_2 {
  public final SavedStateRegistryOwner a;
  public final SavedStateRegistry b;

  public void a(Bundle savedState) {
    Lifecycle lifecycle = a.getLifecycle();
    // Any later lifecycle state throws, so a() must be called during the owner's initialization.
    if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }
    lifecycle.addObserver(new Recreator(a));
    SavedStateRegistry registry = b;
    // A second restore of the same registry throws here.
    if (registry.isRestored()) {
      throw new IllegalStateException("SavedStateRegistry was already restored.");
    }
    // Reads the bundle under the key b() writes (package-private in savedstate 1.0.0).
    registry.performRestore(lifecycle, savedState);
  }

  /**
   * Saving goes entirely through the registry, which adds its state to outBundle.
   */
  public void b(Bundle outBundle) {
    SavedStateRegistry registry = b;
    registry.performSave(outBundle);
  }

  public c_2(SavedStateRegistryOwner owner) {
    this.a = owner;
    this.b = new SavedStateRegistry();
  }

}
