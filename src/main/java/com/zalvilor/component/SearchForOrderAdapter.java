/*
 * Binds a list of SearchBean results to rows of the search_content_item layout and turns a tap on
 * a row into a handler message. getView fills a recycled row from the bean at its position, hides
 * the add area and stores the position on the row's clickable layout. onClick reads that position
 * back, looks the bean up in the current list and sends its code and name as
 * CLICK_ITEM_COMPANYITEM. setData swaps the whole list, so a position stored at bind time is
 * resolved against whatever list is current at click time.
 */
package com.zalvilor.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.bean.SearchBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面ListView的Adapter
 * 点击其中的itemView时，向handler发送一个消息
 */
public class SearchForOrderAdapter extends BaseAdapter implements View.OnClickListener
{
    // 给handler回传的键值
    public static final String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
    public static final String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";

    // 为Message类型赋值
    public static final int CLICK_ITEM_COMPANYITEM = 1;

    private LayoutInflater mInflater;
    // 搜索内容的数据源
    private List<SearchBean> data;

    private Handler handler;

    /**
     * Only the part of a code before its first dot is shown, e.g. "000001.XY" is displayed as
     * "000001".
     */
    private String DOT_SPARATOR = ".";

    public SearchForOrderAdapter(Context context, Handler h)
    {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Starts empty so getCount returns 0 and no row is bound before setData supplies results.
        this.data = new ArrayList<SearchBean>();
        this.handler = h;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A new row is inflated once and its views are cached in a ViewHolder on the tag. A
        // recycled row reuses that holder, so every bind below must reset whatever it may have
        // changed.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.search_content_item, null);
            holder.rl_searchItem = (RelativeLayout) convertView.findViewById(R.id.rl_searchItem);
            holder.tv_StockName = (TextView) convertView.findViewById(R.id.tv_stockName);
            holder.tv_StockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
            holder.iv_stockIcon = (ImageView) convertView.findViewById(R.id.iv_stockIcon);
            holder.ll_stockAdd = (RelativeLayout) convertView.findViewById(R.id.ll_stockAdd);

            // This list offers no add action, so the add area is hidden once per inflated row.
            holder.ll_stockAdd.setVisibility(View.GONE);
            // The adapter itself listens on every row; onClick tells the views apart by id.
            holder.rl_searchItem.setOnClickListener(this);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!(data.isEmpty()))
        {
            SearchBean stockItem = data.get(position);
            holder.tv_StockName.setText(stockItem.getName());
            String code = stockItem.getCode();

            // Each code is expected to contain a dot, since the dot's index is used as the end of
            // the shown substring.
            int codeIndex = code.indexOf(DOT_SPARATOR);
            holder.tv_StockCode.setText(code.substring(0, codeIndex));
            
            // Only type 2 shows the icon; any other type hides it, which also clears an icon left
            // on a recycled row.
            if (stockItem.getStockType() == 2)
            {
                // 是港股
                holder.iv_stockIcon.setImageResource(R.drawable.ic_stocktype_hk);
                holder.iv_stockIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.iv_stockIcon.setVisibility(View.GONE);
            }

            // The position is stored again on every bind, so a recycled row reports the entry it
            // now shows.
            holder.rl_searchItem.setTag(R.id.itemPositionTag, position);
        }

        return convertView;
    }

    public List<SearchBean> getData()
    {
        return data;
    }

    /**
     * The caller's list is kept by reference, not copied, and the view is not notified here.
     */
    public void setData(List<SearchBean> data)
    {
        this.data = data;
    }

    private class ViewHolder
    {
        private RelativeLayout rl_searchItem;
        private TextView tv_StockName;
        private TextView tv_StockCode;
        private ImageView iv_stockIcon;
        private RelativeLayout ll_stockAdd;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_searchItem:
                // The position comes from the tag set in getView, and the bean is read from data
                // at click time.
                final int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_CODE, data.get(itemPosition).getCode());
                bundle.putString(BUNDLE_KEY_NAME, data.get(itemPosition).getName());
                MessageTools.getInstance().sendMessage(handler, bundle, CLICK_ITEM_COMPANYITEM);
                break;

            default:
                break;
        }
    }

}
