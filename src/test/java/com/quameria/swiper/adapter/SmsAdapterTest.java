package com.quameria.swiper.adapter;

import static org.junit.Assert.*;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsAdapterTest {
    private RecyclerView list;

    @Before
    public void setUp() {
        list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
    }

    private <T> T row(RecyclerView.Adapter<?> adapter, int position) {
        if (list.getAdapter() != adapter) list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void conversationRowsShowNameAddressCountAndReportClicks() throws Exception {
        List<Integer> clicked = new ArrayList<>();
        SmsAdapter adapter = new SmsAdapter(list.getContext(), new JSONArray(
                "[{body:'hi',address:'555',contactName:'Ann',count:3},{body:'yo',address:'777'}]"),
                clicked::add);
        adapter.update(new JSONArray("[{body:'new',address:'888',count:1}]"));
        assertEquals(3, adapter.getItemCount());

        SmsAdapter.VH first = row(adapter, 0);
        assertEquals("hi", first.title.getText().toString());
        assertEquals("Ann(555)", first.phoneNun.getText().toString());
        assertEquals("(3)", first.count.getText().toString());
        SmsAdapter.VH second = row(adapter, 1);
        assertEquals("777", second.phoneNun.getText().toString());
        assertEquals("(null)", second.count.getText().toString());
        assertEquals("new", ((SmsAdapter.VH) row(adapter, 2)).title.getText().toString());
        second.title.performClick();
        assertEquals(List.of(1), clicked);
    }

    @Test
    public void messagesSelectAllCancelAndSelected() throws Exception {
        SmsConversationAdpter adapter = new SmsConversationAdpter(list.getContext(),
                new JSONArray("[{body:'mine',type:'1'},{body:'theirs',type:'2'}]"), p -> { });
        SmsConversationAdpter.VH self = row(adapter, 0);
        assertEquals("mine", self.selfMessage.getText().toString());
        assertEquals(View.GONE, self.otherMessage.getVisibility());
        SmsConversationAdpter.VH other = row(adapter, 1);
        assertEquals("theirs", other.otherMessage.getText().toString());
        assertEquals(View.GONE, other.selfMessage.getVisibility());
        adapter.onBindViewHolder(self, 1);
        assertEquals(View.VISIBLE, self.otherMessage.getVisibility());
        assertTrue(adapter.getSelected().isEmpty());

        adapter.selectAll();
        assertEquals(List.of(adapter.getItem(0), adapter.getItem(1)), adapter.getSelected());
        assertTrue(((SmsConversationAdpter.VH) row(adapter, 1)).selected.isChecked());
        adapter.cancelAll();
        assertTrue(adapter.getSelected().isEmpty());
        assertFalse(((SmsConversationAdpter.VH) row(adapter, 1)).selected.isChecked());

        adapter.selectAll();
        adapter.update(new JSONArray("[{body:'again',type:'1'}]"));
        assertEquals(1, adapter.getItemCount());
        assertTrue(adapter.getSelected().isEmpty());
    }
}
