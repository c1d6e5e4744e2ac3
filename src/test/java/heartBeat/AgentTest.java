/*
 * Runs the agent Client against loopback sockets inside a temporary folder to check its heartbeat,
 * its first-run startup and its failure paths. Each test prepares config.json, and optionally
 * parityconfig/run.sh, in that folder before it creates or starts a Client. Started Clients keep
 * running after their test ends.
 */
package heartBeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import model.Message;

//Agent停不下且共用Sender的socket字段，心跳测试须最先
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private void start(String config, int port) throws IOException {
        // The tests rely on the Client resolving config.json and parityconfig/run.sh against
        // user.dir, so pointing user.dir here isolates each test's files.
        System.setProperty("user.dir", dir.getRoot().getPath());
        Files.writeString(new File(dir.getRoot(), "config.json").toPath(), config);
        Client client = new Client("127.0.0.1", port);
        // A daemon thread lets the JVM exit even though the Client never stops.
        client.setDaemon(true);
        client.start();
    }

    private void runScript(String body) throws IOException {
        File script = new File(dir.newFolder("parityconfig"), "run.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\n" + body);
        script.setExecutable(true);
    }

    /**
     * Binding port 0 gets a free port from the system; closing it at once leaves nothing listening
     * there.
     */
    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test(timeout = 10000)
    public void agentSendsMachineFigures() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            start("{\"status\":true}", server.getLocalPort());
            try (Socket s = server.accept()) {
                Message ms = (Message) new ObjectInputStream(s.getInputStream()).readObject();
                for (String figure : new String[]{ms.getCpu(), ms.getMemory(), ms.getDisk()}) {
                    int value = Integer.parseInt(figure);
                    assertTrue(figure, value >= 0 && value <= 100);
                }
                // A read of -1 shows that the Client closed the connection after sending exactly
                // one Message.
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    @Test
    public void firstRunStartsPeerWhenServerConnects() throws Exception {
        File marker = new File(dir.getRoot(), "marker");
        runScript("touch " + marker + "\n");
        // A false status and an empty config file must both be treated as a first run; each case
        // gets a fresh marker and a fresh port.
        for (String given : new String[]{"{\"status\":false}", ""}) {
            marker.delete();
            int port = freePort();
            start(given, port);
            // Tries for about 5 seconds (50 retries, 100 ms apart) until the Client listens, then
            // makes one bare connection, which should trigger the script and the config rewrite.
            for (int i = 0; ; i++) {
                try {
                    new Socket("127.0.0.1", port).close();//如Server端一样连接
                    break;
                } catch (IOException notListeningYet) {
                    if (i == 50) throw notListeningYet;
                    Thread.sleep(100);
                }
            }
            File config = new File(dir.getRoot(), "config.json");
            // The rewrite happens asynchronously, so this polls the file for up to about 5 seconds
            // before asserting.
            for (int i = 0; i < 50 && !Files.readString(config.toPath()).contains("true"); i++) {
                Thread.sleep(100);
            }
            assertEquals("{\"status\":true}", Files.readString(config.toPath()));
            assertTrue(marker.exists());
        }
    }

    @Test(timeout = 10000)
    public void startupFailsWithoutRunScriptOrWhenItFails() throws Exception {
        System.setProperty("user.dir", dir.getRoot().getPath());
        // No run.sh exists yet, so startup must return false.
        assertFalse(new Client("127.0.0.1", 0).startup());
        // The 10 s timeout turns a startup that blocks on unread stderr into a test failure; exit
        // status 1 must still yield false.
        runScript("printf '%070000d' 0 >&2\nexit 1\n");//输出多于管道缓冲
        assertFalse(new Client("127.0.0.1", 0).startup());
    }

    @Test
    public void sendWithNoServerPrintsFail() throws Exception {
        Sender sender = Sender.getInstance();//休眠的Agent持有锁，先取实例
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Nothing listens on the port from freePort, so the connection fails and send must
            // print a line containing "fail".
            sender.send("127.0.0.1", freePort());
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("fail"));
    }
}
