package com.evtavo.airmentor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page HomeActivity's pager gives an unbound sensor after its home page. getCount limits an
 * unbound sensor to the home page, so it is never shown; it only shows fragment_aop.
 */
public class AOPFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_aop, container, false);
    }
}
