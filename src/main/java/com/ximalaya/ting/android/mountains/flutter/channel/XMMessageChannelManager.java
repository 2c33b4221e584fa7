/*
 * Keeps one shared, ordered list of callbacks and passes each dispatched map to them in
 * registration order. A callback may unregister itself during dispatch without the next one being
 * skipped.
 */
package com.ximalaya.ting.android.mountains.flutter.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XMMessageChannelManager {
    private static XMMessageChannelManager instance = new XMMessageChannelManager();


    public static XMMessageChannelManager getInstance(){
        return instance;
    }

    private  List<IMessageChannelCallback> callbacks = new ArrayList<>();

    private XMMessageChannelManager(){

    }

    public void dispatch(Map<String, Object> params){
        for (int i = 0; i < callbacks.size(); i++) {
            IMessageChannelCallback callback = callbacks.get(i);
            callback.callback(params);
            // If the current callback removed itself, the next one has moved into index i, so i
            // steps back. For example, with [A,B], A leaves at i=0, index 0 now holds B, and B is
            // called next.
            if (i >= callbacks.size() || callbacks.get(i) != callback) {
                i--;
            }
        }
    }

    public void addMessageCallback(IMessageChannelCallback callback){
        if(!callbacks.contains(callback)){
            callbacks.add(callback);
        }
    }

    public void removeMessageCallback(IMessageChannelCallback callback){
        callbacks.remove(callback);
    }

}
