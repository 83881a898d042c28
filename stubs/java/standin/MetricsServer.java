/*
 * Stand-in for the metrics server (not to be had here): listens on 127.0.0.1, records every
 * request it is sent and answers with the status it is given (200 unless told otherwise).
 * Point the metrics at it with the system property "metrics.url" set to url().
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MetricsServer
{
	/** One request as it arrived: path with query, and body. */
	public static class Request
	{
		public final String path;
		public final String query;
		public final String body;

		Request(String path, String query, String body)
		{
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private final HttpServer mServer;
	private final List<Request> mRequests = new ArrayList<Request>();
	private volatile int mStatus = 200;

	public MetricsServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange ->
		{
			int status = mStatus;
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (mRequests)
			{
				mRequests.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body));
				mRequests.notifyAll();
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		mServer.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void setStatus(int status)
	{
		mStatus = status;
	}

	/** Waits up to timeoutMs for more than count requests, then returns all recorded so far. */
	public List<Request> await(int count, long timeoutMs) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (mRequests)
		{
			while (mRequests.size() <= count && System.currentTimeMillis() < deadline)
				mRequests.wait(Math.max(1, deadline - System.currentTimeMillis()));
			return new ArrayList<Request>(mRequests);
		}
	}

	public void stop()
	{
		mServer.stop(0);
	}
}
