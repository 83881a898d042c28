// Stand-in for the SmartFox 2X data object (com.smartfoxserver.v2.entities.data.SFSObject), not
// served: named typed values.
package com.smartfoxserver.v2.entities.data;

import java.util.HashMap;
import java.util.Map;

public class SFSObject {
    private final Map<String, SFSDataWrapper> values = new HashMap<String, SFSDataWrapper>();

    public void putBool(String key, boolean value) {
        values.put(key, new SFSDataWrapper(SFSDataType.BOOL, value));
    }
}
