/*
 * Feeds a ListView with one row per feature item, each showing a title and an icon decoded from a
 * file, with no header and no click handling. Layout names and view ids are built from the item's
 * orientation string and resolved with getIdentifier. Freshly inflated rows get a ViewHolder tag.
 * Recycled rows look their views up again and are re-inflated when no title view is found.
 */
package com.dradavex.newsflash.layouts.layoutcomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;

import java.util.List;

public class ListViewSelectFeatureAdapter extends BaseAdapter
{
	public static String LOG_TAG = "ListViewSelectFeatureAdapter";

	Context context;
	List<ListViewSelectFeatureItem> rowItems;

	public ListViewSelectFeatureAdapter(Context context, List<ListViewSelectFeatureItem> items)
	{
		this.context = context;
		// Held by reference, so later changes to the list are seen here.
		this.rowItems = items;
	}

	/* private view holder class */
	private class ViewHolder
	{
		TextView game_text;
		ImageView game_icon;
	}

	@Override
	public int getCount()
	{
		// No header, so position equals list index and an empty list shows no rows.
		return rowItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return rowItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// An in-range position always yields an index, namely the first among equal items.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
		{
			ViewHolder holder = null;
			try
			{
				// rowItem and the rowItems.get(position) calls below refer to the same item.
				ListViewSelectFeatureItem rowItem = rowItems.get(position);
				convertView = mInflater.inflate(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listitem", "layout",	context.getApplicationContext().getPackageName()),
						null);
				holder = new ViewHolder();
				holder.game_icon = (ImageView) convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_gameIcon", "id", context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_titleText", "id", context.getApplicationContext().getPackageName()));
		        		        
		    	holder.game_text.setText(rowItem.getTitleText());
		        
		    	ImageView game_icon = holder.game_icon;
		        if(game_icon == null)
		        	throw new Exception("ImageView is null");
		        
		        // decodeFile returns null for a missing or non-image file, which aborts after the
		        // title is already set.
		        Bitmap bitmap = BitmapFactory.decodeFile(rowItem.getIconPath());
		        if(bitmap == null)
		        	throw new Exception("Bitmap is null");
		        
		        game_icon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}
			catch (Exception e)
			{
	            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Null View: " + e.getMessage());
	            // Returned without a tag, so a later recycle of this view creates a new holder.
	            return convertView;
			}
				
			// Only a fully bound fresh row is tagged.
			convertView.setTag(holder);
		}
		else
		{
			try
			{			
				ListViewSelectFeatureItem rowItem = rowItems.get(position);
				// A view without a tag, such as one returned from a failed bind, gets a new
				// holder.
				ViewHolder holder = (ViewHolder) convertView.getTag();
				if(holder == null)
					holder = new ViewHolder();
				
				// These lookups run on every bind, so the holder saves only its own allocation,
				// not the findViewById calls.
				holder.game_icon = (ImageView) convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_gameIcon", "id", context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_titleText", "id", context.getApplicationContext().getPackageName()));
					
				// recycled view is not a list item layout, inflate a fresh one
				if(holder.game_text == null)
				{
					// The new view replaces convertView but is never tagged in this branch, so its
					// next recycle creates a holder again.
					convertView = mInflater.inflate(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listitem", "layout",	context.getApplicationContext().getPackageName()),
							null);
					holder = new ViewHolder();
					holder.game_icon = (ImageView) convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_gameIcon", "id", context.getApplicationContext().getPackageName()));
					holder.game_text = (TextView)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewselectfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItems.get(position).getActivity()) + "_listItem_titleText", "id", context.getApplicationContext().getPackageName()));
				}
		        
				// The title is set before the icon check, so it shows even when the icon fails.
				holder.game_text.setText(rowItem.getTitleText());
		        
		    	ImageView game_icon = holder.game_icon;
		        if(game_icon == null)
		        	throw new Exception("ImageView is null");
		        
		        Bitmap bitmap = BitmapFactory.decodeFile(rowItem.getIconPath());
		        if(bitmap == null)
		        	throw new Exception("Bitmap is null");
		        
		        game_icon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}
			catch (Exception e)
			{
	            // The view is returned, possibly freshly inflated, with whatever was bound before
	            // the failure.
	            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Recycled View: " + e.getMessage());
	            return convertView;
			}
		}
		return convertView;
	}
}
