package com.dradavex.hydrastore;

import java.util.HashMap;

/**
 * Checks a purchase's data (Purchase.getData) and gives the developer payload that purchases
 * are made with. HydraStore calls it; MyLib supplies one.
 */
public interface IStoreVerifier
{
	public HydraStore.ResponseCode validate(HashMap verificationElements);
	public String getPayload();
}
