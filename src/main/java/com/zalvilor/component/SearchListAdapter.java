/*
 * Holds the full list of search results and a filtered view of it, shows the filtered entries as
 * rows with an add button, and reports taps on a row or on its add button to a handler.
 * setDataList appends to both lists. filterByKeyWork rebuilds filterList from dataList by code, or
 * by getPy, getSx or name, and refreshes the view. Every stored row position indexes filterList,
 * so onClick and selectedStock read the same filtered list. Both lists hold the same bean objects,
 * so marking a bean in one marks it in the other.
 */
package com.zalvilor.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

public class SearchListAdapter extends BaseAdapter implements View.OnClickListener
{
    // 回传给handler的键值
    public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
    public static final String BUNDLE_KEY_COMPANYNAME = "COMPANYNAME";
    public static final String BUNDLE_KEY_COMPANYCODE = "COMPANYCODE";

    // 为Message类型赋值
    public static final int CLICK_ITEM_COMPANYITEM = 1;
    /**
     * Passed as the message type so the handler can tell a row tap (1) from an add tap (10).
     */
    public static final int CLICK_ITEM_ADDSTOCK = 10;

    /**
     * dataList keeps every loaded result; filterList is what the list shows and what every
     * position refers to.
     */
    private List<SearchBean> dataList;
    private List<SearchBean> filterList;
    private LayoutInflater mInflater;

    private Handler handler;

    private String DOT_SPARATOR = ".";

    public SearchListAdapter(Context context, Handler handler)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;

        dataList = new ArrayList<SearchBean>();
        filterList = new ArrayList<SearchBean>();
    }

    @Override
    public int getCount()
    {
        return filterList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when nothing matches the current filter.
        return (filterList.isEmpty()) ? null : filterList.get(position);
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
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.search_content_item, null);
            holder.rl_searchItem = (RelativeLayout) convertView.findViewById(R.id.rl_searchItem);
            holder.tv_StockName = (TextView) convertView.findViewById(R.id.tv_stockName);
            holder.tv_StockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
            holder.iv_stockIcon = (ImageView) convertView.findViewById(R.id.iv_stockIcon);
            holder.ll_stockAdd = (RelativeLayout) convertView.findViewById(R.id.ll_stockAdd);
            holder.iv_stockAdd = (ImageView) convertView.findViewById(R.id.iv_stockAdd);
            holder.tv_stockAdd = (TextView) convertView.findViewById(R.id.tv_stockAdd);

            // Both clickable areas share this adapter as listener and are told apart by id in
            // onClick.
            holder.ll_stockAdd.setOnClickListener(this);
            holder.rl_searchItem.setOnClickListener(this);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (!(filterList.isEmpty()))
        {
            SearchBean stockItem = filterList.get(position);
            holder.tv_StockName.setText(stockItem.getName());
            String code = stockItem.getCode();

            int codeIndex = code.indexOf(DOT_SPARATOR);
            holder.tv_StockCode.setText(code.substring(0, codeIndex));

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

            // A bean marked as added shows the text instead of the plus icon, and its add area
            // stops taking clicks, so no further CLICK_ITEM_ADDSTOCK is sent for it. The else
            // branch restores both because the row may be recycled from an added one.
            if (stockItem.isIms())
            {
                holder.tv_stockAdd.setVisibility(View.VISIBLE);
                holder.iv_stockAdd.setVisibility(View.GONE);
                holder.ll_stockAdd.setClickable(false);
            }
            else
            {
                holder.tv_stockAdd.setVisibility(View.GONE);
                holder.iv_stockAdd.setVisibility(View.VISIBLE);
                holder.ll_stockAdd.setClickable(true);
            }

            // Both clickable views carry the current position, which onClick uses as an index into
            // filterList.
            holder.ll_stockAdd.setTag(R.id.itemPositionTag, position);
            holder.rl_searchItem.setTag(R.id.itemPositionTag, position);
        }

        return convertView;
    }

    public void filterByKeyWork(String filter)
    {
        // Cleared first so each call filters from dataList rather than narrowing the previous
        // result.
        filterList.clear();

        // An empty keyword shows every loaded result.
        if ("".equals(filter))
        {
            filterList.addAll(dataList);
        }
        else
        {
            // A keyword of digits only is matched as a substring of the code. Any other keyword
            // matches if it occurs in any of the three text fields, with null fields skipped;
            // contains is case-sensitive.
            if (TextUtils.isDigitsOnly(filter))
            {
                for (SearchBean sb : dataList)
                {
                    if (sb.getCode().contains(filter))
                    {
                        filterList.add(sb);
                    }
                }
            }
            else
            {
                for (SearchBean sb : dataList)
                {
                    if (((sb.getPy() != null) && sb.getPy().contains(filter))
                            || ((sb.getSx() != null) && sb.getSx().contains(filter))
                            || ((sb.getName() != null) && sb.getName().contains(filter)))
                    {
                        filterList.add(sb);
                    }
                }
            }
        }

        // Refreshes the list so rows are rebound against the new filterList.
        notifyDataSetChanged();
    }

    public List<SearchBean> getFilterList()
    {
        return filterList;
    }

    /**
     * Null or empty input is ignored. Each call appends to both lists without clearing them and
     * without notifying the view. Both lists receive the same bean references.
     */
    public void setDataList(List<SearchBean> data)
    {
        if ((data != null) && !data.isEmpty())
        {
            dataList.addAll(data);
            filterList.addAll(data);
        }
    }

    private class ViewHolder
    {
        private RelativeLayout rl_searchItem;
        private TextView tv_StockName;
        private TextView tv_StockCode;
        private ImageView iv_stockIcon;
        private RelativeLayout ll_stockAdd;
        private ImageView iv_stockAdd;
        private TextView tv_stockAdd;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_stockAdd:
                // Gives the plus icon its pressed look. Only the position and code are sent for an
                // add tap, not the name.
                v.findViewById(R.id.iv_stockAdd).setPressed(true);
                final int addPosition = (Integer) v.getTag(R.id.itemPositionTag);
                Bundle bundle1 = new Bundle();
                bundle1.putInt(BUNDLE_KEY_ITEMPOSITION, addPosition);
                bundle1.putString(BUNDLE_KEY_COMPANYCODE, filterList.get(addPosition).getCode());
                MessageTools.getInstance().sendMessage(handler, bundle1, CLICK_ITEM_ADDSTOCK);
                break;
            case R.id.rl_searchItem:
                final int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_COMPANYCODE, filterList.get(itemPosition).getCode());
                bundle.putString(BUNDLE_KEY_COMPANYNAME, filterList.get(itemPosition).getName());
                // The position sent is an index into filterList, the same index selectedStock
                // takes.
                bundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
                MessageTools.getInstance().sendMessage(handler, bundle, CLICK_ITEM_COMPANYITEM);
                break;

            default:
                break;
        }
    }

    /**
     * 点击了“+”按钮，将该股票标记为已添加
     */
    public void selectedStock(int position)
    {
        // The flag is set on the bean shared with dataList, so the mark stays after a later
        // refilter. The refresh rebinds the row with the text shown and its add area unclickable.
        filterList.get(position).setIms(true);
        this.notifyDataSetChanged();
    }
}
