package localserver;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's statics from one test to the next, while each test gets a new
 * application: after a test this clears the process-wide state that the application builds up
 * (the route interceptors, the app's and the platform's services and the open SDK's preferences), as a new process would have it.
 */
public class AppStateRule extends ExternalResource {

    @Override
    protected void after() {
        try {
            clear("com.ximalaya.android.router.api.RouterCore", "getInstance", "interceptors");
            clear("com.ximalaya.ting.android.mountains.service.ServiceManager", null, "instance");
            clear("com.ximalaya.android.platform.services.ServiceManager", null, "instance");
            clear("com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil", null, "sInstance");
            clear("com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil", null, "instance");
            clear("com.ximalaya.ting.android.clean.local.CacheRepository", null, "instance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(String className, String singleton, String fieldName) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        Object owner = singleton == null ? null : type.getMethod(singleton).invoke(null);
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(owner, null);
    }
}
