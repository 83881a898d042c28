/*
 * Feeds a ListView with one logo header at position 0 followed by one row per feature item, so row
 * n shows item n-1. Each item row's layout and view ids are built by name from the item's
 * orientation string and resolved with getIdentifier. Binding sets button text, title, an icon
 * decoded from a file path, and a click listener that opens a FeatureView for the item's native
 * ad. A bound row keeps its ViewHolder as its tag, and a recycled view with no tag is replaced by
 * a freshly built row.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradavex.newsflash.NewsFlash;
import com.dradavex.newsflash.NewsFlashAdDisplayer;
import com.dradavex.newsflash.layouts.FeatureView;

import java.util.List;

public class ListViewAdapter extends BaseAdapter
{
	public static String LOG_TAG = "ListViewAdapter";
	
	Context context;
	List<ListViewWithFeatureItem> rowItems;

	public ListViewAdapter(Context context, List<ListViewWithFeatureItem> items)
	{
		this.context = context;
		// The list is held by reference, so later changes to it are seen by this adapter.
		this.rowItems = items;
	}

	/* private view holder class */
	private class ViewHolder
	{
		TextView game_text;
		ImageView game_icon;
		Button game_button;
	}

	@Override
	public int getCount()
	{
		// One header plus one row per item, so an empty list still shows the header.
		return 1 + rowItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// The header row has no item.
		return position == 0 ? null : rowItems.get(position - 1);
	}

	@Override
	public long getItemId(int position)
	{
		// Rows map to the index of the first equal item, so equal items share an id. For the
		// header getItem is null, and indexOf gives -1 unless the list holds a null.
		return rowItems.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null)
		{
			try
			{
				// the first row is the header logo
				if (position == 0)
				{
					// Inflated with no parent and never tagged. A recycled header offered for an
					// item position therefore reaches the null-holder check below and is rebuilt.
					convertView = mInflater.inflate(
							context.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo", "layout",	context.getApplicationContext().getPackageName()),
							null);
        			return convertView;
				}
				
		    	NewsFlash.log(1, LOG_TAG, "getView(int pos, View convertView, ViewGroup parent): " + position + ", " + convertView + ", " + (parent == null));		    	
				// Shifted by one to skip the header.
				final ListViewWithFeatureItem rowItem = rowItems.get(position - 1);
				// The layout name depends on the orientation string of the item's activity.
				// getIdentifier yields 0 when no such resource exists, inflate then throws, and
				// the catch logs it.
				convertView = mInflater.inflate(context.getApplicationContext().getResources().
						getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listitem", "layout",	context.getApplicationContext().getPackageName()),
						null);
				holder = new ViewHolder();
				holder.game_button = (Button)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_gameBtn", "id", context.getApplicationContext().getPackageName()));
				holder.game_icon = (ImageView) convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_gameIcon", "id", context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_titleText", "id", context.getApplicationContext().getPackageName()));
		        
				holder.game_button.setText(rowItem.getButtonText());
		    	holder.game_text.setText(rowItem.getTitleText());
		        
		        holder.game_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// rowItem is final, so each listener shows the native ad of the row it was
						// bound for.
						new FeatureView().show(rowItem.getNativeAd());
					}
				});

		    	// A missing icon view or an undecodable file aborts after the texts and listener
		    	// are already set.
		    	ImageView game_icon = holder.game_icon;
		        if(game_icon == null)
		        	throw new Exception("ImageView is null");
		        
		        // Decoded at full size from the file on every bind. decodeFile returns null for a
		        // missing or non-image file.
		        Bitmap bitmap = BitmapFactory.decodeFile(rowItem.getIconPath());
		        if(bitmap == null)
		        	throw new Exception("Bitmap is null");
		        
		        game_icon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			}
			catch (Exception e)
			{
	            // The row is returned as far as it got and without a tag.
	            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Null View: " + e.getMessage());
	            return convertView;
			}
				
			// Only a fully bound item row gets its holder as tag.
			convertView.setTag(holder);
		}
		else
		{
			try
			{	
				// A recycled view handed back for the header position is discarded and a new
				// header is inflated.
				if (position == 0)
				{
					convertView = mInflater.inflate(
							context.getApplicationContext().getResources().getIdentifier("scrollview_headerlogo", "layout",	context.getApplicationContext().getPackageName()),
							null);
        			return convertView;
				}

				final ListViewWithFeatureItem rowItem = rowItems.get(position - 1);
				holder = (ViewHolder) convertView.getTag();
				// The header, and a row that failed before its tag was set, carry no holder; a
				// fresh row is inflated instead.
				if (holder == null)
					return getView(position, null, parent);
				// The holder's fields are overwritten by lookups built from this row's
				// orientation, so they match the current item's ids rather than those of the row
				// the view last showed.
				holder.game_button = (Button)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_gameBtn", "id", context.getApplicationContext().getPackageName()));
				holder.game_icon = (ImageView) convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_gameIcon", "id", context.getApplicationContext().getPackageName()));
				holder.game_text = (TextView)convertView.findViewById(context.getApplicationContext().getResources().getIdentifier("scrollviewwithfeature_" + NewsFlashAdDisplayer.getStringOrientation(rowItem.getActivity()) + "_listItem_titleText", "id", context.getApplicationContext().getPackageName()));
		        
				holder.game_button.setText(rowItem.getButtonText());
		    	holder.game_text.setText(rowItem.getTitleText());
		        
		        // setOnClickListener replaces the listener left by the view's previous row, so
		        // clicks follow the item now shown.
		        holder.game_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						new FeatureView().show(rowItem.getNativeAd());
					}
				});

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
	            // The recycled view keeps its old tag and whatever was rebound before the failure.
	            NewsFlash.log(1, LOG_TAG, "Show Native Ad Exception Recycled View: " + e.getMessage());
	            return convertView;
			}
		}
		return convertView;
	}
}
