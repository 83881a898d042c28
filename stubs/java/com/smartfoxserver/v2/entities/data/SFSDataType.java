// Stand-in for the SmartFox 2X data types (com.smartfoxserver.v2.entities.data.SFSDataType), not
// served: the types this project puts and checks.
package com.smartfoxserver.v2.entities.data;

public enum SFSDataType {
    BOOL,
    SFS_OBJECT
}
