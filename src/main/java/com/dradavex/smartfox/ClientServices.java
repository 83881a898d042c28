/*
 * Wraps one SmartFox client in a lazily created singleton that connects, logs in, leaves rooms and
 * sends extension requests, and forwards each client event it registers to a native handler. Init
 * builds the client and adds one listener per event name. No listener calls its handler directly:
 * each wraps the call in a Runnable and hands it to MyLib's queueEvent, so when and on which
 * thread handlers run is decided there. Authenticate is a separate HTTP step that only updates the
 * isOK, bbbId and sessId fields and never touches the client. Requests return at once, and their
 * results come back only through the events.
 */
package com.dradavex.smartfox;

import com.dradavex.msmcomposer.MyLib;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;

/**
 * Every public operation goes through the single sfs client, so callers obtain the object through
 * getInstance rather than constructing it.
 */
public class ClientServices {
    /**
     * Stays false until Authenticate reads an "ok" key from the reply; a reply without that key
     * leaves the previous value in place.
     */
    boolean isOK = false;
    /**
     * Set only by Authenticate, and only when the reply contains "bbbId"; otherwise it keeps its
     * last value, starting at 0.
     */
    public int bbbId = 0;
    /**
     * Session value copied from the reply's "sessId" key; empty until a reply carries it, and
     * unchanged by replies that omit it.
     */
    public String sessId = "";

    /**
     * The live client; the constructor creates it through Init, so it is non-null by the time any
     * other method can be called, and Init swaps in a new one each time it runs.
     */
    private SmartFox sfs;

    /**
     * Holds the one shared object that getInstance creates on its first call.
     */
    private static ClientServices instance;

    /**
     * The first call builds the object, and its constructor registers every listener; later calls
     * return that same object without building a new client.
     */
    public static ClientServices getInstance() {
        if (instance == null) {
            instance = new ClientServices();
        }

        return instance;
    }

    /**
     * Private, so the only way to get an object is getInstance; building it runs Init at once, so
     * sfs is set before any request method can be called.
     */
    private ClientServices() {
        // Initialize a new SmartFoxClient instance
        Init();
    }

    /**
     * Decides from the first element only: an array whose first entry is an SFSObject counts as an
     * object array, whatever the later entries are.
     */
    public static boolean isObjectArray(ISFSArray in) {
        Iterator<SFSDataWrapper> contents = in.iterator();
        // An empty array has no element to test and is reported as an object array, so callers get
        // true for both empty and object-led arrays.
        if (!contents.hasNext())
            return true;

        // Only this first element is read; a mixed array such as [object, int] still yields true.
        SFSDataWrapper el = contents.next();

        // For example, an array whose first entry is a number or a string yields false, even if
        // SFSObjects follow it.
        if (el.getTypeId() == SFSDataType.SFS_OBJECT)
            return true;
        else
            return false;
    }

    /**
     * Makes one HTTP GET to url with the credentials in the query string, reads the whole reply as
     * UTF-8 text, parses it as a JSON object and copies the keys it finds into the fields. Network
     * errors surface as IOException and a body that is not a JSON object as JSONException.
     */
    public void Authenticate(String user, String password, String url) throws IOException, JSONException {
        BufferedReader reader = null;

        // Both credentials are URL-encoded as UTF-8, so characters such as '&', '=' or spaces in a
        // password cannot break the query string; url itself must not already carry a query, or a
        // second '?' is added.
        url = url + "?u=" + URLEncoder.encode(user, "UTF-8");
        url = url + "&p=" + URLEncoder.encode(password, "UTF-8");
        // For user "ann" and password "a b" the request ends in ?u=ann&p=a+b&t=bbb.
        url = url + "&t=bbb";

        // The stream opens before the try block, so if openStream throws, there is nothing to
        // close and the exception propagates to the caller.
        InputStream is = (new URL(url)).openStream();

        // The finally block closes the stream even when reading or JSON parsing throws, so a bad
        // reply does not keep the connection open.
        try {
            reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            // Reads one character at a time until read returns -1 at end of stream, collecting the
            // whole body before parsing, because JSONObject needs the complete text.
            for (int cp; (cp = reader.read()) != -1; ) {
                sb.append((char) cp);
            }
            // A body that is not a single JSON object throws JSONException here, before any field
            // is changed, so a failed parse leaves all three fields as they were.
            JSONObject json = new JSONObject(sb.toString());
            // opt returns null for a missing key, so each field is updated only when the reply
            // names it; the value must parse as a JSON boolean or the cast throws
            // ClassCastException.
            if (json.opt("ok") != null)
                isOK = (Boolean) json.get("ok");
            // The cast requires org.json to have stored the number as an Integer; a value it
            // stores as another numeric type throws ClassCastException.
            if (json.opt("bbbId") != null)
                bbbId = (Integer) json.get("bbbId");
            // Must be a JSON string for the cast to succeed.
            if (json.opt("sessId") != null)
                sessId = (String) json.get("sessId");

        } finally {
            // Only the underlying stream is closed; the reader wraps that same stream and holds no
            // other resource.
            is.close();
        }
    }


