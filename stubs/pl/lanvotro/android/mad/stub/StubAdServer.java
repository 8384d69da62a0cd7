// Stand-in of the ad service: a loopback HTTP server that answers every ad request with one fixed ad XML.
package pl.lanvotro.android.mad.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves adXml (UTF-8, text/xml) on every path and keeps each request's query string, oldest
 * first. Port 0 takes a free port; getUrl() is the value for the mad.server.url property.
 */
public class StubAdServer
{
    private final HttpServer server;
    private final List<String> queries = new ArrayList<>();

    public StubAdServer(String adXml, int port) throws IOException
    {
        final byte[] body = adXml.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            synchronized (queries)
            {
                queries.add(exchange.getRequestURI().getRawQuery());
            }
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl()
    {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/request.php";
    }

    public List<String> getQueries()
    {
        synchronized (queries)
        {
            return new ArrayList<>(queries);
        }
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * args: the ad XML file and the port (0 or none for a free one); prints the server URL.
     */
    public static void main(String[] args) throws IOException
    {
        String adXml = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        StubAdServer server = new StubAdServer(adXml, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getUrl());
    }
}
