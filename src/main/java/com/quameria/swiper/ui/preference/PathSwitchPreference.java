package com.quameria.swiper.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.quameria.swiper.R;

/**
 * Row with edit and delete buttons; both report through the single preference click listener, and
 * getLastItemClicked tells which one fired.
 */
public class PathSwitchPreference extends Preference {
  public final static int EDIT = 0;
  public final static int DELETE = 1;
  /**
   * Stays -1 until either button has been pressed.
   */
  private int lastItemClicked = -1;

  public PathSwitchPreference(Context context) {
    super(context);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected View onCreateView(ViewGroup parent) {
    this.setWidgetLayoutResource(R.layout.namepathswitch_preference);
    return super.onCreateView(parent);
  }

  @Override
  protected void onBindView(View view) {
    this.setListener(view, R.id.edit, EDIT);
    this.setListener(view, R.id.delete, DELETE);
    // Drops any click handler on the row itself before the base binding runs.
    view.setOnClickListener(null);
    super.onBindView(view);
  }

  public int getLastItemClicked() {
    return lastItemClicked;
  }

  @SuppressWarnings("deprecation")
  private View.OnClickListener setListener(View v, int id, final int elem) {
    View.OnClickListener l = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before notifying, so the listener can read which button fired.
        lastItemClicked = elem;
        getOnPreferenceClickListener().onPreferenceClick(PathSwitchPreference.this);
      }
    };
    v.findViewById(id).setOnClickListener(l);
    return l;
  }
}
