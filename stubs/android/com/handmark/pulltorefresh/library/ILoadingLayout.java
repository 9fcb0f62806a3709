/*
 * Stand-in for the pull-to-refresh list library, which no registry serves (a small working
 * replacement): the texts of the loading row that a PullToRefreshBase shows while it refreshes.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** The line under the loading text, e.g. the time of the last update. */
	void setLastUpdatedLabel(CharSequence label);
}
