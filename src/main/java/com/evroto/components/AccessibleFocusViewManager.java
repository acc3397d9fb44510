/*
 * Exposes AccessibleFocusView to React Native under the name JS uses and forwards the focusType
 * and blurType props to it. It also keeps the view's edit-text reference in step with its
 * children: adding a ReactEditText registers it, and removing the child at that index clears the
 * reference first.
 */
package com.evroto.components;

import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;

/**
 * Creates AccessibleFocusView for JS and hands it the text input added as its child.
 */
public final class AccessibleFocusViewManager extends ViewGroupManager<AccessibleFocusView> {

  @Override
  public String getName() {
    return "AccessibleFocusView";
  }

  @Override
  protected AccessibleFocusView createViewInstance(ThemedReactContext context) {
    return new AccessibleFocusView(context);
  }

  @ReactProp(name = "focusType")
  public void setFocusType(AccessibleFocusView view, int focusType) {
    view.setFocusType(focusType);
  }

  @ReactProp(name = "blurType")
  public void setBlurType(AccessibleFocusView view, int blurType) {
    view.setBlurType(blurType);
  }

  @Override
  public void addView(AccessibleFocusView parent, View child, int index) {
    super.addView(parent, child, index);
    // Only a ReactEditText child is registered; other children are added without it.
    if (child instanceof ReactEditText) {
      parent.setEditText((ReactEditText) child);
    }
  }

  @Override
  public void removeViewAt(AccessibleFocusView parent, int index) {
    // Checked before removal, because after super.removeViewAt the index no longer refers to that
    // child.
    if (parent.getChildAt(index) instanceof ReactEditText) {
      parent.setEditText(null);
    }
    super.removeViewAt(parent, index);
  }
}
