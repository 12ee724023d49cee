package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.Map;

public final class c_2 {
  public final SavedStateRegistryOwner a;
  public final SavedStateRegistry b;

  public void a(Bundle savedState) {
    Lifecycle lifecycle = a.getLifecycle();
    // Throws unless the lifecycle state is still INITIALIZED.
    if (((LifecycleRegistry) lifecycle).b != Lifecycle.State.INITIALIZED) {
      throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
    }
    lifecycle.a(new Recreator(a));
    SavedStateRegistry registry = b;
    // Restoring twice throws. The flag is set only after the observer is added.
    if (registry.c) {
      throw new IllegalStateException("SavedStateRegistry was already restored.");
    }
    if (savedState != null) {
      // This key must match the one b() writes.
      registry.b = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
    }
    lifecycle.a(new SavedStateRegistry$1(registry));
    registry.c = true;
  }

  public void b(Bundle outBundle) {
    SavedStateRegistry registry = b;
    Bundle components = new Bundle();
    Bundle restoredState = registry.b;
    if (restoredState != null) {
      // Restored entries are copied first, so a live provider under the same key overwrites its
      // old bundle.
      components.putAll(restoredState);
    }
    k.b_2.d_2 iterator = registry.a.b();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      components.putBundle((String) entry.getKey(), ((SavedStateRegistry.b_3) entry.getValue()).a());
    }
    outBundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components);
  }

  public c_2(SavedStateRegistryOwner owner) {
    this.a = owner;
    this.b = new SavedStateRegistry();
  }

}
