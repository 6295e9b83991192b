/*
 * Stand-in for the game's online score server, which is not rebuilt. A plain program that keeps
 * players and their best scores in memory, answering the game's form posts with OK or the reason
 * it refuses. A GET lists the players and their scores.
 *
 * Start: java stubs/scoreserver/ScoreServer.java [port]   (8765 by default, as in src/main/jad/dakar.jad)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ScoreServer
{
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> scores = new TreeMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ScoreServer scores = new ScoreServer();
        server.createContext("/score", scores::handle);
        server.start();
        System.out.println("Score server stand-in on http://localhost:" + port + "/score");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String answer;

        if(exchange.getRequestMethod().equals("GET"))
        {
            StringBuilder list = new StringBuilder();
            scores.forEach((name, score) -> list.append(name).append(' ').append(score).append('\n'));
            answer = list.toString();
        }
        else
            answer = answer(form(exchange.getRequestBody()));

        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);

        try(OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** OK when the score is taken, else why not. */
    private String answer(Map<String, String> request)
    {
        String name = request.get("U_name");
        String code = request.get("U_code");

        if(!"SCOREH".equals(request.get("U_command")))
            return "Unknown Command";

        if(name == null || code == null)
            return "User Not Registered";

        if(!codes.containsKey(name))
        {
            if(!"true".equals(request.get("U_G_CREATEPLAYER")))
                return "User Not Registered";

            codes.put(name, code);
        }
        else if(!codes.get(name).equals(code))
            return "Wrong Access Code";

        String score = request.getOrDefault("U_score", "");

        if(!score.startsWith("N:"))
            return "Bad Score";

        scores.merge(name, Integer.parseInt(score.substring(2)), Math::max);
        return "OK";
    }

    private static Map<String, String> form(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> fields = new HashMap<>();

        for(String pair : bytes.toString(StandardCharsets.UTF_8).split("&"))
        {
            int equals = pair.indexOf('=');

            if(equals > 0)
                fields.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }

        return fields;
    }
}
