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

//Agent停不下，且都用Sender单例的同一个socket字段：心跳测试须最先、独自发送
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    //在临时目录中按给定的config.json启动Agent
    private void start(String config, int port) throws IOException {
        System.setProperty("user.dir", dir.getRoot().getPath());
        Files.writeString(new File(dir.getRoot(), "config.json").toPath(), config);
        Client client = new Client("127.0.0.1", port);
        client.setDaemon(true);
        client.start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    public void agentSendsMachineFigures() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            start("{\"status\":true}", server.getLocalPort());
            try (Socket s = server.accept()) {
                Message ms = (Message) new ObjectInputStream(s.getInputStream()).readObject();
                for (String figure : new String[]{ms.getCpu(), ms.getMemory(), ms.getDisk()}) {
                    int value = Integer.parseInt(figure);
                    assertTrue(figure, value >= 0 && value <= 100);
                }
            }
        }
    }

    @Test
    public void firstRunStartsPeerWhenServerConnects() throws Exception {
        File marker = new File(dir.getRoot(), "marker");
        File script = new File(dir.newFolder("parityconfig"), "run.sh");
        Files.writeString(script.toPath(), "#!/bin/sh\ntouch " + marker + "\n");
        script.setExecutable(true);
        int port = freePort();
        start("{\"status\":false}", port);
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
        for (int i = 0; i < 50 && !Files.readString(config.toPath()).contains("true"); i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"status\":true}", Files.readString(config.toPath()));
        assertTrue(marker.exists());
    }

    @Test
    public void startupFailsWithoutRunScript() {
        System.setProperty("user.dir", dir.getRoot().getPath());
        assertFalse(new Client("127.0.0.1", 0).startup());
    }

    @Test
    public void sendWithNoServerPrintsFail() throws Exception {
        int port = freePort();
        Sender sender = Sender.getInstance();//其他Agent线程休眠时持有锁，先取实例再截取输出
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            sender.send("127.0.0.1", port);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("fail"));
    }
}
