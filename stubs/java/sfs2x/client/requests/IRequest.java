// Stand-in for the SmartFox 2X client API's request type (sfs2x.client.requests.IRequest), not
// served: what SmartFox.send takes.
package sfs2x.client.requests;

public interface IRequest {
}
