/*
 * Runs a monitoring agent thread that starts a local script and then reports to a server. It reads
 * the first line of config.json in the working directory as JSON and uses its "status" flag to
 * decide the startup path. If the flag is false or the file cannot be read, it waits for an
 * inbound connection, runs the script and writes the flag back as true. Otherwise it runs the
 * script directly. Both paths then loop forever, sending a Sender message to the same IP and port
 * every five seconds.
 */
package heartBeat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

//与Server端连接，传输系统信息，对进程进行管理
public class Client extends Thread{

    private String Server_IP;
    private int Server_port;
    private ServerSocket server = null;

    Client(String ip, int port){
        Server_IP = ip;
        Server_port = port;
    }

    @Override
    public void run(){
        boolean res = false;
        JSONObject obj = new JSONObject();
        boolean status = false;
        try {
            // Only the first line is read, so the whole JSON object must fit on one line.
            BufferedReader br = new BufferedReader(new FileReader(System.getProperty("user.dir") + "/config.json"));
            String flag = br.readLine();
            br.close();
            // If the file is empty, readLine gives null and String.valueOf turns it into "null".
            // That text fails to parse, and status stays false.
            obj = new JSONObject(String.valueOf(flag));
            status = obj.getBoolean("status");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!status) {
            System.out.println("Agent is Listening...");
            while (true) {//等待Server端建立连接后启动进程，并验证进程的正确性
                Socket client;
                try {
                    do {
                        // The same port number serves both for listening here and as the
                        // destination of later heartbeats.
                        server = new ServerSocket(Server_port);//监听Server端是否建立连接
                        client = server.accept();
                    } while (!client.isConnected());
                    res = startup();//启动进程
                    System.out.println("peer's status:" + res);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure while listening or accepting retries the wait, and the config
                    // update is skipped.
                    continue;
                }
                //更新json配置文件
                try {
                    // FileWriter truncates config.json. The keys parsed earlier are kept in obj,
                    // but if parsing failed, only "status" is written.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(System.getProperty("user.dir") + "/config.json"));
                    obj.put("status", true);
                    System.out.println(obj.toString());
                    bw.write(obj.toString());
                    bw.close();
                    // Every outcome of the write leaves the wait loop, so the agent goes on to
                    // send heartbeats even if saving failed.
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        else{
            res = startup();
            System.out.println("peer's status:"+res);
        }

        //进程启动成功，开始进行系统状况的收集（每间隔5秒发送一次消息）
        while (true){
            Sender.getInstance().send(Server_IP,Server_port);
            // The sleep holds the Client.class monitor, which Sender.getInstance also locks.
            synchronized (Client.class){
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when run.sh exits with code 0. Stderr is merged into stdout, and the
     * output is read to the end before waitFor, so the child is not left blocked on a full pipe.
     * Any exception yields false.
     */
    public boolean startup(){
        try {
            String shpath = System.getProperty("user.dir")+"/parityconfig/run.sh";
            System.out.println("The parity's path is "+shpath);

            Process ps = new ProcessBuilder(shpath).redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            int res = ps.waitFor();//脚本运行成功则为0，运行失败则为相应错误号
            System.out.println(res);
            return res == 0;

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

    }

    public static void main(String[] args){
        // args[0] is the server IP and args[1] its port. Missing arguments throw before the thread
        // starts.
        Client client = new Client(args[0], Integer.valueOf(args[1]));
        client.start();
    }
}
