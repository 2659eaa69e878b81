// Stand-in for android.arch.lifecycle livedata-core's Observer (not served): see README.
package android.arch.lifecycle;

import android.support.annotation.Nullable;

public interface Observer<T> {
    void onChanged(@Nullable T t);
}
