/*
 * Stand-in for HoloEverywhere's Fragment (the library is not served): an ActionBarSherlock
 * fragment whose onCreateView takes HoloEverywhere's LayoutInflater.
 */
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import org.holoeverywhere.LayoutInflater;

public abstract class Fragment extends SherlockFragment {

	@Override
	public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(new LayoutInflater(inflater), container, savedInstanceState);
	}

	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
