package com.weltevia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltevia.R;
import com.weltevia.blueprints.BaseFragment;

/**
 * One page of the splash screen's intro pager: the image given in the "intro_image_id" argument.
 */
public class IntroPageFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = (ImageView) inflater.inflate(R.layout.fragment_intro_page, container, false);
        view.setImageResource(getArguments().getInt("intro_image_id"));
        return view;
    }
}
