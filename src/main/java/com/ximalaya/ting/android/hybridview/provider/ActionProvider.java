/*
 * Maps action names to JS SDK action handlers for one provider and dispatches calls to them.
 * Actions can be registered as ready instances or as classes. getAction looks in the instance map
 * first. For a registered class it builds an instance with the no-arg constructor on the first
 * lookup and caches it, so later lookups reuse the same object. exec and execSync both go through
 * getAction: exec silently ignores an unknown name, while execSync returns a failed response.
 */
package com.ximalaya.ting.android.hybridview.provider;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.NativeResponse;
import com.ximalaya.ting.android.hybridview.NoProguard;

import java.util.HashMap;

import org.json.JSONObject;

public class ActionProvider implements NoProguard {
    public static final String SERVICE = "service";
    public static final String ACTION = "action";
    public static final String CMD = "cmd";
    public static final String JSSDK_VERSION = "version";
    public static final String VERSION = "apiVersion";
    public static final String ARGS = "args";

    private static final String TAG = "ActionProvider";

    protected String providerName;
    /**
     * Cache of live action instances keyed by action name; an entry here wins over any class
     * registered in actionClassMap.
     */
    private HashMap<String, BaseJsSdkAction> actionMap;
    private HashMap<String, Class<? extends BaseJsSdkAction>> actionClassMap;

    public ActionProvider() {
        actionMap = new HashMap<String, BaseJsSdkAction>();
        actionClassMap = new HashMap<String, Class<? extends BaseJsSdkAction>>();
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void addAction(String actionName, Class<? extends BaseJsSdkAction> cls) {
        actionClassMap.put(actionName, cls);
        // Drops any cached instance so that the next getAction builds one from the new class.
        actionMap.remove(actionName);
    }

    public void addAction(String actionName, BaseJsSdkAction action) {
        setAction(actionName, action);
    }

    public void setAction(String actionName, BaseJsSdkAction action) {
        actionMap.put(actionName, action);
    }

    public void addAction(String actionName, BaseJsSdkAction action, String apiVersion) {
        addAction(actionName, action);
    }

    @Deprecated
    public NativeResponse execSync(IJsSdkContainer hybridContainer, String actionName, JSONObject args, String pageUrl) {
        BaseJsSdkAction action = getAction(actionName);
        if (action != null) {
            return action.doActionSync(hybridContainer, args, pageUrl);
        } else {
            return NativeResponse.fail();
        }
    }

    public void exec(IJsSdkContainer hybridContainer, String actionName, JSONObject args, String pageUrl, BaseJsSdkAction.AsyncCallback callback) {
        BaseJsSdkAction action = getAction(actionName);
        if (action != null) {
            action.doAction(hybridContainer, args, callback, pageUrl);
        }
    }

    public BaseJsSdkAction getAction(String actionName) {
        BaseJsSdkAction action = actionMap.get(actionName);
        if (action == null) {
            try {
                if (actionClassMap.containsKey(actionName)) {
                    Class<? extends BaseJsSdkAction> cls = actionClassMap.get(actionName);
                    // Needs a public no-arg constructor. If creation throws, the exception is
                    // printed and null is returned, and the next lookup tries again.
                    action = cls.newInstance();
                    actionMap.put(actionName, action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return action;
    }
}
