/*
 * Stand-in for the carrier's server, which the library calls over the cellular network. It is not
 * part of the library. /whatismyip answers the caller's address as plain text; /verify answers
 * 200 {"vfp":"<number>"} when the caller's address is in the table, and 404 otherwise.
 *
 * Run: java stubs/com/brivovik/sdk/stubs/CarrierServer.java PORT [IP=PHONE_NUMBER ...]
 */
package com.brivovik.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class CarrierServer
{
	/**
	 * Starts the server on the loopback address; port 0 takes a free one.
	 * @param numbers caller IP address to verified phone number
	 */
	public static HttpServer start(int port, Map<String, String> numbers) throws IOException
	{
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/whatismyip", exchange -> answer(exchange, 200, caller(exchange) + "\n"));
		server.createContext("/verify", exchange -> {
			final String number = numbers.get(caller(exchange));
			if( null == number ) {
				answer(exchange, 404, "");
			}
			else {
				answer(exchange, 200, "{\"vfp\":\"" + number + "\"}");
			}
		});
		server.start();
		return server;
	}

	private static String caller(HttpExchange exchange)
	{
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	public static void answer(HttpExchange exchange, int code, String body) throws IOException
	{
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " from " + caller(exchange) + ": " + code);
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try( OutputStream out = exchange.getResponseBody() ) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		final Map<String, String> numbers = new HashMap<>();
		for( int i = 1; i < args.length; i++ ) {
			final String[] entry = args[ i ].split("=", 2);
			numbers.put(entry[ 0 ], entry[ 1 ]);
		}
		final HttpServer server = start(Integer.parseInt(args[ 0 ]), numbers);
		System.out.println("Carrier stand-in on port " + server.getAddress().getPort() + " (/whatismyip, /verify), numbers " + numbers);
	}
}
