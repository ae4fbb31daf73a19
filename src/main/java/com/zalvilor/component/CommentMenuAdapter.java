/*
 * Supplies a three-entry popup menu for one comment set through updataDate: reply, then delete or
 * report, then copy. The middle entry is delete only when the comment author's uid equals
 * loginUid. Each row's TextView carries its action code in a tag, and a tap sends that code to the
 * Handler. Copy carries the comment text; every other action carries the author uid, comment uuid
 * and list position. Until a comment is set the menu has no rows.
 */
package com.zalvilor.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvilor.bean.CommentBean;
import com.zalvilor.mystock.R;
import com.zalvilor.tools.MessageTools;

public class CommentMenuAdapter  extends BaseAdapter implements OnClickListener {

	private LayoutInflater mInfalter;
	public static String BUNDLE_KEY_COMMENTITEMUID = "COMMENTITENTUID";
	public static String BUNDLE_KEY_COMMENTITEMUUID = "COMMENTITEMUUID";
	public static String BUNDLE_KEY_DELCOMMENT = "DELARTICLE";
	public static String BUNDLE_KEY_COMMENTPOSITION = "COMMENTPOSITION";	
	public static final String BUNDLE_KEY_FOCUSE = "FOCUSE";	
	public static final String BUNDLE_KEY_FAVORATE = "FAVORATE";	
	public static String BUNDLE_KEY_COPYCONTENT = "COMMENTCONTENT";
	private Context context;
	private Handler handler;
	private long loginUid;
	
	/**
	 * Each value serves both as the tag stored on a row and as the event code sent with the
	 * Bundle.
	 */
	public static final int ItemClick_Report = 50;
	public static final int ItemClick_Del = 51;
	public static final int ItemClick_Reply = 52;
	public static final int ItemClick_Copy = 53;

	private CommentBean commentData;
	private int commentPosition;
	
	public CommentMenuAdapter(Context context,long loginUid,Handler handler) {
		mInfalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.handler = handler;
		this.loginUid = loginUid;
	}

	@Override
	public int getCount() {
		return commentData == null ? 0 : 3;
	}

	@Override
	public Object getItem(int position) {
		// Every position returns the same comment uuid.
		return commentData == null ? null: commentData.getCuuid();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView tv;
		 if (convertView == null) {
			 convertView = mInfalter.inflate(R.layout.comment_menu_item, null);
			 tv = (TextView)convertView.findViewById(R.id.tv_itemName);
			 // The TextView itself serves as the view holder.
			 convertView.setTag(tv);
		 }
		 else {
			 tv = (TextView)convertView.getTag();
		 }
		 if (commentData != null) {
			 String itemValue = "";
			 int clickType = 0;
			 Resources resource = context.getResources();
			 switch (position) {
			 case 0:
				 itemValue = resource.getString(R.string.commentMenu_reply);
				 clickType = ItemClick_Reply;
				 break;
			 case 1:
				 // Example: with loginUid 42, a comment whose uid is 42 offers delete, and any
				 // other uid offers report.
				 if (commentData.getUid() == loginUid) {
					 itemValue = resource.getString(R.string.commentMenu_del);
					 clickType = ItemClick_Del;
				 }
				 else {
					 itemValue = resource.getString(R.string.commentMenu_report);
					 clickType = ItemClick_Report;
				 }
				 
				 break;
				 case 2:
					 itemValue = resource.getString(R.string.articleMenu_copy);
					 clickType = ItemClick_Copy;
					 break;
			 }
			 tv.setText(itemValue);
			 tv.setTag(R.id.itemClickType,clickType);
			 tv.setOnClickListener(this);
		 }
		 return convertView;
	}

	@Override
	public void onClick(View v) {
		 // Reads commentData at tap time, so the Bundle reflects the comment most recently passed
		 // to updataDate.
		 int clickType = (Integer) v.getTag(R.id.itemClickType);
		 Bundle bundle = new Bundle();
		 if (clickType == ItemClick_Copy) {
			 bundle.putString(BUNDLE_KEY_COPYCONTENT, commentData.getContent());
			 MessageTools.getInstance().sendMessage(handler, bundle, clickType);
		 }
		 else {
			 bundle.putLong(BUNDLE_KEY_COMMENTITEMUID, commentData.getUid());
			 bundle.putString(BUNDLE_KEY_COMMENTITEMUUID, commentData.getCuuid());
			 bundle.putInt(BUNDLE_KEY_COMMENTPOSITION, commentPosition);
			 MessageTools.getInstance().sendMessage(handler, bundle, clickType);
		 }
		 
	}
	
	/**
	 * Only stores the comment and its position; it does not notify the list, so shown rows change
	 * only when they are next bound.
	 */
	public void updataDate(CommentBean commentData,int commentPosition) {
		this.commentData = commentData;
		this.commentPosition = commentPosition;
	}

}
