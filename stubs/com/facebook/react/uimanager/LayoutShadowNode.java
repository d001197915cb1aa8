// Stand-in for React Native's LayoutShadowNode: the layout node type a view manager names; nothing here lays out.
package com.facebook.react.uimanager;

public class LayoutShadowNode {}
