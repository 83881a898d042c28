// Stand-in for the SmartFox 2X data array (com.smartfoxserver.v2.entities.data.ISFSArray), not
// served: its elements, each in an SFSDataWrapper.
package com.smartfoxserver.v2.entities.data;

import java.util.Iterator;

public interface ISFSArray {
    Iterator<SFSDataWrapper> iterator();
}
