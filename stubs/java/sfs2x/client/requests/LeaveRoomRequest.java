// Stand-in for the SmartFox 2X client API's leave-room request (sfs2x.client.requests.LeaveRoomRequest),
// not served: leaves the last joined room.
package sfs2x.client.requests;

public class LeaveRoomRequest implements IRequest {
}
