// Stand-in for the SmartFox 2X client API's logout request (sfs2x.client.requests.LogoutRequest),
// not served.
package sfs2x.client.requests;

public class LogoutRequest implements IRequest {
}
