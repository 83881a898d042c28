/*
 * These Robolectric tests drive the ClientServices singleton against the SmartFox client classes
 * on the test classpath. Each test starts the host with GLHost.start() before touching the
 * singleton. Most tests then check which engine callbacks fired and in what order: handlers()
 * turns the GLHost engine log into callback names, and tests call GLHost.drain before reading it.
 * client() pulls the private SmartFox out of the service so a test can set its last joined room
 * and listen to its events directly.
 */
package com.dradavex.smartfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import standin.SmartFoxAuthServer;

@RunWith(RobolectricTestRunner.class)
public class ClientServicesTest
{
	/** The engine handlers called since the start, in order, e.g. "OnLogin". */
	private static List<String> handlers()
	{
		List<String> names = new ArrayList<String>();
		// Each matching line must contain '(' after the prefix, because indexOf would otherwise
		// give -1 and substring would throw; for example, "ClientServices.OnLogin(...)" yields
		// "OnLogin".
		for (String line : GLHost.engineLog())
			if (line.startsWith("ClientServices."))
				names.add(line.substring("ClientServices.".length(), line.indexOf('(')));
		return names;
	}

	private static SmartFox client(ClientServices services) throws Exception
	{
		// This reads the private field by its name, so renaming "sfs" in ClientServices makes this
		// throw NoSuchFieldException.
		Field field = ClientServices.class.getDeclaredField("sfs");
		field.setAccessible(true);
		return (SmartFox) field.get(services);
	}

	@Test
	public void aSessionReachesTheEngineHandlers() throws Exception
	{
		MyActivity activity = GLHost.start();
		ClientServices services = ClientServices.getInstance();
		// Every call to getInstance returns the same object, so state set through one reference is
		// seen through the other.
		assertSame(services, ClientServices.getInstance());

		services.Connect("127.0.0.1", 9933);
		assertTrue(services.IsConnected());
		services.Login("ann", "secret", "Composer", new SFSObject());
		assertTrue(services.GetMyID() > 0);
		services.SendRequest("gs_get_songs", new SFSObject());
		services.KeepAlive();
		services.LeaveRoom();
		services.Logout();
		services.Disconnect();
		assertFalse(services.IsConnected());

		GLHost.drain(activity);
		// SendRequest and KeepAlive each produce one OnExtensionResponse, which is why it appears
		// twice. The remaining names follow the call order above: LeaveRoom gives OnUserExitRoom,
		// Logout gives OnLogout and Disconnect gives OnConnectionLost.
		assertEquals(List.of("OnConnection", "OnLogin", "OnExtensionResponse", "OnExtensionResponse",
				"OnUserExitRoom", "OnLogout", "OnConnectionLost"), handlers());
	}

	@Test
	public void requestsGoToTheLastJoinedRoomUnlessItIsLimbo() throws Exception
	{
		GLHost.start();
		SmartFox sfs = client(ClientServices.getInstance());
		final List<Object> rooms = new ArrayList<Object>();
		// The listener records the "room" argument of each extensionResponse event, one entry per
		// request sent below.
		sfs.addEventListener("extensionResponse", new IEventListener()
		{
			public void dispatch(BaseEvent evt)
			{
				rooms.add(evt.getArguments().get("room"));
			}
		});
		Room lobby = new Room("Lobby");

		sfs.setLastJoinedRoom(null);
		ClientServices.getInstance().SendRequest("a", new SFSObject());
		sfs.setLastJoinedRoom(new Room("limbo"));
		ClientServices.getInstance().SendRequest("b", new SFSObject());
		sfs.setLastJoinedRoom(lobby);
		ClientServices.getInstance().SendRequest("c", new SFSObject());

		// A null last room and a room named "limbo" both lead to a request with no room. Only the
		// Lobby room is passed on.
		assertEquals(Arrays.asList(null, null, lobby), rooms);
	}

	@Test
	public void keepAliveIsSentOnlyWhileConnected() throws Exception
	{
		MyActivity activity = GLHost.start();
		ClientServices services = ClientServices.getInstance();
		// Disconnecting first makes the first KeepAlive run while disconnected. A count of 1 then
		// means only the call after Connect sent anything.
		services.Disconnect();
		services.KeepAlive();
		services.Connect("127.0.0.1", 9933);
		services.KeepAlive();

		GLHost.drain(activity);
		assertEquals(1, Collections.frequency(handlers(), "OnExtensionResponse"));
	}

	@Test
	public void authenticateTakesTheReplyOfTheAuthServer() throws Exception
	{
		SmartFoxAuthServer server = new SmartFoxAuthServer();
		try
		{
			ClientServices services = ClientServices.getInstance();
			// Encoded, so "&", "=", "+" and spaces reach the server as typed.
			int id = server.addAccount("ann b&c=d", "p+q &t=x");
			services.Authenticate("ann b&c=d", "p+q &t=x", server.url());
			assertTrue(services.isOK);
			// bbbId is the id the server assigned to the account when it was added.
			assertEquals(id, services.bbbId);
			assertFalse(services.sessId.isEmpty());

			services.Authenticate("ann b&c=d", "wrong", server.url());
			// A rejected login clears all three fields: isOK becomes false, bbbId becomes 0 and
			// sessId becomes empty.
			assertFalse(services.isOK);
			assertEquals(0, services.bbbId);
			assertEquals("", services.sessId);
			// A reply may leave out a field: the others are taken, the missing one kept.
			File reply = File.createTempFile("auth", ".json");
			Files.write(reply.toPath(), "{\"ok\":true}".getBytes("UTF-8"));
			// A file: URI works as the server address here. The reply sets only "ok", so sessId
			// keeps the empty value left by the failed call above.
			services.Authenticate("ann", "x", reply.toURI().toString());
			assertTrue(services.isOK);
			assertEquals("", services.sessId);

			try
			{
				// A path the server does not serve makes Authenticate throw FileNotFoundException
				// instead of returning with isOK false.
				services.Authenticate("ann", "x", server.url() + "/missing");
				fail();
			}
			catch (FileNotFoundException expected)
			{
			}
		}
		finally
		{
			// The server is stopped even when an assertion above fails.
			server.stop();
		}
	}

	@Test
	public void onlyArraysStartingWithAnObjectAreObjectArrays()
	{
		// Only the first element is examined, and an empty array counts as an object array. An
		// object followed by a bool passes, but a bool in first place does not.
		assertTrue(ClientServices.isObjectArray(array()));
		assertTrue(ClientServices.isObjectArray(array(new SFSDataWrapper(SFSDataType.SFS_OBJECT, new SFSObject()),
				new SFSDataWrapper(SFSDataType.BOOL, true))));
		assertFalse(ClientServices.isObjectArray(array(new SFSDataWrapper(SFSDataType.BOOL, true))));
	}

	private static ISFSArray array(SFSDataWrapper... elements)
	{
		// Because ISFSArray is built from a lambda, it has a single abstract method here, the one
		// that returns an iterator over the wrappers.
		return () -> List.of(elements).iterator();
	}
}
