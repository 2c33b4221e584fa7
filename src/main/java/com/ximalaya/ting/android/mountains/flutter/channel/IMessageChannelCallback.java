/*
 * Receives the parameter map of each message the channel manager dispatches.
 */
package com.ximalaya.ting.android.mountains.flutter.channel;

import java.util.Map;

public interface IMessageChannelCallback {

    void callback(Map<String, Object> params);

}
