/*
 * Turns a JSON array of SMS records into map rows and binds each row to an sms_item view showing
 * the sender, a count in parentheses and the message body. update fills the backing list that
 * onBindViewHolder, getItemCount and getDateItem all read by position. A tap on the body hands
 * that row's position to the supplied listener.
 */
package com.quameria.swiper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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

public class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.VH>{
    private static final String TAG=SmsAdapter.class.getSimpleName();
    private Context mContext;
    private OnTitleclickListener listener;
    /**
     * Rows in adapter order, one map per readable JSON object of the array.
     */
    private   List<Map<String,Object>> mDatas=new ArrayList<>();

    public SmsAdapter(Context context,JSONArray smsArray,OnTitleclickListener listener) {
        mContext=context;
        this.listener=listener;
        update(smsArray);
    }

    /**
     * Appends rather than replaces, so a second call adds its rows after the earlier ones; an
     * object that fails to read is logged and skipped, and the rest still load.
     */
    public void update(JSONArray smsArray){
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
        final String title=(String) mDatas.get(position).get("body");
        String address=(String)mDatas.get(position).get("address");
        String contactName=(String)mDatas.get(position).get("contactName");
        // The sender line falls back to the bare address; with a non-empty contactName "Home" and
        // address "5550100" it becomes "Home(5550100)".
        String phoneNun=address;
        if(!TextUtils.isEmpty(contactName)){
            phoneNun=contactName+"("+address+")";
        }
        // Built by string concatenation, so a count of 3 shows "(3)" and a missing count shows
        // "(null)".
        String count="("+ mDatas.get(position).get("count")+")";
        Log.i(TAG, "onBindViewHolder: title:"+title);
        holder.phoneNun.setText(phoneNun);
        holder.count.setText(count);
        holder.title.setText(title);
        holder.title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The position comes from the view's tag, which the bind sets just after attaching
                // this listener; a click can only run later, so the tag is in place by then.
                int position=(int)v.getTag();
                SmsAdapter.this.listener.onClick(position);
            }
        });
        holder.title.setTag(position);

    }

    /**
     * Returns the stored map itself, so changes the caller makes to it show up on the next bind.
     */
    public Map<String,Object> getDateItem(int position){
        return mDatas.get(position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_item,parent,false);
        return new VH(v);
    }

    public static class VH extends RecyclerView.ViewHolder{
        public  final TextView title;
        public final CheckBox selected;
        public final TextView phoneNun;
        public final TextView count;
        public VH(View v){
            super(v);
            title=(TextView)v.findViewById(R.id.title);
            selected=(CheckBox)v.findViewById(R.id.selected);
            phoneNun=(TextView)v.findViewById(R.id.phoneNun);
            count=(TextView)v.findViewById(R.id.count);
        }
    }

    public interface OnTitleclickListener{
        void onClick(int position);
    }
}
