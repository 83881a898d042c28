package com.dradavex.store;

public final class R {

    /**
     * String resources
     */

    public static final class string {

    	public static int billing_button_ok           = 2131492900;
		public static int billing_not_supported_message = 2131492901;
		public static int billing_not_supported_title = 2131492902;
		
		public static int purchase_failed_message = 2131492921;
		public static int purchase_failed_title = 2131492922;
    }
}
