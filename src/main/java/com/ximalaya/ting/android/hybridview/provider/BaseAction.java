/*
 * Base class for actions that run inside a hybrid container. Each JS SDK entry point first does
 * the base work. When the container is an IhybridContainer, it then passes the call to typed
 * overloads that subclasses override, and doAction also supplies the container's component and
 * component page. For onDestroy and reset the typed hook runs before the base cleanup, so
 * callbacks are still registered while the subclass hook runs.
 */
package com.ximalaya.ting.android.hybridview.provider;

import androidx.annotation.CallSuper;

import com.ximalaya.ting.android.hybridview.IJsSdkContainer;
import com.ximalaya.ting.android.hybridview.IhybridContainer;
import com.ximalaya.ting.android.hybridview.component.Component;

import org.json.JSONObject;

/**
 * 混合环境下组件action的基类
 */
public abstract class BaseAction extends BaseJsSdkAction {
    protected abstract boolean needStatRunloop();

    @CallSuper
    @Override
    public void doAction(IJsSdkContainer container, JSONObject args, final AsyncCallback backCallback, String pageUrl) {
        // Registers the lifecycle listener and the callback before the typed overload runs, so a
        // reset during the action can disable that callback.
        super.doAction(container, args, backCallback, pageUrl);

        if (container instanceof IhybridContainer) {
            IhybridContainer jsBridgeWebView = (IhybridContainer) container;
            doAction(jsBridgeWebView, args, backCallback, jsBridgeWebView.getComp(), jsBridgeWebView.getCompPage());
        }
    }

    @CallSuper
    public void doAction(IhybridContainer jsBridgeWebView, JSONObject args, AsyncCallback backCallback, Component comp, String compPage) {
    }


    @Override
    public void onDestroy(IJsSdkContainer container) {
        if (container instanceof IhybridContainer) {
            this.onDestroy((IhybridContainer) container);
        }
        super.onDestroy(container);
    }

    @Override
    public void reset(IJsSdkContainer container) {
        if (container instanceof IhybridContainer) {
            this.reset((IhybridContainer) container);
        }
        super.reset(container);
    }

    @CallSuper
    public void onDestroy(IhybridContainer container) {
    }

    @CallSuper
    public void reset(IhybridContainer container) {
    }
}
