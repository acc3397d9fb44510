/*
 * Checks how keyboard focus passes between an AccessibleFocusView wrapper and its ReactEditText,
 * driving the app through host steps and reading the newest log line. That line names the focused
 * view and the focusable flag of both the wrapper and the edit text.
 */
package com.quaranix.oma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evroto.components.AccessibleFocusView;
import com.evroto.components.AccessibleFocusViewManager;

import example.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibleFocusViewTest {
  private AppHost host;

  @Before
  public void start() throws Exception {
    host = new AppHost();
  }

  /**
   * Returns the newest log entry, which the focus steps write after each move.
   */
  private String last() {
    return host.log.get(host.log.size() - 1);
  }

  /**
   * With host step "focusview 1", SPACE hands focus to the edit text and makes the wrapper
   * unfocusable; blur reverses both flags.
   */
  @Test
  public void spaceHandsFocusToEditTextAndBlurReturnsIt() throws Exception {
    host.step("focusview 1");
    host.step("focus forward");
    assertEquals("focus AccessibleFocusView, wrapper focusable=true, editText focusable=true", last());
    host.step("key SPACE");
    assertEquals("focus ReactEditText, wrapper focusable=false, editText focusable=true", last());
    host.step("blur");
    assertEquals("focus AccessibleFocusView, wrapper focusable=true, editText focusable=false", last());
  }

  /**
   * With host step "focusview 0", SPACE leaves focus on the wrapper, and the handover comes from a
   * backward focus move instead.
   */
  @Test
  public void withoutSpaceTypeFocusMoveHandsOver() throws Exception {
    host.step("focusview 0");
    host.step("key SPACE");
    assertEquals("focus AccessibleFocusView, wrapper focusable=true, editText focusable=true", last());
    host.step("focus backward");
    assertEquals("focus ReactEditText, wrapper focusable=false, editText focusable=true", last());
  }

  /**
   * Setting a null edit text on a new view must not throw; once the child is removed, a focus
   * request stays on the wrapper.
   */
  @Test
  public void withoutEditTextFocusStaysOnWrapper() throws Exception {
    new AccessibleFocusView(host.activity).setEditText(null);
    host.step("focusview 0");
    new AccessibleFocusViewManager().removeViewAt(host.focusView, 0);
    host.focusView.requestFocus(View.FOCUS_FORWARD, null);
    assertTrue(host.focusView.isFocused());
  }
}
