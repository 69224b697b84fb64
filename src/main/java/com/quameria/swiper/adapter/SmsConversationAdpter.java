/*
 * Shows one conversation as a list of message bubbles, each row built from a JSON message record
 * and shown in either the self or the other text view according to its type. Each row map can also
 * carry a Boolean "selected" flag. selectAll and cancelAll write it on every row and refresh the
 * list, onBindViewHolder mirrors it into the row's checkbox, and getSelected gathers the rows
 * where it is true.
 */
package com.quameria.swiper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quameria.swiper.R;
import com.quameria.swiper.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsConversationAdpter extends RecyclerView.Adapter<SmsConversationAdpter.VH> {
    private static final String TAG = SmsConversationAdpter.class.getSimpleName();
    private Context mContext;
    private OnTitleclickListener listener;
    private List<Map<String, Object>> mDatas = new ArrayList<>();

    public SmsConversationAdpter(Context context, JSONArray smsArray, OnTitleclickListener listener) {
        mContext = context;
        this.listener = listener;
        update(smsArray);
    }

    public void update(JSONArray smsArray) {
        // Starts a fresh list, so each call replaces every row; this method sends no change
        // notification itself.
        mDatas = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < smsArray.length(); i++) {
            try {
                Map<String, Object> map = Util.jsontoMap(smsArray.getJSONObject(i));
                mDatas.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final String body = (String) mDatas.get(position).get("body");
        String address = (String) mDatas.get(position).get("address");
        String type = (String) mDatas.get(position).get("type");
        String date = (String) mDatas.get(position).get("date");
        Object selected = mDatas.get(position).get("selected");
        // Only a type of exactly the string "1" shows the body in selfMessage and hides
        // otherMessage; any other string, or a missing type, shows it in otherMessage instead.
        if ("1".equals(type)) {
            holder.otherMessage.setVisibility(View.GONE);
            holder.selfMessage.setVisibility(View.VISIBLE);
            holder.selfMessage.setText(body);
        } else {
            holder.otherMessage.setText(body);
            holder.otherMessage.setVisibility(View.VISIBLE);
            holder.selfMessage.setVisibility(View.GONE);
        }
        // A missing flag leaves the checkbox as the reused holder last had it; a present flag must
        // be a Boolean, because the cast unboxes it.
        if (selected != null) {
            holder.selected.setChecked((boolean) selected);
        }

    }

    public Map<String, Object> getItem(int position) {
        return mDatas.get(position);
    }

    /**
     * Walks the rows in list order and returns the same map objects; rows that never got a flag
     * count as unselected.
     */
    public List<Map<String, Object>> getSelected() {
        List<Map<String, Object>> retVal = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : mDatas) {
            Object selected = item.get("selected");
            if (selected != null && (boolean) selected) {
                retVal.add(item);
            }
        }
        return retVal;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_conversation_item, parent, false);
        return new VH(v);
    }

    public static class VH extends RecyclerView.ViewHolder {
        public final TextView selfMessage;
        public final TextView otherMessage;
        public final CheckBox selected;

        public VH(View v) {
            super(v);
            selfMessage = (TextView) v.findViewById(R.id.selfMessage);
            otherMessage = (TextView) v.findViewById(R.id.otherMessage);
            selected = (CheckBox) v.findViewById(R.id.selected);
        }
    }

    /**
     * Marks every row in place and redraws them all, so getSelected then returns the whole list.
     */
    public void selectAll() {
        for (Map<String, Object> item : mDatas) {
            item.put("selected", true);
        }
        notifyDataSetChanged();
    }

    /**
     * Writes false rather than removing the key, so every row gets an explicit flag and each bind
     * unticks its checkbox.
     */
    public void cancelAll() {
        for (Map<String, Object> item : mDatas) {
            item.put("selected", false);
        }
        notifyDataSetChanged();
    }

    public interface OnTitleclickListener {
        void onClick(int position);
    }
}
