/*
 * Runs a swipeable welcome guide of three inflated pages followed by one blank transparent page.
 * onCreate builds the page views once and hands them to a PagerAdapter that adds and removes those
 * same instances. It also collects the indicator dots from the ImageView children of the dot bar.
 * onPageSelected lights the dot of the current page and closes the activity as soon as the blank
 * page is selected, so swiping past the last guide page ends the welcome.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener
{
	private String TAG="WelcomeActivity";
	private ViewPager vp_content;
	private List<View> viewList;
	private LinearLayout ll_welcomePoint;
	private List<ImageView> pointArray;
	/**
	 * Index of the dot currently lit, kept so it can be dimmed on the next page change.
	 */
	private int preIndex;
	private WelcomeAdapter welcomeAdapter;
	private int[] layoutResIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome_main);
		vp_content=(ViewPager)findViewById(R.id.vp_content);
		
		viewList=new ArrayList<View>();
		
		layoutResIds=new int[]{R.layout.welcome_item_01,R.layout.welcome_item_02,R.layout.welcome_item_03};
		
		LayoutInflater mInflater=getLayoutInflater();
		// The extra pass adds the blank last page whose selection calls finish.
		for(int i=0;i<layoutResIds.length+1;i++)
		{
			View view=null;
			if(i== layoutResIds.length)
			{
				view=new View(this);
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			else 
			{
				view=mInflater.inflate(layoutResIds[i],null);
			}
			
			if(view!=null)
			{
				viewList.add(view);
			}
		}
		
		welcomeAdapter=new WelcomeAdapter();
		vp_content.setAdapter(welcomeAdapter);
		vp_content.setOnPageChangeListener(this);
		preIndex=0;
		
		ll_welcomePoint=(LinearLayout)findViewById(R.id.ll_welcomePoint);
		pointArray=new ArrayList<ImageView>();
		// Dots are matched to pages by position, so the bar needs at least three ImageView
		// children for onPageSelected to index.
		for(int i=0;i<ll_welcomePoint.getChildCount();i++)
		{
			View v=ll_welcomePoint.getChildAt(i);
			
			if(v instanceof ImageView)
			{
				pointArray.add((ImageView)ll_welcomePoint.getChildAt(i));
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		pointArray.clear();
		viewList.clear();
		pointArray=null;
		viewList=null;
		vp_content=null;
		
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int i)
	{

	}

	@Override
	public void onPageScrolled(int i, float j, int k)
	{

	}

	@Override
	public void onPageSelected(int index)
	{
		if(index<layoutResIds.length)
		{
			ll_welcomePoint.setVisibility(View.VISIBLE);
			
			// Moving from page 0 to page 1 dims dot 0, lights dot 1 and stores 1 in preIndex.
			pointArray.get(preIndex).setImageResource(R.drawable.ic_welcome_point);
			pointArray.get(index).setImageResource(R.drawable.ic_welcome_point_light);
			preIndex = index;
		}
		else
		{
			ll_welcomePoint.setVisibility(View.GONE);
			finish();
		}
	}
	
	private class WelcomeAdapter extends PagerAdapter
	{
		
		@Override
		public int getCount()
		{
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// instantiateItem returns the page view itself as the key, so identity is enough to
			// match a view to its key.
			return arg0==arg1;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(viewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}
	
}
