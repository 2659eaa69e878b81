// Stand-in for android.arch.lifecycle livedata-core's LiveData (not served): see README.
// Values are delivered on the main thread to observers whose owner is at least STARTED; an
// observer is removed when its owner is destroyed.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Map<Observer<T>, Wrapper> observers = new LinkedHashMap<>();
    private int activeCount;
    private int version;
    private T value;

    private class Wrapper implements GenericLifecycleObserver {
        final LifecycleOwner owner;
        final Observer<T> observer;
        boolean active;
        int lastVersion;

        Wrapper(LifecycleOwner owner, Observer<T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        boolean shouldBeActive() {
            return owner == null || owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
            } else {
                setActive(shouldBeActive());
            }
        }

        void setActive(boolean newActive) {
            if (active == newActive) {
                return;
            }
            active = newActive;
            activeCount += active ? 1 : -1;
            if (active && activeCount == 1) {
                onActive();
            } else if (!active && activeCount == 0) {
                onInactive();
            }
            if (active) {
                dispatch(this);
            }
        }
    }

    private void dispatch(Wrapper w) {
        if (w.active && w.shouldBeActive() && w.lastVersion < version && observers.get(w.observer) == w) {
            w.lastVersion = version;
            w.observer.onChanged(value);
        }
    }

    public void observe(LifecycleOwner owner, Observer<T> observer) {
        // An observer already added is ignored here, even under another owner; the library throws
        // IllegalArgumentException instead.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED || observers.containsKey(observer)) {
            return;
        }
        Wrapper w = new Wrapper(owner, observer);
        observers.put(observer, w);
        owner.getLifecycle().addObserver(w);
    }

    public void observeForever(Observer<T> observer) {
        if (!observers.containsKey(observer)) {
            Wrapper w = new Wrapper(null, observer);
            observers.put(observer, w);
            w.setActive(true);
        }
    }

    public void removeObserver(Observer<T> observer) {
        Wrapper w = observers.remove(observer);
        if (w != null) {
            if (w.owner != null) {
                w.owner.getLifecycle().removeObserver(w);
            }
            w.setActive(false);
        }
    }

    @Nullable
    public T getValue() {
        return value;
    }

    /**
     * This stub doesn't check the thread; the library throws IllegalStateException when setValue
     * runs off the main thread.
     */
    protected void setValue(T value) {
        this.value = value;
        version++;
        for (Wrapper w : new ArrayList<>(observers.values())) {
            dispatch(w);
        }
    }

    protected void postValue(final T value) {
        // Here each post is set in turn; the library keeps only the newest value while a post is
        // pending.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                setValue(value);
            }
        });
    }

    int getVersion() {
        return version;
    }

    public boolean hasActiveObservers() {
        return activeCount > 0;
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
