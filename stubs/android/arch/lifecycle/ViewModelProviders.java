// Stand-in for android.arch.lifecycle extensions' ViewModelProviders (it can't load without the
// unserved viewmodel): see README. One instance per activity and class, made with the class's
// (Application) constructor and the activity's application.
package android.arch.lifecycle;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProviders {
    private static final Map<FragmentActivity, ViewModelProviders> STORES = new WeakHashMap<>();

    private final FragmentActivity activity;
    private final Map<Class<?>, ViewModel> models = new HashMap<>();

    private ViewModelProviders(FragmentActivity activity) {
        this.activity = activity;
    }

    public static synchronized ViewModelProviders of(FragmentActivity activity) {
        ViewModelProviders store = STORES.get(activity);
        if (store == null) {
            store = new ViewModelProviders(activity);
            STORES.put(activity, store);
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        ViewModel model = models.get(modelClass);
        if (model == null) {
            try {
                // Only an (Application) constructor is used; the library also builds no-argument
                // ViewModels.
                model = modelClass.getConstructor(Application.class).newInstance(activity.getApplication());
            } catch (Exception e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            }
            models.put(modelClass, model);
        }
        return (T) model;
    }
}
