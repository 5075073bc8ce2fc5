package com.velvotro.android.finance.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvotro.android.lcf.core.data.finance.PMFinanceAnalytics;
import com.velvotro.android.config.PMLog;
import com.velvotro.android.data.PMFinancialModelsDBAdapter;
import com.velvotro.android.editorial.interfaces.IPMArticlesContainerActivity;

import java.util.Hashtable;

/*
 * Builds a list row for a stock.
 * 		Hashtable stock_view - the stock data stored in a hashtable.
 * 		String _sectionID - the id of the section that contains this stock view to provide navigation to details from list.
 * 		Hashtable<String, Integer> ids - the collection of resource ids provided by the application.
 */
public class PMEditorialListStockView{
    
	private class StockViewHolder{
        TextView sSymbol;
        TextView sPrice;
        TextView sNetChange;
        TextView sPerChange;
    }
	
	int _mViewType;
	
	public void updateStockView(){
		
	}
	
	/**
	 * Returns a list row for one stock, reusing convertView when given; convertView must be a
	 * LinearLayout built by this method, since its tag is read back as the Hashtable set below.
	 */
	public View getStockView(View convertView, final Hashtable stock_view,final Context context,LayoutInflater _inflater,final String _sectionID,final Boolean _showAddRemove,final int position,final Hashtable<String, Integer> ids){
		
		
        LinearLayout view = null;
        StockViewHolder holder;

    	if(convertView == null)
    	{
			final Hashtable viewTag = new Hashtable();
			holder = new StockViewHolder();
    		
    		// View type 1 uses the first stub layout; 2 and any other value, including the default
    		// 0, use the second.
    		switch(_mViewType)
    		{
	    		case(1):
	    			view = (LinearLayout)_inflater.inflate(ids.get("STOCK_STUB_VIEW1_LAYOUT"), null, false);
	    			break;
	    		case(2):
	    			view = (LinearLayout)_inflater.inflate(ids.get("STOCK_STUB_VIEW2_LAYOUT"), null, false);
	    			break;
	    		default:
	    			view = (LinearLayout)_inflater.inflate(ids.get("STOCK_STUB_VIEW2_LAYOUT"), null, false);
    		}
    		
            holder.sSymbol = (TextView) view.findViewById(ids.get("symbol"));
            holder.sPrice = (TextView) view.findViewById(ids.get("price"));
            holder.sNetChange = (TextView) view.findViewById(ids.get("netChange"));
            holder.sPerChange = (TextView) view.findViewById(ids.get("percentChange"));
            
            view.setFocusable(true);
            
            /*
             * Generic Open up the stock selection
             */
            view.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View pressedView)
                {
                	// The stock is taken from the row's tag when clicked, not from the captured
                	// stock_view, so it matches what the row currently shows.
                	Hashtable stockViewHash = (Hashtable)((Hashtable)pressedView.getTag()).get("StockView");
                	
                	try 
                	{
						((IPMArticlesContainerActivity)context).openFinance(stockViewHash, _sectionID, _showAddRemove);
					} catch (Exception e) {
						// Any failure, including a context that does not implement
						// IPMArticlesContainerActivity, is only logged and the click does nothing.
						PMLog.e(e.toString());
					}
                }});
            
            
            /*
             * If the stock is deemed as a long press then the user is given other choices as well.
             */
            view.setOnLongClickListener(new View.OnLongClickListener()
            {
            	public boolean onLongClick(final View pressedView)
            	{
            		final Dialog diag = new Dialog( context );        		
            		LayoutInflater inflater = LayoutInflater.from(context);
            		LinearLayout li = (LinearLayout) inflater.inflate(ids.get("STOCK_LONG_PRESS_DIALOG"), null,false);
        			final Button buttonOne = (Button) li.findViewById(ids.get("BUTTON_ONE"));
        			final Button buttonTwo = (Button) li.findViewById(ids.get("BUTTON_TWO"));
                    // When add/remove is not allowed the remove button is hidden, leaving only the
                    // open option.
                    if( ! _showAddRemove){
                        buttonTwo.setVisibility(View.GONE);
                    }

            		
            		//this is the button for clicking open the stock
        			buttonOne.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View clickedButton)
                        {
                        	Hashtable stockViewHash = (Hashtable)((Hashtable)pressedView.getTag()).get("StockView");
                        	
                        	//open the stock details
                        	try {
								((IPMArticlesContainerActivity)context).openFinance( stockViewHash, _sectionID, _showAddRemove );
							} catch (Exception e) {
								PMLog.e(e.toString());
							}
							
							//dismiss the dialog
							diag.dismiss();
                        }});
        			
        			//this is the button to remove the stock
        			buttonTwo.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View clickedButton)
                        {
                        	Hashtable stockViewHash = (Hashtable)((Hashtable)pressedView.getTag()).get("StockView");
                        	
                    		//remove the stock from the database
                        	PMFinancialModelsDBAdapter mFinanceAdapter = new PMFinancialModelsDBAdapter(context, ids);

                    		// The adapter is opened writable for a single delete and closed right
                    		// after, so no connection outlives the click.
                    		mFinanceAdapter.openWritable();

							mFinanceAdapter.removeStock(String.valueOf(stockViewHash.get("_id")));

							mFinanceAdapter.close();
							
							PMFinanceAnalytics.recordFinanceLookupAddDelete("stocks", (String)stockViewHash.get("symbol"), (String)stockViewHash.get("exchange"), "delete");
							
							//notify the user it was removed
							Toast.makeText(context, context.getText(ids.get("STOCK_REMOVED_TXT")), Toast.LENGTH_SHORT).show();
							
							//let listeners know the stock list changed
							Intent intent = new Intent("StockAddedlcf");
							// Other components listening for "StockAddedlcf" reload their stock
							// list; the same action is sent for removals.
							context.sendBroadcast(intent);
							
							//dismiss the dialog
							diag.dismiss();
                        	
                        }});
        			

        			diag.setTitle("Stock options");
        			diag.setContentView(li);
        			diag.show();
    				
            		// Returning true consumes the long press so the ordinary click listener does
            		// not fire as well.
            		return true;
            	}
            });
    		
            viewTag.put("holder", holder);
            viewTag.put("arrayID", position);
            // Listeners read the stock from the tag rather than from stock_view, because a
            // recycled row keeps these listeners while showing a different stock.
            viewTag.put("StockView", stock_view);
            view.setTag(viewTag);
            view.setLongClickable(true);
    	}
    	else 
    	{
    		view = (LinearLayout) convertView;
            // The holder was stored in the tag when the row was first built, so the four TextViews
            // are not looked up again on reuse.
            holder = (StockViewHolder) ((Hashtable)view.getTag()).get("holder");
            final Hashtable viewTag = ((Hashtable)view.getTag());
        	// Reused rows must have position and stock data overwritten; the click handlers read
        	// "StockView" from the tag at click time, so stale data would open or remove the stock
        	// that was shown before.
        	viewTag.put("arrayID", position);
        	viewTag.put("StockView", stock_view);
    	}

        //these values are the same no matter what
        holder.sSymbol.setText((String)stock_view.get("symbol"));
        holder.sPrice.setText((String)stock_view.get("price"));
        
        //the net change and the percentage change set
        String netChange = (String)stock_view.get("netChange");
        String percentChange = (String)stock_view.get("percentChange");
        holder.sNetChange.setText(netChange);
        holder.sPerChange.setText(percentChange);
        
        int type;
        
        //check to see what color we are and set the type of the color
        if((netChange.indexOf("-") >= 0) || (percentChange.indexOf("-") >= 0))
        {
        	// Values are ARGB with full alpha: 0xFFFF3333 is red for a drop, 0xFF66CC66 green
        	// otherwise, including an unchanged price.
        	type = 0xFFFF3333;
        }
        else 
        {
    		type = 0xFF66CC66;
        }
        
        //now set the color of change
        holder.sNetChange.setTextColor(type);
        holder.sPerChange.setTextColor(type);
        
        return view;
	}


	/**
	 * Only affects rows inflated afterwards, since reused rows keep the layout they were built
	 * with.
	 */
	public void setViewType(int type) {
		_mViewType = type;		
	}
	
}
