/*
 * Stand-in for the Twitter API server (not to be had here): an HTTP server on 127.0.0.1 that does
 * the OAuth 1.0a steps (request token, the authenticate page of a browser where the first account
 * is signed in, access token) and, for the access tokens it issued, users/show, statuses/update
 * (403 for a text the account already posted) and friendships/create (404 for an unknown account).
 * OAuth signatures are not checked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiServer
{
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer mServer;
	/** Screen names; an account's id is its index + 1. The first is signed in on the authenticate page. */
	private final List<String> mAccounts = new ArrayList<String>();
	private final Map<String, String> mCallbacks = new HashMap<String, String>();
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();
	private final Map<String, List<String>> mStatuses = new HashMap<String, List<String>>();
	private final Map<String, Set<String>> mFriends = new HashMap<String, Set<String>>();
	private long mLastStatusId;

	public TwitterApiServer(String... screenNames) throws IOException
	{
		for (String name : screenNames)
		{
			mAccounts.add(name);
			mStatuses.put(name, new ArrayList<String>());
			mFriends.put(name, new LinkedHashSet<String>());
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The server's root, ending in a slash. */
	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public synchronized List<String> statuses(String screenName)
	{
		return new ArrayList<String>(mStatuses.get(screenName));
	}

	public synchronized Set<String> friends(String screenName)
	{
		return new LinkedHashSet<String>(mFriends.get(screenName));
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/oauth/request_token"))
			{
				String token = token();
				mCallbacks.put(token, params.get("oauth_callback"));
				reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
			}
			else if (path.equals("/oauth/authenticate"))
			{
				String token = params.get("oauth_token");
				String callback = mCallbacks.get(token);
				if (callback == null)
				{
					reply(exchange, 401, "Invalid request token.");
					return;
				}
				String verifier = token();
				mVerifiers.put(token, verifier);
				exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
						+ "oauth_token=" + token + "&oauth_verifier=" + verifier);
				reply(exchange, 302, "");
			}
			else if (path.equals("/oauth/access_token"))
			{
				String token = params.get("oauth_token");
				String verifier = mVerifiers.get(token);
				if (verifier == null || !verifier.equals(params.get("oauth_verifier")))
				{
					reply(exchange, 401, "Invalid oauth_verifier parameter");
					return;
				}
				mVerifiers.remove(token);
				mCallbacks.remove(token);
				String access = token();
				String user = mAccounts.get(0);
				mAccessTokens.put(access, user);
				reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + token()
						+ "&user_id=" + id(user) + "&screen_name=" + URLEncoder.encode(user, "UTF-8"));
			}
			else if (path.startsWith("/1.1/"))
			{
				api(exchange, path.substring(5), mAccessTokens.get(params.get("oauth_token")), params);
			}
			else
			{
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		finally
		{
			exchange.close();
		}
	}

	private void api(HttpExchange exchange, String method, String user, Map<String, String> params) throws IOException, JSONException
	{
		if (user == null)
		{
			error(exchange, 401, 89, "Invalid or expired token.");
		}
		else if (method.equals("users/show.json"))
		{
			// Only user_id is read here, unlike Twitter's users/show, which also accepts
			// screen_name in its place.
			int index = (int) Long.parseLong(params.get("user_id")) - 1;
			if (index < 0 || index >= mAccounts.size())
				error(exchange, 404, 50, "User not found.");
			else
				reply(exchange, 200, user(mAccounts.get(index)).toString());
		}
		else if (method.equals("statuses/update.json"))
		{
			// The text is stored with no length check, unlike Twitter, which refuses a status
			// longer than its limit.
			String text = params.get("status");
			List<String> statuses = mStatuses.get(user);
			if (statuses.contains(text))
			{
				error(exchange, 403, 187, "Status is a duplicate.");
				return;
			}
			statuses.add(text);
			long id = ++mLastStatusId;
			JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text).put("user", user(user));
			reply(exchange, 200, status.toString());
		}
		else if (method.equals("friendships/create.json"))
		{
			String name = params.get("screen_name");
			if (!mAccounts.contains(name))
			{
				error(exchange, 404, 108, "Cannot find specified user.");
				return;
			}
			mFriends.get(user).add(name);
			reply(exchange, 200, user(name).toString());
		}
		else
		{
			error(exchange, 404, 34, "Sorry, that page does not exist.");
		}
	}

	private long id(String screenName)
	{
		return mAccounts.indexOf(screenName) + 1;
	}

	private JSONObject user(String screenName) throws JSONException
	{
		long id = id(screenName);
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", screenName)
				.put("screen_name", screenName).put("statuses_count", mStatuses.get(screenName).size())
				.put("friends_count", mFriends.get(screenName).size());
	}

	private static String token()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The query, the form body and the Authorization header's oauth_* values, decoded. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		form(params, exchange.getRequestURI().getRawQuery());
		form(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
		{
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find())
				params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		return params;
	}

	private static void form(Map<String, String> params, String form) throws IOException
	{
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException
	{
		JSONObject error = new JSONObject().put("code", code).put("message", message);
		reply(exchange, status, new JSONObject().put("errors", new JSONArray().put(error)).toString());
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
