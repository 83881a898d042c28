// Stand-in for the SmartFox 2X client API's event listener (sfs2x.client.core.IEventListener), not
// served.
package sfs2x.client.core;

public interface IEventListener {
    void dispatch(BaseEvent evt);
}
