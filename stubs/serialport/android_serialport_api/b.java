/*
 * Stand-in: replaces the serial-port finder that the library bundled under this name, which no
 * package serves. It hands on to jSerialComm, which lists the serial ports of the machine it runs
 * on, and returns the system path of each.
 */
package android_serialport_api;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.List;

public class b {
    public static List<String> a() {
        List<String> paths = new ArrayList<String>();
        for (SerialPort port : SerialPort.getCommPorts()) {
            paths.add(port.getSystemPortPath());
        }
        return paths;
    }
}
