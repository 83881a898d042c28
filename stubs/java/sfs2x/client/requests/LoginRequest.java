// Stand-in for the SmartFox 2X client API's login request (sfs2x.client.requests.LoginRequest), not
// served; the server's login handler that would check the name and password is not here.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class LoginRequest implements IRequest {
    public final String zoneName;
    public final SFSObject params;

    public LoginRequest(String userName, String password, String zoneName, SFSObject params) {
        this.zoneName = zoneName;
        this.params = params;
    }
}
