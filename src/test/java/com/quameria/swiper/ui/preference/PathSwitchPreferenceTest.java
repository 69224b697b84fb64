package com.quameria.swiper.ui.preference;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;

import com.quameria.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathSwitchPreferenceTest {
    @Test
    public void editAndDeleteReportThroughTheClickListener() {
        PathSwitchPreference pref = new PathSwitchPreference(RuntimeEnvironment.getApplication());
        List<Integer> seen = new ArrayList<>();
        pref.setOnPreferenceClickListener(p -> seen.add(((PathSwitchPreference) p).getLastItemClicked()));
        View row = pref.onCreateView(new FrameLayout(pref.getContext()));
        pref.onBindView(row);
        assertEquals(-1, pref.getLastItemClicked());

        row.findViewById(R.id.edit).performClick();
        row.findViewById(R.id.delete).performClick();
        assertEquals(List.of(PathSwitchPreference.EDIT, PathSwitchPreference.DELETE), seen);
        assertEquals(PathSwitchPreference.DELETE, pref.getLastItemClicked());
    }
}
