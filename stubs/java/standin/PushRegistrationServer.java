/*
 * Stand-in for the game's auth server endpoint push/addAndroidDevice.php (a game server, not
 * rebuilt): listens on 127.0.0.1, records each posted form and answers "1" (saved).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushRegistrationServer
{
	private final HttpServer mServer;
	private final List<Map<String, String>> mForms = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Starts listening on 127.0.0.1 at the port, 0 for any free one. */
	public PushRegistrationServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/push/addAndroidDevice.php", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Map<String, String> form = new LinkedHashMap<String, String>();
				for (String pair : body.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				byte[] reply = "1".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
				mForms.add(form);
			}
		});
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	/** The forms posted so far, oldest first. */
	public List<Map<String, String>> getForms()
	{
		synchronized (mForms)
		{
			return new ArrayList<Map<String, String>>(mForms);
		}
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
