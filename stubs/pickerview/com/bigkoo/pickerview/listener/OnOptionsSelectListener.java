// Stand-in for the Android-PickerView library, written from this app's calls. Not the real library.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Called when an option is chosen. Only options1 is used; options2 and options3 are always 0.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
