/*
 * Adapter for a list of social-platform accounts, each row showing the platform name and either
 * the bound account or an unbound label. Tapping a row sends a message through the handler. The
 * message is BIND_SNS when the row's account is empty and UNBIND_SNS otherwise, and its bundle
 * holds the platform under BUNDLE_KEY_PLATFORM. Rows look up their SnsBean by the position tag
 * written in getView, so the list and the displayed rows must stay in step.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.bean.SnsBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

import java.util.List;

public class SnsListAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Message "what" value sent for a row whose account is empty.
     */
    public static final int BIND_SNS = 1;
    public static final int UNBIND_SNS = 2;
    /**
     * Bundle key for the SnsBean platform value sent with a bind or unbind message.
     */
    public static String BUNDLE_KEY_PLATFORM = "BUNDLE_KEY_PLATFORM";
    private List<SnsBean> snsList;
    private LayoutInflater mInflater;
    private Handler handler;
    private int sns_unbind_label_color;
    private int sns_bind_label_color;

    public SnsListAdapter(Context context, Handler handler, List<SnsBean> snsList)
    {
        this.snsList = snsList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;
        Resources res = context.getResources();
        sns_bind_label_color = res.getColor(R.color.sns_bind_label_color);
        sns_unbind_label_color = res.getColor(R.color.sns_unbind_label_color);
    }

    @Override
    public int getCount()
    {
        return snsList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for a position at or past the end of the list instead of throwing.
        return snsList.size() <= position ? null : snsList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;
        // A recycled row reuses its ViewHolder and click listener, and only the data below is
        // rebound.
        if (convertView == null)
        {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sns_list_item, null);
            vh.rl_snsItem = (LinearLayout) convertView.findViewById(R.id.rl_snsItem);
            vh.tv_snsName = (TextView) convertView.findViewById(R.id.tv_snsName);
            vh.tv_snsAccount = (TextView) convertView.findViewById(R.id.tv_snsAccount);
            vh.tv_separator = (TextView) convertView.findViewById(R.id.tv_separator);
            vh.rl_snsItem.setOnClickListener(this);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        if(!snsList.isEmpty()){
            SnsBean snsItem = snsList.get(position);
            vh.tv_snsName.setText(snsItem.getSnsName());
            // An empty or null account counts as unbound: the row shows the unbound label and the
            // unbound name color.
            if(!TextUtils.isEmpty(snsItem.getSnsAccount())){
                vh.tv_snsAccount.setText(snsItem.getSnsAccount());
                vh.tv_snsName.setTextColor(sns_bind_label_color);
            }else{
                vh.tv_snsAccount.setText("未绑定");
                vh.tv_snsName.setTextColor(sns_unbind_label_color);
            }
            // Hides the separator only on the last row; other rows set it visible again, because
            // recycled views may carry the hidden state.
            if(position == snsList.size()-1){
                vh.tv_separator.setVisibility(View.GONE);
            }else{
                vh.tv_separator.setVisibility(View.VISIBLE);
            }
            // The position tag is rewritten on every bind, so a recycled row always points at its
            // current item.
            vh.rl_snsItem.setTag(R.id.itemPositionTag, position);
        }
        return convertView;
    }

    private class ViewHolder
    {
        TextView tv_snsName;
        TextView tv_snsAccount;
        LinearLayout rl_snsItem;    //itemPositionTag
        TextView tv_separator;
    }

    /**
     * Returns the adapter's own list field, so changes made through it affect what getView shows.
     */
    public List<SnsBean> getSnsList(){
        return this.snsList;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_snsItem:{
                // Reads the bean at click time, so the bind or unbind choice follows the account
                // value current at that moment.
                int snsPosition = (Integer)view.getTag(R.id.itemPositionTag);
                SnsBean snsBean = snsList.get(snsPosition);
                String snsAcount = snsBean.getSnsAccount();
                int clickType = BIND_SNS;
                if(!TextUtils.isEmpty(snsAcount)){
                    clickType = UNBIND_SNS;
                }
                Bundle snsBundle = new Bundle();
                snsBundle.putInt(BUNDLE_KEY_PLATFORM, snsBean.getPlatForm());
                MessageTools.getInstance().sendMessage(handler, snsBundle, clickType);
            }
            break;
        }
    }
}
