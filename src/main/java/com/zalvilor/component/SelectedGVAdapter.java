/*
 * Shows a list of image file paths as fixed-size thumbnails in a grid and sends the tapped
 * thumbnail's position to a handler. The constructor derives the cell size from the screen size
 * once. For each recycled cell, getView sizes it, decodes its file on every bind when the file
 * exists and is non-empty, and attaches a click listener that carries the position. Cells whose
 * file is missing or empty are hidden and get no listener. The path list is kept by reference, so
 * its owner's changes show once the grid is notified.
 */
package com.zalvilor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

import java.io.File;
import java.util.List;

/**
 * 选择图片缩略图GridView适配器，用来显示选择图片列表，比正常图片缩小一些
 */
public class SelectedGVAdapter extends BaseAdapter
{
    public static String BUNDLE_KEY_IMAGESRC = "IMAGESRC";
    public static String BUNDLE_KEY_POSTION = "POSTION";
    public static final int IMAGEITEMONCLICK = 0;

    private Context context;

    /**
     * 图片资源列表
     */
    private List<String> imageSrc;

    private LayoutInflater mInflater;

    private int imageItemWidth;

    private int imageItemHeight;

    // 点击事件回调handler
    private Handler handler;

    public SelectedGVAdapter(List<String> imageSrc, Context context, int mScreenWidth,
            int mScreenHeight, Handler mHandler)
    {
        this.imageSrc = imageSrc;
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 这是选择的缩略图风格，所以照片要变小一些
        imageItemWidth = (mScreenWidth - 20) / 3;
        imageItemHeight = mScreenHeight / 8;

        this.handler = mHandler;
    }

    @Override
    public int getCount()
    {
        // A null path list counts as empty, so getView is never called for it.
        return (null == imageSrc) ? 0 : imageSrc.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null for a null list or a position past the end.
        return (null == imageSrc || imageSrc.size() <= position) ? null : imageSrc
                .get(position);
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
        if (null == convertView)
        {
            holder =
                    new ViewHolder();

            convertView = mInflater.inflate(R.layout.image_gridview_item, null);

            holder.imageItem =
                    (ImageView) convertView.findViewById(R.id.ImageItem);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        String mImageUrl = imageSrc.get(position);

        // Size is applied on every bind, so each cell matches the computed thumbnail size.
        ViewGroup.LayoutParams pagram = holder.imageItem.getLayoutParams();
        pagram.width = imageItemWidth;
        pagram.height = imageItemHeight;

        holder.imageItem.setLayoutParams(pagram);

        // Only an existing, non-empty file is decoded. The decode runs at every bind, so scrolling
        // back to a cell reads the file again.
        if (isFileExists(mImageUrl) && (getFileSize(mImageUrl) > 0))
        {
            // 如果图片文件有效，则加载图片
            holder.imageItem.setImageBitmap(getBitmap(mImageUrl));
            holder.imageItem.setVisibility(View.VISIBLE);

            // 设置图片点击事件
            convertView.setOnClickListener(new OnItemChildClickListener(position));
        }
        else
        {
            // 图片无效，隐藏显示控件
            holder.imageItem.setVisibility(View.GONE);
            // Cleared so a recycled cell that had a valid image does not keep sending its old
            // position.
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * 判断文件是否存在
     */
    private boolean isFileExists(String src)
    {
        File f = new File(src);
        return (f.exists());
    }

    /**
     * 获取文件大小
     */
    private long getFileSize(String src)
    {
        File f = new File(src);
        return (f.length());
    }

    /**
     * 获取Bitmap 对象
     */
    private Bitmap getBitmap(String src)
    {
        return (BitmapFactory.decodeFile(src));
    }

    class ViewHolder
    {
        private ImageView imageItem;
    }

    // 点击事件
    private class OnItemChildClickListener implements View.OnClickListener
    {
        /**
         * Fixed when getView binds the cell.
         */
        private int position;

        public OnItemChildClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            Bundle bundle = new Bundle();
            // Only the position is sent; the handler can map it back to a path with getItem.
            bundle.putInt(BUNDLE_KEY_POSTION, position);
            MessageTools.getInstance().sendMessage(handler, bundle, IMAGEITEMONCLICK);
        }
    }

}
