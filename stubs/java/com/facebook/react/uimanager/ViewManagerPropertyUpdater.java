/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies props through the manager's generated "$$PropsSetter" class when there is one, else
 * through its @ReactProp methods found by reflection.
 */
public class ViewManagerPropertyUpdater {

    public interface Settable {
        void getProperties(Map<String, String> props);
    }

    public interface ViewManagerSetter<T extends ViewManager, V extends View> extends Settable {
        void setProperty(T manager, V view, String name, ReactStylesDiffMap props);
    }

    private static final Map<Class<?>, ViewManagerSetter<?, ?>> SETTERS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends ViewManager, V extends View> void updateProps(T manager, V v, ReactStylesDiffMap props) {
        ViewManagerSetter<T, V> setter = (ViewManagerSetter<T, V>) findManagerSetter(manager.getClass());
        ReadableMapKeySetIterator iterator = props.mBackingMap.keySetIterator();
        while (iterator.hasNextKey()) {
            setter.setProperty(manager, v, iterator.nextKey(), props);
        }
    }

    private static synchronized ViewManagerSetter<?, ?> findManagerSetter(Class<?> managerClass) {
        ViewManagerSetter<?, ?> setter = SETTERS.get(managerClass);
        if (setter == null) {
            try {
                setter = (ViewManagerSetter<?, ?>) Class.forName(managerClass.getName() + "$$PropsSetter")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                setter = new FallbackViewManagerSetter(managerClass);
            }
            SETTERS.put(managerClass, setter);
        }
        return setter;
    }

    private static class FallbackViewManagerSetter implements ViewManagerSetter<ViewManager, View> {
        private final Map<String, Method> props = new HashMap<>();

        FallbackViewManagerSetter(Class<?> managerClass) {
            for (Method method : managerClass.getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                // Only two-parameter @ReactProp methods are picked up here and customType is
                // ignored, while React Native's own fallback also handles @ReactPropGroup methods
                // and custom types such as colors.
                if (prop != null && method.getParameterTypes().length == 2 && !props.containsKey(prop.name())) {
                    props.put(prop.name(), method);
                }
            }
        }

        @Override
        public void setProperty(ViewManager manager, View view, String name, ReactStylesDiffMap values) {
            Method method = props.get(name);
            if (method == null) {
                return;
            }
            ReactProp prop = method.getAnnotation(ReactProp.class);
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            boolean isNull = values.isNull(name);
            // Any parameter type not listed here, Dynamic included, throws when the prop is set,
            // whereas React Native accepts Dynamic.
            if (type == boolean.class) value = values.getBoolean(name, prop.defaultBoolean());
            else if (type == int.class) value = values.getInt(name, prop.defaultInt());
            else if (type == float.class) value = values.getFloat(name, prop.defaultFloat());
            else if (type == double.class) value = values.getDouble(name, prop.defaultDouble());
            else if (type == Boolean.class) value = isNull ? null : values.getBoolean(name, false);
            else if (type == Integer.class) value = isNull ? null : values.getInt(name, 0);
            else if (type == Float.class) value = isNull ? null : values.getFloat(name, 0f);
            else if (type == Double.class) value = isNull ? null : values.getDouble(name, 0d);
            else if (type == String.class) value = values.getString(name);
            else if (type == ReadableMap.class) value = values.getMap(name);
            else if (type == ReadableArray.class) value = values.getArray(name);
            else throw new IllegalArgumentException("Unsupported prop type " + type + " of " + name);
            try {
                method.invoke(manager, view, value);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error while updating prop " + name, e);
            }
        }

        @Override
        public void getProperties(Map<String, String> out) {
            for (Map.Entry<String, Method> entry : props.entrySet()) {
                // Reports the Java simple type name, such as "int" or "Double", where React Native
                // reports prop types such as "number".
                out.put(entry.getKey(), entry.getValue().getParameterTypes()[1].getSimpleName());
            }
        }
    }
}
