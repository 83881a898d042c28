// Stand-in for the SmartFox 2X client API's extension request (sfs2x.client.requests.ExtensionRequest),
// not served: a command and its parameters, for the zone's extension or, with a room, the room's.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.entities.Room;

public class ExtensionRequest implements IRequest {
    public final String extCmd;
    public final SFSObject params;
    public final Room room;

    public ExtensionRequest(String extCmd, SFSObject params) {
        this(extCmd, params, null);
    }

    public ExtensionRequest(String extCmd, SFSObject params, Room room) {
        this.extCmd = extCmd;
        this.params = params;
        this.room = room;
    }
}
