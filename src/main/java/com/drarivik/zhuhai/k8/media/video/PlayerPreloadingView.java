/*
 * Shows the loading overlay for a video: a provider line, an optional delay text, a provider logo
 * and a program-state notice, all inflated from one layout into this view. Callers fill it through
 * the setters, each of which updates only its own child views. It implements Handler.Callback but
 * handles no message.
 */
package com.drarivik.zhuhai.k8.media.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivik.zhuhai.k8.R;

public class PlayerPreloadingView extends RelativeLayout implements Handler.Callback {

    private TextView mPreloadingDelay;
    private TextView mPreloadingText;
    private ImageView mPreloadingLogo;
    private View mProgramChanged;
    
    public PlayerPreloadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView(context, attrs);
    }

    private final void initView(Context context, AttributeSet attrs) {
        // Because the layout is attached to this view, inflate returns this view itself, and the
        // lookups below find the inflated children.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.media_player_preloading, this, true);
        mPreloadingDelay = (TextView) view.findViewById(R.id.preloading_delay);
        mPreloadingText = (TextView) view.findViewById(R.id.preloading_text);
        mPreloadingLogo = (ImageView) view.findViewById(R.id.preloading_logo);
        mProgramChanged = view.findViewById(R.id.program_changed);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false tells the Handler that the message was not handled, so the Handler's own
        // handleMessage still runs.
        return false;
    }
    
    public final void setVideoLoading(final String provider, final String value) {
        String actualProvider = provider;
        // A null provider becomes empty, because passing null to a %s specifier would print the
        // word null.
        if (null == provider) {
            actualProvider = "";
        }
        
        final String fmt = getContext().getString(R.string.mediaplayer_previewloading_fmt_preloading_text);
        final String text = String.format(fmt, actualProvider);
        mPreloadingText.setText(text);
        // Only this setter fills in and shows the delay text, and setVideoProvider leaves it as it
        // is.
        mPreloadingDelay.setText(value);
        mPreloadingDelay.setVisibility(View.VISIBLE);
    }
    
    public final void setVideoProvider(final String provider) {
        String actualProvider = provider;
        if (null == provider) {
            actualProvider = "";
        }
        
        final String fmt = getContext().getString(R.string.mediaplayer_previewloading_fmt_preloading_text);
        final String text = String.format(fmt, actualProvider);
        mPreloadingText.setText(text);
    }
    
    public final void setVideoProviderLogoPath(final String providerDrawable, final int providerDrawableId) {
        Drawable drawable = null;
        // Resource ids are positive, so 0 or less means there is no resource and the file path is
        // tried next.
        if (providerDrawableId > 0) {
            drawable = getResources().getDrawable(providerDrawableId);
        }
        
        if (null == drawable && !TextUtils.isEmpty(providerDrawable)) {
            // createFromPath returns null when the file can't be decoded, which leads to the logo
            // being hidden below.
            drawable = Drawable.createFromPath(providerDrawable);
        }
        
        if (null != drawable) {
            mPreloadingLogo.setImageDrawable(drawable);
        } else {
            // GONE also frees the logo's space in the layout.
            mPreloadingLogo.setVisibility(View.GONE);
        }
    }
    
    public final void setProgramChanged(int state) {
        // State 1 and state 2 each show their own notice text, and any other value hides it.
        // INVISIBLE keeps the notice's space, so the layout does not shift. The cast needs
        // program_changed to be a TextView.
        if (state == 1) {
            ((TextView) mProgramChanged).setText(R.string.MediaPlayer_VideoView_program_no_start);
            mProgramChanged.setVisibility(View.VISIBLE);
        } else if (state == 2) {
            ((TextView) mProgramChanged).setText(R.string.MediaPlayer_VideoView_program_off);
            mProgramChanged.setVisibility(View.VISIBLE);
        } else {
            mProgramChanged.setVisibility(View.INVISIBLE);
        }
    }
}
