/*
 * Base fragment with an empty window-focus hook that subclasses may override.
 */
package com.nortevia.app.fragement;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
	public void onWindowFocusChanged(boolean hasFocus) {
		
	}
}
