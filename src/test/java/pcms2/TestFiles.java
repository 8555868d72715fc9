package pcms2;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import pcms2.client.shell.ClientShell;

/**
 * Test copies of the repository's settings files, and the programs started on them.
 */
public final class TestFiles {
    public static int freePort() throws IOException {
        // Port 0 asks the system for any free port. The socket is closed on return, so the port
        // can be bound again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The file's text with each (from, to) pair of replacements made; every from must be found.
     */
    private static String read(String path, String... replacements) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // replacements must have an even length, as (from, to) pairs. Each pair works on the text
        // the earlier pairs produced.
        for (int i = 0; i < replacements.length; i += 2) {
            // A from that is not found throws, instead of leaving the settings unchanged.
            // String.replace changes every occurrence.
            if (text.indexOf(replacements[i]) == -1)
                throw new IllegalArgumentException(replacements[i] + " is not in " + path);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }

    public static String write(String text) throws IOException {
        // The file is deleted when the JVM exits.
        File file = File.createTempFile("settings", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * The server side of stubs/server.xml, serving on port.
     */
    public static ClientShell startServer(int port, String... replacements) throws IOException {
        String[] all = new String[replacements.length + 2];
        // The port is replaced first. For example, port 50123 turns port-number="7024" into
        // port-number="50123", and server.xml must contain that exact text.
        all[0] = "port-number=\"7024\"";
        all[1] = "port-number=\"" + port + "\"";
        System.arraycopy(replacements, 0, all, 2, replacements.length);
        return new ClientShell(write(read("stubs/server.xml", all)));
    }

    /**
     * The client of the settings file, pointed at port, with the components that come before the
     * one named stop (all of them for null).
     */
    public static ClientShell startClient(String path, int port, String stop, String... replacements) throws IOException {
        // Unlike the pairs, "localhost:7024" is not required to appear.
        String text = read(path, replacements).replace("localhost:7024", "localhost:" + port);
        // stop must name a component in the file, because indexOf would give -1 and substring
        // would throw. The text is cut just before that element and the client root is closed
        // after it.
        if (stop != null)
            text = text.substring(0, text.indexOf("<component name=\"" + stop + "\"")) + "</client>";
        return new ClientShell(write(text));
    }
}
