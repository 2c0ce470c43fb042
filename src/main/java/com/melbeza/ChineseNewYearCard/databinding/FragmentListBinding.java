// View binding of fragment_list.xml, written as the Android build generates it (there is no generator here).
package com.melbeza.ChineseNewYearCard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.melbeza.ChineseNewYearCard.R;

/**
 * Binds fragment_list's views by id once so they can be read as fields; unlike the slider binding,
 * its root stays private behind getRoot().
 */
public final class FragmentListBinding {
  private final FrameLayout rootView;
  public final ImageView alertImage;
  public final LinearLayout alertLayout;
  public final TextView alertMessage;
  public final TextView alertTitle;
  public final ProgressBar progress;
  public final RecyclerView recyclerView;

  private FragmentListBinding(View root) {
    // The layout's root must be a FrameLayout, or this cast throws.
    this.rootView = (FrameLayout) root;
    this.alertImage = root.findViewById(R.id.alertImage);
    this.alertLayout = root.findViewById(R.id.alertLayout);
    this.alertMessage = root.findViewById(R.id.alertMessage);
    this.alertTitle = root.findViewById(R.id.alertTitle);
    this.progress = root.findViewById(R.id.progress);
    this.recyclerView = root.findViewById(R.id.recyclerView);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static FragmentListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root's layout params be built for that
    // parent, while attaching is left to the flag.
    View root = inflater.inflate(R.layout.fragment_list, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return new FragmentListBinding(root);
  }
}
