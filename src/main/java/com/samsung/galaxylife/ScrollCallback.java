/*
 * Single-method callback taking a ListView and an untyped anim argument.
 */
package com.samsung.galaxylife;

import android.widget.ListView;

public interface ScrollCallback {
	void onScroll(ListView listView,Object anim);
}
