/*
 * Shows one onboarding slide: newInstance packs a title, description, drawable id and three colors
 * into the argument Bundle, onCreate copies them into fields, and onCreateView applies them to the
 * inflated layout. Because the values travel through arguments rather than constructor parameters,
 * the framework can recreate the fragment with its empty constructor and still restore them. As a
 * SlidePolicy it never blocks navigation.
 */
package com.bridenia.View.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlidePolicy;
import com.bridenia.R;

public class IntoPageFragment extends Fragment implements SlidePolicy {

    private static final String TAG = "IntoPageFragment";
    // Constant to use as names for arguments when starting the Fragment
    private static final String ARG_Title = "title";
    private static final String ARG_Desc = "desc";
    private static final String ARG_Drawable_Id = "drawableId";
    private static final String ARG_Back_Color = "backColor";
    private static final String ARG_Title_Color = "titleColor";
    private static final String ARG_Desc_Color = "descColor";

    private String title;
    private String desc;
    private int drawableId;
    private int backColor;
    private int titleColor;
    private int descColor;

    /**
     * Must stay public and argument-free so the framework can re-instantiate the fragment; all
     * state comes from getArguments().
     */
    public IntoPageFragment() {
        // empty constructor is required
    }

    public static IntoPageFragment newInstance(String title, String desc,
                                               int drawableId, int backColor,
                                               int titleColor, int descColor) {

        IntoPageFragment fragment = new IntoPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_Title, title);
        args.putString(ARG_Desc, desc);
        args.putInt(ARG_Drawable_Id, drawableId);
        args.putInt(ARG_Back_Color, backColor);
        args.putInt(ARG_Title_Color, titleColor);
        args.putInt(ARG_Desc_Color, descColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shorter factory that sets both text colors to opaque white, so callers only choose the
     * background and the image.
     */
    public static IntoPageFragment newInstance(String title, String desc,
                                               int drawableId, int backColor) {
        return newInstance(title, desc, drawableId, backColor,
                Color.parseColor("#FFFFFF"),   //default title color is white
                Color.parseColor("#FFFFFF"));  //default desc color is white
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only if the fragment was built without newInstance. The fields then
        // keep Java defaults: null strings and 0 for the colors and drawableId. That makes the
        // background transparent and skips the image.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_Title);
            desc = getArguments().getString(ARG_Desc);
            drawableId = getArguments().getInt(ARG_Drawable_Id);
            backColor = getArguments().getInt(ARG_Back_Color);
            titleColor = getArguments().getInt(ARG_Title_Color);
            descColor = getArguments().getInt(ARG_Desc_Color);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_into_page, container, false);

        view.setBackgroundColor(backColor);

        TextView titleTxt = view.findViewById(R.id.intro_title);
        // A null title leaves the layout's own text and styling untouched; only a non-null title
        // is bolded and recolored.
        if (title != null) {
            titleTxt.setText(title);
            titleTxt.setTypeface(titleTxt.getTypeface(), Typeface.BOLD);
            titleTxt.setTextColor(titleColor);
        }

        TextView descTxt = view.findViewById(R.id.intro_desc);
        if (desc != null) {
            descTxt.setText(desc);
            descTxt.setTextColor(descColor);
        }

        ImageView imageView = view.findViewById(R.id.intro_image);
        // Resource ids are positive, so the unset default of 0 leaves the image exactly as it was
        // inflated.
        if (drawableId > 0) {
            imageView.setImageDrawable(getResources().getDrawable(drawableId));
        }

        return view;
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

    }
}
