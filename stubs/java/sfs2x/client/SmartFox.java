// Stand-in for the SmartFox 2X client API's client (sfs2x.client.SmartFox), not served; the SmartFox
// server is the game's own and is not rebuilt. Nothing goes over the network: connect, disconnect
// and send change this client's state and dispatch, on the caller's thread, the event a server
// would answer with. Events carry their parameters in a map.
package sfs2x.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;

public class SmartFox {
    private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
    private volatile boolean connected;
    private User mySelf;
    private Room lastJoinedRoom;
    private int lastUserId;

    public String getVersion() {
        return "stand-in";
    }

    /** There is no HTTP tunnel here to turn off. */
    public void setUseBlueBox(boolean useBlueBox) {
    }

    public synchronized void addEventListener(String type, IEventListener listener) {
        List<IEventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<IEventListener>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public synchronized void removeAllEventListeners() {
        listeners.clear();
    }

    public void connect(String host, int port) {
        connected = true;
        dispatch("connection", "success", true);
    }

    public void disconnect() {
        if (!connected)
            return;
        connected = false;
        synchronized (this) {
            mySelf = null;
            lastJoinedRoom = null;
        }
        dispatch("connectionLost", "reason", "manual");
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized User getMySelf() {
        return mySelf;
    }

    public synchronized Room getLastJoinedRoom() {
        return lastJoinedRoom;
    }

    /** Set when a room is joined; the server's extensions that join rooms are not here. */
    public synchronized void setLastJoinedRoom(Room room) {
        lastJoinedRoom = room;
    }

    public void send(IRequest request) {
        if (request instanceof LoginRequest) {
            LoginRequest login = (LoginRequest) request;
            User user;
            synchronized (this) {
                user = mySelf = new User(++lastUserId);
            }
            dispatch("login", "user", user, "zone", login.zoneName, "data", login.params);
        } else if (request instanceof LogoutRequest) {
            synchronized (this) {
                mySelf = null;
                lastJoinedRoom = null;
            }
            dispatch("logout");
        } else if (request instanceof LeaveRoomRequest) {
            User user;
            Room room;
            synchronized (this) {
                user = mySelf;
                room = lastJoinedRoom;
                lastJoinedRoom = null;
            }
            dispatch("userExitRoom", "user", user, "room", room);
        } else if (request instanceof ExtensionRequest) {
            ExtensionRequest extension = (ExtensionRequest) request;
            dispatch("extensionResponse", "cmd", extension.extCmd, "params", extension.params, "room", extension.room);
        }
    }

    /** keysAndValues: name, value, name, value, ... */
    private void dispatch(String type, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        List<IEventListener> targets;
        synchronized (this) {
            List<IEventListener> list = listeners.get(type);
            if (list == null)
                return;
            targets = new ArrayList<IEventListener>(list);
        }
        BaseEvent event = new BaseEvent(type, arguments);
        for (IEventListener listener : targets)
            listener.dispatch(event);
    }
}
