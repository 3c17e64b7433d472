/*
 * Stand-in for HoloEverywhere's Activity (the library is not served): an ActionBarSherlock
 * activity, which gives the action bar, its menus and requestWindowFeature(long).
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class Activity extends SherlockFragmentActivity {
}
