package com.dradavex.hydrastore;

import java.util.HashMap;
import java.util.Map;

/**
 * Store-neutral purchase record; subclasses fill the fields and supply getData, the key/value map
 * that is sent for server validation and flattened by toString.
 */
public abstract class Purchase 
{
	protected String  mDeveloperPayload;
    protected String  mOrderId;
	protected String  mProductId; // Product Id
    protected long    mPurchaseTime;
    
    public abstract HashMap<String, String> getData();
    public String getDeveloperPayload()	{ return mDeveloperPayload;	}
    public String getOrderId()			{ return mOrderId;	}
	public String getProductId() 		{ return mProductId; }
	public long   getPurchaseTime() 	{ return mPurchaseTime; }
    
	// String representation of purchase data
	@Override
	public String toString() 
	{
		// Joins the entries as key=value pairs separated by "&"; for example, a and b mapping to 1
		// and 2 give "a=1&b=2", although HashMap order may differ. An empty map gives "".
		String str = new String();
		int index = 0;
    	for (Map.Entry<String, String> entry : getData().entrySet()) 
    	{
    		if (0 != index++)
    			str += "&";
    		str += entry.getKey() + "=";
    		str += entry.getValue();
    	}
		return str; 
	}
}
