/*
 * Shows one tutorial page: an image and an optional title, both given as resource ids in the
 * fragment's argument Bundle by one of two factories. onCreate reads the title id, and
 * onCreateView inflates the page, sets the image and sets the title only when its id is non-zero.
 */
package com.brinovik.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovik.app.android.R;

public final class TutorialItemFragment extends Fragment {
    /**
     * These are the argument keys. onCreateView requires the image key, while the title key is
     * optional.
     */
    private static final String KEY_IMAGE_CONTENT = "TestFragment:ImageContent";
    private static final String KEY_TITLE = "TITLE";
    private int mTitleRes ;

    public static TutorialItemFragment newInstance(int imageResId) {
        TutorialItemFragment fragment = new TutorialItemFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE_CONTENT, imageResId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores both ids. Passing 0 as titleRes has the same effect as the one-argument factory.
     */
    public static TutorialItemFragment newInstance(int imageResId , int titleRes) {
        TutorialItemFragment fragment = new TutorialItemFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE_CONTENT, imageResId);
        args.putInt(KEY_TITLE, titleRes);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 for an absent key, which leaves mTitleRes at 0 so the title
            // is skipped later. Arguments survive fragment recreation, so this re-reads the same
            // id.
            mTitleRes = getArguments().getInt(KEY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_pager_welcome, container, false);
        ImageView imgWelcome = view.findViewById(R.id.img_welcome_slide);
        TextView titleText = view.findViewById(R.id.tv_item_title) ;
        // Reads the image id straight from the arguments. Both factories set it, so it is always
        // present here.
        imgWelcome.setImageDrawable(getResources().getDrawable(getArguments().getInt(KEY_IMAGE_CONTENT)));
        // The single-argument factory stores no title, so the page shows none.
        if (mTitleRes != 0) {
            titleText.setText(mTitleRes);
        }
        return view;
    }
}
