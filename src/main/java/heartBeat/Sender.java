/*
 * Sends one snapshot of CPU, memory and disk values per call to a given host and port as a
 * serialized Message over a fresh socket.
 */
package heartBeat;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

import model.Message;

public class Sender {
    private Sender(){}
    Socket sender = null;
    private static Sender instance;
    /**
     * The instance is created lazily under the Client.class lock, so concurrent first calls share
     * one object.
     */
    public static Sender getInstance(){
        synchronized (Client.class) {
            if (instance == null) {
                instance = new Sender();
            }
        }
        return instance;
    }
    public void send(String IP,int port){
        try {
            // Each call opens a new connection and closes it after one object is written. Any
            // IOException prints "fail" and returns, with nothing retried.
            sender = new Socket(IP,port);
            int cpu_usage=getSystemMsg.cpuUsage();
            int mem_usage=getSystemMsg.memoryUsage();
            int disk=getSystemMsg.disk();
            Message ms = new Message(String.valueOf(cpu_usage),String.valueOf(mem_usage),String.valueOf(disk));
            ObjectOutputStream out = new ObjectOutputStream(sender.getOutputStream());
            out.writeObject(ms);
            out.flush();
            sender.close();
            System.out.println("success");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("fail");
        }
    }
}
