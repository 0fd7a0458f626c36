/*
 * Preference that shows the user's avatar as a circle in the standard icon slot. onBindViewHolder
 * captures the icon view and loads either the User avatar or a hosted default image through Glide
 * with MyCircleTransform. The two load overloads differ only in taking a Uri or a String. Because
 * icon is set only on bind, load has no view to draw into before the first bind.
 */
package com.lorrolio.apps.igub2.utils;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;

public class PreferenceAvatar extends Preference {
    /**
     * Set in onBindViewHolder from android.R.id.icon; null before the preference is first bound.
     */
    ImageView icon;

    public PreferenceAvatar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PreferenceAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceAvatar(Context context) {
        super(context);
    }

    public void load(Context context, Uri profileUri){
        // Any exception while starting the Glide request is printed and swallowed, so it never
        // reaches the caller.
        try {
            RequestOptions ro = new RequestOptions().transform(new MyCircleTransform());
            Glide.with(context)
                .load(profileUri)
                .apply(ro)
                .into(icon);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void load(Context context, String profileUri){
        try {
            RequestOptions ro = new RequestOptions().transform(new MyCircleTransform());
            Glide.with(context)
                    .load(profileUri)
                    .apply(ro)
                    .into(icon);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        icon = (ImageView) holder.findViewById(android.R.id.icon);

        // A non-null avatar is loaded with App.getContext() rather than the preference's own
        // context; a null avatar falls back to the hosted default image.
        if (User.getInstance().avatar != null)
            load(App.getContext(), User.getInstance().avatar);
        else
            load(getContext(), "https://content-site.example/cms/resources/images/avatar.png");
    }
}
