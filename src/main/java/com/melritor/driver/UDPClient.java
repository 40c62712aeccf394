/*
 * Listens for UDP datagrams on port 6001 on whatever thread runs run(), and broadcasts strings or
 * a fixed search query to port 3000 of the local network. run() must execute first, because it
 * creates both sockets that send, sendRtsearch and closeAll use. The sockets and packets are
 * static, so every instance shares them. Each received datagram is copied to the optional Handler
 * as message 91. A datagram whose text contains RTFOUND has an IPv4 address read from its bytes 13
 * to 16, which is logged with port 9100.
 */
package com.melritor.driver;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UDPClient implements Runnable {

    /**
     * Static, so a second instance's run() replaces the socket every instance sees; bound to 6001
     * in run() and also used by sendRtsearch to send.
     */
    private static DatagramSocket listenSocket;
    private static DatagramSocket sendSocket;
    /**
     * Volatile because run() reads it on its own thread while closeAll or setUdpLife write it from
     * another.
     */
    private volatile boolean udpLife = true;
    private static DatagramPacket sentPacket;
    /**
     * A datagram longer than 25 bytes is cut to this size on receive, which still covers the
     * address bytes 13 to 16.
     */
    private byte[] receiveBuffer = new byte[25];
    private static DatagramPacket receivePacket;
    /**
     * Null until setHandler is called; while it is null, run() posts no messages.
     */
    private Handler handler = null;

    /**
     * 关闭UDP通信连接
     */
    public void closeAll() {
        // The listener loop of this instance ends once its blocked receive throws.
        udpLife = false;
        try {
            receivePacket = null;
            sentPacket = null;
            // Each socket is closed in its own try, so a failure on the first, such as a null
            // socket when run() never opened it, still lets the second be closed.
            listenSocket.close();
            listenSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sendSocket.close();
            sendSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isUdpLife() {
        return udpLife;
    }

    @Override
    public void run() {

        try {
            // If either bind fails, for example because the port is already taken, run() logs and
            // returns before the loop.
            listenSocket = new DatagramSocket(6001);
            sendSocket = new DatagramSocket(3000);
        } catch (SocketException e) {
            Log.i("udpClient", "rtprintDev-建立接收数据报失败");
            e.printStackTrace();
            listenSocket = null;
            return;
        }
        // One packet wraps receiveBuffer for every receive, so each datagram overwrites the
        // previous bytes in place.
        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        // receive blocks, so udpLife is only re-read after a datagram arrives or receive throws.
        // setUdpLife(false) does not take effect before that; closeAll makes receive throw.
        while (udpLife) {
            try {
                Log.i("udpClient", "rtprintDev-UDP监听");
                listenSocket.receive(receivePacket);
                // Decoded with the platform default charset, only to test for the RTFOUND marker
                // below.
                String data = new String(receivePacket.getData(), receivePacket.getOffset(),
                        receivePacket.getLength());
                //如果开启了handler则传入接收到的数据包
                if (null != handler) {
                    // The message carries a copy of the received bytes, so the next datagram
                    // cannot overwrite them.
                    Message msg = handler.obtainMessage(91, Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()));
                    handler.sendMessage(msg);
                }
                //对接收到的数据包内容进行解析
                if (data.contains("RTFOUND")) {
                    String ip, port;
                    byte[] buf = receivePacket.getData();
                    // Each byte is made unsigned with & 0xff: the bytes -64, -88, 1, 10 give 192,
                    // 168, 1, 10, that is 192.168.1.10.
                    int byte1 = buf[13] & 0xff;
                    int byte2 = buf[14] & 0xff;
                    int byte3 = buf[15] & 0xff;
                    int byte4 = buf[16] & 0xff;
                    ip = byte1 + "." + byte2 + "." + byte3 + "." + byte4;
                    // The port is fixed rather than read from the datagram, and ip and port are
                    // only logged.
                    port = "9100";
                    Log.e("Rcv", "rtprintDev:" + FuncUtils.ByteArrToHex(receivePacket.getData()) + "\n" + ip + ":" + port);

                }

            } catch (IOException e) {
                // A closed socket lands here too; the loop then re-checks udpLife, so after
                // closeAll it exits, while other receive errors let it keep listening.
                e.printStackTrace();

            }

        }
        Log.i("udpClient", "rtprintDev-UDP监听关闭");
        // After closeAll the field is already null, so this close only acts when the loop ended
        // through setUdpLife(false) followed by another datagram.
        if (listenSocket != null)
            listenSocket.close();

    }

    /**
     * 向局域网广播发送字符串数据
     *
     * @param data 要发送的数据
     */
    public String send(String data) {
        InetAddress server = null;
        try {
            // A literal address, so no name lookup is needed; the catch branch would leave server
            // null.
            server = InetAddress.getByName("255.255.255.255");
        } catch (UnknownHostException e) {
            Log.i("udpClient", "rtprintDev未找到服务器");
            e.printStackTrace();
        }
        // getBytes uses the platform default charset; the packet goes to port 3000 through
        // sendSocket, which is itself bound to 3000.
        sentPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, server, 3000);

        try {
            // Precondition: run() has opened sendSocket; otherwise the null socket throws an
            // exception this IOException catch does not handle.
            sendSocket.send(sentPacket);
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("udpClient", "rtprintDev发送失败");
        }
        // Returns its argument whether or not the send succeeded.
        return data;
    }

    /**
     * 广播搜索局域网内打印机
     */
    public void sendRtsearch() {
        InetAddress server = null;
        try {
            server = InetAddress.getByName("255.255.255.255");
        } catch (UnknownHostException e) {
            Log.e("udpClient", "rtprintDev未找到服务器");
            e.printStackTrace();
        }
        // Nine fixed bytes, the last one zero, all of them sent.
        byte[] queryMsg = {0x52, 0x54, 0x53, 0x45, 0x41, 0x52, 0x43, 0x48, 0x00};
        sentPacket = new DatagramPacket(queryMsg, 9, server, 3000);
        try {
            // Sent through the listening socket, so the source port is 6001, the port run()
            // listens on.
            listenSocket.send(sentPacket);
            Log.i("udpClient", "rtprintDev发送成功|" + FuncUtils.ByteArrToHex(queryMsg));
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("udpClient", "rtprintDev发送失败");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置handler用于传递消息
     *
     * @param handler 接收数据包的handler
     */
    public void setHandler(Handler handler) {
        // Can be set before or after run() starts, since the loop reads the field again for each
        // datagram.
        this.handler = handler;
    }

    /**
     * 设置udp服务的生命
     */
    public void setUdpLife(boolean udpLife) {
        this.udpLife = udpLife;
    }

}
