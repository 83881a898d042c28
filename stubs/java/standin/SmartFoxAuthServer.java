/*
 * Stand-in for the SmartFox auth server (the game's own, not to be had here): listens on
 * 127.0.0.1 at url(), takes the URL-encoded user "u" and password "p" of a GET and answers
 * {"ok":true,"bbbId":<the account's id>,"sessId":<a new session id>} when they match an account
 * added with addAccount, else {"ok":false,"bbbId":0,"sessId":""}. Other paths get 404.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartFoxAuthServer
{
	private final HttpServer mServer;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Integer> mIds = new HashMap<String, Integer>();

	public SmartFoxAuthServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange ->
		{
			if (!exchange.getRequestURI().getPath().equals("/auth"))
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			byte[] body;
			try
			{
				body = answer(query.get("u"), query.get("p")).toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		mServer.start();
	}

	/** Adds an account and gives its id. */
	public synchronized int addAccount(String user, String password)
	{
		mPasswords.put(user, password);
		mIds.putIfAbsent(user, mIds.size() + 1);
		return mIds.get(user);
	}

	private synchronized JSONObject answer(String user, String password) throws JSONException
	{
		boolean ok = user != null && password != null && password.equals(mPasswords.get(user));
		return new JSONObject()
				.put("ok", ok)
				.put("bbbId", ok ? mIds.get(user) : 0)
				.put("sessId", ok ? UUID.randomUUID().toString() : "");
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/auth";
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