    /**
     * Connect to server and port
     */
    public void Connect(String server, int port) {
        // Returns before the connection exists; success or failure is reported later through the
        // "connection" event, which reaches OnConnection through the queue.
        sfs.connect(server, port);
    }

    /**
     * Disconnect SmartFox
     */
    public void Disconnect() {
        // Tearing the connection down is also reported through the client's events, such as
        // "connectionLost", rather than by a return value.
        sfs.disconnect();
    }

    public int GetMyID() {
        // Works only after a successful login, because the user object returned by getMySelf
        // belongs to a logged-in session.
        return sfs.getMySelf().getId();
    }

    /**
     * Initialize SmartFox Client
     */
    public void Init() {
        // Removing the old client's listeners first means a replaced client can no longer push
        // events into the native handlers after the new one takes over.
        if (sfs != null)
            sfs.removeAllEventListeners();

        // Create SmartFoxClient instance
        sfs = new SmartFox();
        // BlueBox, the client's HTTP tunnelling fallback, is turned off, so connections use the
        // direct socket only.
        sfs.setUseBlueBox(false);
        System.out.println("[SMARTFOX] Initializing... Version: " + sfs.getVersion());

        // Register event listeners
        // SFS2X core events
        sfs.addEventListener("connection", new IEventListener() {
            // Runs on whatever thread the client dispatches events on; evt is final so the inner
            // Runnable can capture it.
            public void dispatch(final BaseEvent evt) {
                // Instead of calling OnConnection here, the call is wrapped in a Runnable and
                // passed to queueEvent, so the native handler runs whenever and wherever that
                // queue runs it. Every listener below follows the same pattern.
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConnection(evt);
                            }
                        }
                );
            }
        });
        // Each string is an event type name the client dispatches; a misspelled name registers a
        // listener that never fires, with no error.
        sfs.addEventListener("connectionRetry", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConnectionRetry(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("connectionResume", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConnectionResume(evt);
                            }
                        }
                );
            }
        });
        // Paired with "connectionRetry" and "connectionResume" above, this reports the end of a
        // connection, whether from Disconnect or from a dropped socket.
        sfs.addEventListener("connectionLost", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConnectionLost(evt);
                            }
                        }
                );
            }
        });

        // Both config events are forwarded even though nothing in this class asks the client to
        // load a config file.
        sfs.addEventListener("configLoadSuccess", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConfigLoadSuccess(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("configLoadFailure", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnConfigLoadFailure(evt);
                            }
                        }
                );
            }
        });
        // "login" and "loginError" carry the outcome of the request sent by Login; exactly one of
        // them follows each attempt.
        sfs.addEventListener("login", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnLogin(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("loginError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnLoginError(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("logout", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnLogout(evt);
                            }
                        }
                );
            }
        });
        // Room lifecycle events: add, remove and creation errors, followed by join results for the
        // rooms that SendRequest later targets.
        sfs.addEventListener("roomAdd", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomAdd(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomRemove", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomRemove(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomCreationError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomCreationError(evt);
                            }
                        }
                );
            }
        });
        // After a successful join, the joined room becomes the one getLastJoinedRoom returns,
        // which changes where SendRequest sends its commands.
        sfs.addEventListener("roomJoin", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomJoin(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomJoinError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomJoinError(evt);
                            }
                        }
                );
            }
        });
        // User presence and count changes in rooms are forwarded in the same queued way as the
        // other events.
        sfs.addEventListener("userEnterRoom", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUserEnterRoom(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("userExitRoom", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUserExitRoom(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("userCountChange", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUserCountChange(evt);
                            }
                        }
                );
            }
        });
        // Message events cover public, private, moderator, admin and object messages, one native
        // handler each.
        sfs.addEventListener("publicMessage", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnPublicMessage(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("privateMessage", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnPrivateMessage(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("moderatorMessage", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnModeratorMessage(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("adminMessage", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnAdminMessage(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("objectMessage", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnObjectMessage(evt);
                            }
                        }
                );
            }
        });
        // Replies to commands sent by SendRequest and KeepAlive arrive through this event and
        // reach OnExtensionResponse.
        sfs.addEventListener("extensionResponse", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnExtensionResponse(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomVariablesUpdate", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomVariablesUpdate(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("userVariablesUpdate", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUserVariablesUpdate(evt);
                            }
                        }
                );
            }
        });
        // Room group subscription events, both success and error, forwarded unchanged.
        sfs.addEventListener("roomGroupSubscribe", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnSubscribeRoomGroup(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomGroupSubscribeError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnSubscribeRoomGroupError(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomGroupUnsubscribe", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUnsubscribeRoomGroup(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomGroupUnsubscribeError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUnsubscribeRoomGroupError(evt);
                            }
                        }
                );
            }
        });
        // Spectator and player role switches each have a success and an error event, and each has
        // its own native handler.
        sfs.addEventListener("spectatorToPlayer", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnSpectatorToPlayer(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("spectatorToPlayerError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnSpectatorToPlayerError(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("playerToSpectator", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnPlayerToSpectator(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("playerToSpectatorError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnPlayerToSpectatorError(evt);
                            }
                        }
                );
            }
        });
        // Room property changes for name, password state and capacity each report success and
        // failure separately.
        sfs.addEventListener("roomNameChange", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomNameChange(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomNameChangeError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomNameChangeError(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomPasswordStateChange", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomPasswordStateChange(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomPasswordStateChangeError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomPasswordStateChangeError(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomCapacityChange", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomCapacityChange(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("roomCapacityChangeError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomCapacityChangeError(evt);
                            }
                        }
                );
            }
        });
        // Search results for rooms and users, delivered asynchronously like every other event
        // here.
        sfs.addEventListener("roomFindResult", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnRoomFindResult(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("userFindResult", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUserFindResult(evt);
                            }
                        }
                );
            }
        });
        // Invitation traffic: an incoming invitation, the reply to one, and errors in replying.
        sfs.addEventListener("invitation", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnInvitation(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("invitationReply", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnInvitationReply(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("invitationReplyError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnInvitationReplyError(evt);
                            }
                        }
                );
            }
        });
        // "udpInit" is forwarded, but nothing in this class starts UDP itself.
        sfs.addEventListener("udpInit", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnUdpInit(evt);
                            }
                        }
                );
            }
        });
        // Ping-pong results are forwarded as is; no latency figure is read in Java.
        sfs.addEventListener("pingPong", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnPingPong(evt);
                            }
                        }
                );
            }
        });
        // Socket errors are forwarded to the native side like any other event, with no handling in
        // Java.
        sfs.addEventListener("socketError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnSocketError(evt);
                            }
                        }
                );
            }
        });

        // SFS2X buddy events
        sfs.addEventListener("buddyMessage", new IEventListener() {
            // Buddy events use the same queued forwarding as the core events above.
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyMessage(evt);
                            }
                        }
                );
            }
        });
        // The buddy list initialization result is forwarded unchanged.
        sfs.addEventListener("buddyListInit", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyListInit(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("buddyAdd", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyAdd(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("buddyRemove", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyRemove(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("buddyBlock", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyBlock(evt);
                            }
                        }
                );
            }
        });
        // The event name "buddyOnlineStateChange" maps to a handler named
        // OnBuddyOnlineStateUpdate; the names differ, so match them by this registration and not
        // by spelling.
        sfs.addEventListener("buddyOnlineStateChange", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyOnlineStateUpdate(evt);
                            }
                        }
                );
            }
        });
        sfs.addEventListener("buddyVariablesUpdate", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyVariablesUpdate(evt);
                            }
                        }
                );
            }
        });
        // Last registration; once Init returns, every listener above is attached to the current
        // sfs client.
        sfs.addEventListener("buddyError", new IEventListener() {
            public void dispatch(final BaseEvent evt) {
                MyLib.getInstance().queueEvent(
                        new Runnable() {
                            public void run() {
                                OnBuddyError(evt);
                            }
                        }
                );
            }
        });
    }

    /**
     * Is SmartFox connected
     *
     * @return connection state
     */
    public boolean IsConnected() {
        // Reflects the current client; after Init replaces sfs this reads the new client, not the
        // one that was connected before.
        return sfs.isConnected();
    }

    /**
     * Client-side Keep-Alive to server
     */
    public void KeepAlive() {
        // Sending only while connected makes the call a no-op when offline, so a periodic caller
        // needs no check of its own.
        if (sfs.isConnected()) {
            System.out.println("[SMARTFOX] Keep-Alive");
            SFSObject params = new SFSObject();

            // The request carries a single boolean flag; the command name on the next line is what
            // the server side matches on.
            params.putBool("keep_alive", true);
            // Sent with no room argument, so it is a zone-level request and does not depend on the
            // last joined room, unlike SendRequest.
            sfs.send(new ExtensionRequest("keep_alive", params));
        }
    }

    /**
     * Leave current room
     */
    public void LeaveRoom() {
        // Only logs the attempt; whether the room was actually left arrives later through the
        // client's events.
        System.out.println("[SMARTFOX] Attempting to Leave room");
        // A LeaveRoomRequest with no argument leaves the last joined room, which in turn changes
        // the room that SendRequest targets.
        sfs.send(new LeaveRoomRequest());
    }

    /**
     * Log into server
     */
    public void Login(String name, String password, String zone, SFSObject params) {
        // The name is logged but the password is not.
        System.out.println("[SMARTFOX] Attempting to log in as: " + name);
        // params may carry extra login data for the server; the outcome comes back through the
        // "login" or "loginError" event, not from this call.
        sfs.send(new LoginRequest(name, password, zone, params));
    }

    /**
     * Log out of server
     */
    public void Logout() {
        // The outcome arrives later through the "logout" event and OnLogout.
        System.out.println("[SMARTFOX] Attempting to Log out");
        sfs.send(new LogoutRequest());
    }

    /**
     * SmartFox event hooks -- implemented in native code
     */
    public native void OnConnection(BaseEvent evt);

    /**
     * Each handler is declared native, so its body must be bound from a loaded native library
     * before an event reaches it; the JVM throws UnsatisfiedLinkError when an unbound native
     * method is called.
     */
    public native void OnConnectionRetry(BaseEvent evt);

    public native void OnConnectionResume(BaseEvent evt);

    public native void OnConnectionLost(BaseEvent evt);

    public native void OnDebugMessage(BaseEvent evt);

    public native void OnConfigLoadSuccess(BaseEvent evt);

    public native void OnConfigLoadFailure(BaseEvent evt);

    public native void OnLogin(BaseEvent evt);

    public native void OnLoginError(BaseEvent evt);

    public native void OnLogout(BaseEvent evt);

    public native void OnRoomAdd(BaseEvent evt);

    public native void OnRoomRemove(BaseEvent evt);

    public native void OnRoomCreationError(BaseEvent evt);

    public native void OnRoomJoin(BaseEvent evt);

    public native void OnRoomJoinError(BaseEvent evt);

    public native void OnUserEnterRoom(BaseEvent evt);

    public native void OnUserExitRoom(BaseEvent evt);

    public native void OnUserCountChange(BaseEvent evt);

    public native void OnPublicMessage(BaseEvent evt);

    public native void OnPrivateMessage(BaseEvent evt);

    public native void OnModeratorMessage(BaseEvent evt);

    public native void OnAdminMessage(BaseEvent evt);

    public native void OnObjectMessage(BaseEvent evt);

    /**
     * Receives replies to the extension requests sent by SendRequest and KeepAlive, in the queued
     * order that queueEvent gives them.
     */
    public native void OnExtensionResponse(BaseEvent evt);

    public native void OnRoomVariablesUpdate(BaseEvent evt);

    public native void OnUserVariablesUpdate(BaseEvent evt);

    public native void OnSubscribeRoomGroup(BaseEvent evt);

    public native void OnSubscribeRoomGroupError(BaseEvent evt);

    public native void OnUnsubscribeRoomGroup(BaseEvent evt);

    public native void OnUnsubscribeRoomGroupError(BaseEvent evt);

    public native void OnSpectatorToPlayer(BaseEvent evt);

    public native void OnSpectatorToPlayerError(BaseEvent evt);

    public native void OnPlayerToSpectator(BaseEvent evt);

    public native void OnPlayerToSpectatorError(BaseEvent evt);

    public native void OnRoomNameChange(BaseEvent evt);

    public native void OnRoomNameChangeError(BaseEvent evt);

    public native void OnRoomPasswordStateChange(BaseEvent evt);

    public native void OnRoomPasswordStateChangeError(BaseEvent evt);

    public native void OnRoomCapacityChange(BaseEvent evt);

    public native void OnRoomCapacityChangeError(BaseEvent evt);

    public native void OnRoomFindResult(BaseEvent evt);

    public native void OnUserFindResult(BaseEvent evt);

    public native void OnInvitation(BaseEvent evt);

    public native void OnInvitationReply(BaseEvent evt);

    public native void OnInvitationReplyError(BaseEvent evt);

    public native void OnUdpInit(BaseEvent evt);

    public native void OnPingPong(BaseEvent evt);

    public native void OnSocketError(BaseEvent evt);

    // Buddy Events
    public native void OnBuddyMessage(BaseEvent evt);

    /**
     * The buddy handlers below follow the same native binding rule as the core handlers above.
     */
    public native void OnBuddyListInit(BaseEvent evt);

    public native void OnBuddyAdd(BaseEvent evt);

    public native void OnBuddyRemove(BaseEvent evt);

    public native void OnBuddyBlock(BaseEvent evt);

    public native void OnBuddyOnlineStateUpdate(BaseEvent evt);

    public native void OnBuddyVariablesUpdate(BaseEvent evt);

    public native void OnBuddyError(BaseEvent evt);

    /**
     * Send command and parameters to server
     *
     * @param command Command name
     * @param params  Parameters to include in command object
     */
    public void SendRequest(String command, SFSObject params) {
        // The target room is whatever the client reports as last joined at call time, so a join or
        // leave that is still in flight is not yet reflected.
        Room last = sfs.getLastJoinedRoom();

        System.out.println("[SMARTFOX] Sending Extension Request: " + command);

        // With no room joined, or when the last room's name matches "Limbo" ignoring case, the
        // command goes out zone-wide; for example, "limbo" or "LIMBO" also counts as not being in
        // a room.
        if (last == null || last.getName().equalsIgnoreCase("Limbo")) {
            // The two-argument ExtensionRequest has no room attached, so the server handles it at
            // zone level.
            sfs.send(new ExtensionRequest(command, params));
        } else {
            System.out.println("[SMARTFOX] To Room: " + last.getName());
            // For example, after joining "Lobby" the command is sent scoped to that room; the room
            // is looked up again here rather than reusing last.
            sfs.send(new ExtensionRequest(command, params, sfs.getLastJoinedRoom()));
        }
    }
}
