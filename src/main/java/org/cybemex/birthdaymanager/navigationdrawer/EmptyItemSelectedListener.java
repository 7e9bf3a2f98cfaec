/*
 * A selection listener whose callbacks do nothing, set on the drawer's spinner so that selecting
 * an entry causes no action.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

import android.view.View;
import android.widget.AdapterView;

public final class EmptyItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // do nothing
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
