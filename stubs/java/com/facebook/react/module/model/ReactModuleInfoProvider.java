/* Stand-in for React Native's Java surface (its bridge is native and cannot load on the JVM). */
package com.facebook.react.module.model;

import java.util.Map;

public interface ReactModuleInfoProvider {
    Map<Class, ReactModuleInfo> getReactModuleInfos();
}
