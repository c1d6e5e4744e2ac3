/*
 * Reports this machine's CPU, memory and disk usage as whole percentages, all read through one
 * shared OperatingSystemMXBean. The static block takes a first CPU reading and waits half a second
 * before any method can run, so the first cpuUsage call covers a real interval.
 */
package heartBeat;

import java.io.File;
import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

//采集本机的系统信息，均为0到100的整数百分比
public class getSystemMsg {
    private static final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    static {
        //首次读数区间过短（满载也得0），先取样，隔半秒再读
        os.getCpuLoad();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //最近的CPU负载
    public static int cpuUsage(){
        return (int) Math.round(100 * os.getCpuLoad());
    }

    //已用物理内存占总内存
    public static int memoryUsage(){
        long total = os.getTotalMemorySize();
        return percent(total - os.getFreeMemorySize(), total);
    }

    //Agent所在文件系统的已用空间占总空间
    public static int disk(){
        File fs = new File(".");
        long total = fs.getTotalSpace();
        return percent(total - fs.getFreeSpace(), total);
    }

    private static int percent(long used, long total){
        // The division is done in double, so 3 GB used of 8 GB gives 37.5, which rounds to 38; a
        // zero total gives NaN, which Math.round turns into 0.
        return (int) Math.round(100.0 * used / total);
    }
}
