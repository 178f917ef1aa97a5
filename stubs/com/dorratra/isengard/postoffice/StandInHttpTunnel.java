// Stand-in for the product's server hub (not in this tree): its HTTP(S) tunnelling endpoint.
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.postofficehub.link.http.HttpTransportAdapter;
import com.dorratra.util.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * Speaks what ApacheHttpTunnelingClient sends: POSTs to
 * /em/transport/tunnel/connect, transfer and disconnect (or the SOAP form at
 * /em/transport/services/IsengardHttpTunnelingService), each tunnel tied to
 * its requests by a cookie. Behind each tunnel a pipe carries the bytes to a
 * StandInServerTransport of the server hub; each transfer hands the client's
 * bytes in and answers with the bytes waiting for it. Request URIs may be
 * absolute, as a proxy forwards them.
 */
public class StandInHttpTunnel implements HttpHandler
{
	private static final String kCookie = "StandInTunnel";
	private static final String kBinaryContext = "/em/transport/tunnel/";
	private static final String kSOAPContext = "/em/transport/services/IsengardHttpTunnelingService";
	private static final String kTransferSOAPResponseStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><ns1:transferResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"urn:isengard.dorratra.com\"><transferReturn xsi:type=\"soapenc:base64Binary\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">";
	private static final String kTransferSOAPResponseEnd = "</transferReturn></ns1:transferResponse></soapenv:Body></soapenv:Envelope>";
	private static final String kErrorSOAPResponseStart = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><soapenv:Fault>";
	private static final String kErrorSOAPResponseEnd = "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";

	//How long a transfer waits for bytes for the client, in steps of 10 ms.
	private static final int kTransferWaitSteps = 30;

	private final StandInServerHub fServer;
	private final boolean fSOAPOnly;
	private final HttpServer fHttpServer;
	private final Map fTunnels = new ConcurrentHashMap();
	private final AtomicInteger fTunnelCount = new AtomicInteger();

	/**
	 * Listens on the given port of 127.0.0.1 (0 for any free port), HTTPS when
	 * an SSLContext is given; with soapOnly the binary connect is answered 404,
	 * so that clients fall back to the SOAP form.
	 */
	public StandInHttpTunnel(StandInServerHub server, int port, SSLContext context, boolean soapOnly) throws IOException
	{
		fServer = server;
		fSOAPOnly = soapOnly;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (context == null)
		{
			fHttpServer = HttpServer.create(address, 0);
		}
		else
		{
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
			fHttpServer = httpsServer;
		}
		fHttpServer.createContext("/", this);
		fHttpServer.setExecutor(Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				return fServer.getHub().getThreadFactory().IThreadFactory_createNewThread(Thread.NORM_PRIORITY, "Stand-in HTTP tunnel", r);
			}
		}));
		fHttpServer.start();
	}

	public int getPort()
	{
		return fHttpServer.getAddress().getPort();
	}

	public void close()
	{
		fHttpServer.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			byte[] request = readAll(exchange.getRequestBody());
			if (path.equals(kSOAPContext))
			{
				handleSOAP(exchange, new String(request, "UTF-8"));
			}
			else if (path.equals(kBinaryContext + "connect") && !fSOAPOnly)
			{
				connect(exchange);
				respond(exchange, 200, new byte[0]);
			}
			else if (path.equals(kBinaryContext + "transfer"))
			{
				respond(exchange, 200, transfer(exchange, request));
			}
			else if (path.equals(kBinaryContext + "disconnect"))
			{
				disconnect(exchange);
				respond(exchange, 200, new byte[0]);
			}
			else
			{
				respondError(exchange, 404, "No tunnelling service at " + path);
			}
		}
		catch (IOException e)
		{
			respondError(exchange, 500, e.getMessage());
		}
	}

	private void handleSOAP(HttpExchange exchange, String request) throws IOException
	{
		if (request.indexOf(":connect") >= 0)
		{
			connect(exchange);
			respond(exchange, 200, new byte[0]);
		}
		else if (request.indexOf(":disconnect") >= 0)
		{
			disconnect(exchange);
			respond(exchange, 200, new byte[0]);
		}
		else
		{
			int start = request.indexOf('>', request.indexOf("<in0")) + 1;
			byte[] in = Base64.decode(request.substring(start, request.indexOf("</in0>")).getBytes("UTF-8"));
			byte[] out = Base64.encodeBytesToBytes(transfer(exchange, in));
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			response.write(kTransferSOAPResponseStart.getBytes("UTF-8"));
			response.write(out);
			response.write(kTransferSOAPResponseEnd.getBytes("UTF-8"));
			respond(exchange, 200, response.toByteArray());
		}
	}

	/**
	 * Opens a tunnel: the server hub starts serving it at once, so its hello
	 * waits for the client's first transfer.
	 */
	private void connect(HttpExchange exchange) throws IOException
	{
		InetSocketAddress remote = exchange.getRemoteAddress();
		final HttpTransportAdapter adapter = new HttpTransportAdapter(remote.getAddress().getHostAddress(), remote.getPort());
		final String id = String.valueOf(fTunnelCount.incrementAndGet());
		fTunnels.put(id, adapter);
		exchange.getResponseHeaders().add("Set-Cookie", kCookie + "=" + id + "; Path=/");
		fServer.serve(new StandInServerTransport(adapter.getIncomingHttpTrafficStream(), adapter.getOutgoingHttpTrafficStream(),
			remote.getAddress(), remote.getPort(), false, "http", new Closeable()
			{
				public void close()
				{
					fTunnels.remove(id);
					adapter.close();
				}
			}));
	}

	private byte[] transfer(HttpExchange exchange, byte[] in) throws IOException
	{
		HttpTransportAdapter adapter = getTunnel(exchange);
		if (in.length > 0)
		{
			adapter.postHttpPayloadToTransport(in);
		}
		byte[] out = adapter.retrieveOutgoingHttpPayloadFromTransport();
		for (int i = 0; i < kTransferWaitSteps && out.length == 0; i++)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				break;
			}
			out = adapter.retrieveOutgoingHttpPayloadFromTransport();
		}
		return out;
	}

	private void disconnect(HttpExchange exchange) throws IOException
	{
		HttpTransportAdapter adapter = getTunnel(exchange);
		fTunnels.values().remove(adapter);
		adapter.close();
	}

	private HttpTransportAdapter getTunnel(HttpExchange exchange) throws IOException
	{
		String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		int start = cookies.indexOf(kCookie + "=");
		if (start >= 0)
		{
			String id = cookies.substring(start + kCookie.length() + 1).split(";")[0].trim();
			HttpTransportAdapter adapter = (HttpTransportAdapter) fTunnels.get(id);
			if (adapter != null)
			{
				return adapter;
			}
		}
		throw new IOException("No open tunnel for this request");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static void respondError(HttpExchange exchange, int status, String message) throws IOException
	{
		respond(exchange, status, (kErrorSOAPResponseStart + message + kErrorSOAPResponseEnd).getBytes("UTF-8"));
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
