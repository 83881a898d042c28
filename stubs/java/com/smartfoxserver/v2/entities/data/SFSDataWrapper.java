// Stand-in for the SmartFox 2X typed value (com.smartfoxserver.v2.entities.data.SFSDataWrapper), not
// served: a value and its type.
package com.smartfoxserver.v2.entities.data;

public class SFSDataWrapper {
    private final SFSDataType typeId;
    private final Object object;

    public SFSDataWrapper(SFSDataType typeId, Object object) {
        this.typeId = typeId;
        this.object = object;
    }

    public SFSDataType getTypeId() {
        return typeId;
    }
}
