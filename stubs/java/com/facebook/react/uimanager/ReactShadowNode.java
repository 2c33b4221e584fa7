/* Stand-in for React Native's UI manager surface (the real one lays out through native Yoga). */
package com.facebook.react.uimanager;

import java.util.ArrayList;
import java.util.List;

public class ReactShadowNode {
    private int reactTag;
    private String viewClassName;
    private int rootTag;
    private ThemedReactContext themedContext;
    private ReactShadowNode parent;
    private final List<ReactShadowNode> children = new ArrayList<>();
    private boolean nodeUpdated = true;

    public int getReactTag() { return reactTag; }
    public void setReactTag(int reactTag) { this.reactTag = reactTag; }
    public String getViewClass() { return viewClassName; }
    public void setViewClassName(String viewClassName) { this.viewClassName = viewClassName; }
    public int getRootTag() { return rootTag; }
    public void setRootTag(int rootTag) { this.rootTag = rootTag; }
    public ThemedReactContext getThemedContext() { return themedContext; }
    public void setThemedContext(ThemedReactContext themedContext) { this.themedContext = themedContext; }
    public ReactShadowNode getParent() { return parent; }

    public int getChildCount() {
        return children.size();
    }

    public ReactShadowNode getChildAt(int i) {
        return children.get(i);
    }

    public void addChildAt(ReactShadowNode child, int i) {
        // No check that the child already has a parent: React Native's shadow node throws
        // IllegalViewOperationException then, while here the child is re-parented and stays in the
        // old parent's list too.
        children.add(i, child);
        child.parent = this;
        markUpdated();
    }

    public ReactShadowNode removeChildAt(int i) {
        ReactShadowNode removed = children.remove(i);
        removed.parent = null;
        markUpdated();
        return removed;
    }

    public void removeAndDisposeAllChildren() {
        for (ReactShadowNode child : children) {
            child.parent = null;
        }
        children.clear();
        markUpdated();
    }

    public void updateProperties(ReactStylesDiffMap props) {
        markUpdated();
    }

    public boolean hasUpdates() {
        return nodeUpdated;
    }

    public void markUpdateSeen() {
        nodeUpdated = false;
    }

    public void markUpdated() {
        nodeUpdated = true;
        if (parent != null) {
            parent.markUpdated();
        }
    }
}
