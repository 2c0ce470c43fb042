// View binding of activity_imgview_slider.xml, written as the Android build generates it (there is no generator here).
package com.melbeza.ChineseNewYearCard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.button.MaterialButton;
import com.melbeza.ChineseNewYearCard.R;

/**
 * Holds the views of activity_imgview_slider, each looked up by id once, so callers reach them as
 * fields.
 */
public final class ActivityImgviewSliderBinding {
  public final FrameLayout adViewContainer;
  public final MaterialButton btnClose;
  public final MaterialButton btnFav;
  public final MaterialButton btnShare;
  public final LinearLayout rootView;
  public final ViewPager2 viewPager2;

  private ActivityImgviewSliderBinding(View root) {
    // The cast requires the layout's root to be a LinearLayout, or it throws ClassCastException.
    this.rootView = (LinearLayout) root;
    // findViewById gives null for an id missing from the layout, and the field then stays null.
    this.adViewContainer = root.findViewById(R.id.adViewContainer);
    this.btnClose = root.findViewById(R.id.btnClose);
    this.btnFav = root.findViewById(R.id.btnFav);
    this.btnShare = root.findViewById(R.id.btnShare);
    this.viewPager2 = root.findViewById(R.id.viewPager2);
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityImgviewSliderBinding inflate(LayoutInflater inflater) {
    // With a null parent the root is left unattached and its own layout_ attributes are ignored,
    // so the caller has to put getRoot() on screen itself.
    return new ActivityImgviewSliderBinding(inflater.inflate(R.layout.activity_imgview_slider, null, false));
  }
}
