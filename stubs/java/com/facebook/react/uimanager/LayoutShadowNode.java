/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

public class LayoutShadowNode extends ReactShadowNode {
}
