/*
 * Holds the three usage figures as strings and travels by Java serialization, so the sending and
 * receiving sides need the same class and serialVersionUID.
 */
package model;

import java.io.Serializable;

//Agent发给Server的系统信息（百分比）
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    private String cpu;
    private String memory;
    private String disk;

    public Message(String cpu, String memory, String disk){
        this.cpu = cpu;
        this.memory = memory;
        this.disk = disk;
    }

    public String getCpu(){ return cpu; }

    public String getMemory(){ return memory; }

    public String getDisk(){ return disk; }
}
