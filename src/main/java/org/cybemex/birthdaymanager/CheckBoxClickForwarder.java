/*
 * Forwards a row click to its checkbox via performClick, toggling it and running the checkbox's
 * click listener.
 */
package org.cybemex.birthdaymanager;

import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxClickForwarder implements View.OnClickListener {
  public final CheckBox checkBox;

  public CheckBoxClickForwarder(CheckBox checkBox) {
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(View v) {
    checkBox.performClick();
  }
}
