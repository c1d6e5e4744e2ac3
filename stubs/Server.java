//Stand-in for the monitoring server, which is not part of this project: it only prints the beats it gets.
//Run: java -cp target/classes stubs/Server.java PORT [AGENT_HOST]
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import model.Message;

public class Server {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            //连接一次等待中的Agent，让它启动peer
            if (args.length > 1) new Socket(args[1], port).close();
            while (true) {
                try (Socket s = server.accept()) {
                    Message ms = (Message) new ObjectInputStream(s.getInputStream()).readObject();
                    System.out.println(s.getInetAddress().getHostAddress() + " cpu:" + ms.getCpu() + "% memory:" + ms.getMemory() + "% disk:" + ms.getDisk() + "%");
                }
            }
        }
    }
}
