package com.dalredex.hipertensbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalredex.hipertensbook.R;

/**
 * Choose screen of the login flow. Its login and register buttons reach LoginActivity.onClick
 * through the layout's onClick attribute.
 */
public class ChooseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_choose, container, false);
	}
}
