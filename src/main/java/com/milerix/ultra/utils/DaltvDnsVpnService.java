/*
 * Runs a local VPN whose only route is the chosen DNS server's single address, so queries to that
 * server arrive as raw IPv4 packets on the tunnel. start passes the mode to onStartCommand, which
 * rebuilds the interface and starts a daemon worker thread. The worker reads packets, keeps UDP
 * datagrams to port 53, forwards each payload to the same server over a protected socket, and
 * writes back a reply packet built from the request's headers. The interface, worker, running flag
 * and mode are static and shared by the service, the worker and the static stop methods.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * DNS Turbo por VPN local.
 *
 * Captura as consultas DNS IPv4 roteadas para o DNS selecionado pelo usuário,
 * repassa-as a esse DNS por um socket protegido e devolve a resposta ao app.
 *
 * Só intercepta DNS UDP IPv4.
 */
public final class DaltvDnsVpnService extends VpnService implements Runnable {

    /**
     * Static so stop can tear the tunnel down from outside the instance; volatile because the
     * worker thread reads them.
     */
    private static volatile ParcelFileDescriptor vpnInterface;
    private static volatile Thread worker;
    private static volatile boolean running;
    private static volatile int activeMode;

    public static void start(Context context, int mode) {
        // A mode of 0 or below means off, and start does nothing.
        if (mode <= 0) return;
        Intent intent = new Intent(context, DaltvDnsVpnService.class);
        intent.putExtra("mode", mode);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to the stored mode, and so does an intent without the extra.
        int mode = intent != null
                ? intent.getIntExtra("mode", DaltvTurboMode.getMode(this))
                : DaltvTurboMode.getMode(this);

        if (mode <= 0) {
            stopVpn();
            return START_NOT_STICKY;
        }

        // Set before startVpn so queryDns on the new worker forwards to this mode's server.
        activeMode = mode;
        startVpn(mode);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private synchronized void startVpn(int mode) {
        // Closes any earlier interface first, so a mode change replaces the tunnel instead of
        // adding a second one.
        stopVpn();
        try {
            String dns = DaltvTurboMode.dnsAddressForMode(mode);
            Builder builder = new Builder();
            builder.setSession("DALTV Modo Turbo");
            // The DNS server is both the resolver and the only route, so other traffic stays off
            // the tunnel.
            builder.addAddress("10.88.0.1", 32);
            builder.addDnsServer(dns);
            builder.addRoute(dns, 32);
            // Blocking mode makes the worker's read wait for a packet instead of returning empty.
            try { builder.setBlocking(true); } catch (Throwable ignored) { }
            vpnInterface = builder.establish();
            // establish returns null when the app has no VPN permission; then no worker starts.
            if (vpnInterface == null) return;
            running = true;
            worker = new Thread(this, "DALTV-DNS-Turbo");
            worker.setDaemon(true);
            worker.start();
        } catch (Throwable ignored) {
            stopVpn();
        }
    }

    private static synchronized void stopVpn() {
        // Clearing running makes the worker loop exit once its current read returns; closing the
        // descriptor releases the tunnel.
        running = false;
        try {
            ParcelFileDescriptor pfd = vpnInterface;
            vpnInterface = null;
            if (pfd != null) pfd.close();
        } catch (Throwable ignored) { }
        worker = null;
    }

    @Override
    public void run() {
        // Keeps its own reference, so stopVpn nulling the field does not affect the streams opened
        // here.
        ParcelFileDescriptor pfd = vpnInterface;
        if (pfd == null) return;
        byte[] packet = new byte[32767];
        try {
            FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            while (running) {
                int n = in.read(packet);
                if (n <= 0) continue;
                handlePacket(packet, n, out);
            }
        } catch (Throwable ignored) {
        }
    }

    private void handlePacket(byte[] p, int len, FileOutputStream out) {
        // 28 bytes is the smallest IPv4 header (20) plus the UDP header (8).
        if (len < 28) return;
        try {
            int version = (p[0] >> 4) & 0xF;
            if (version != 4) return;
            // The low nibble counts 32-bit words; e.g. a first byte of 0x45 gives version 4 and a
            // 20-byte header.
            int ipHeaderLen = (p[0] & 0x0F) * 4;
            if (ipHeaderLen < 20 || len < ipHeaderLen + 8) return;
            int protocol = p[9] & 0xFF;
            if (protocol != 17) return; // UDP apenas
            int dstPort = ((p[ipHeaderLen + 2] & 0xFF) << 8) | (p[ipHeaderLen + 3] & 0xFF);
            if (dstPort != 53) return;
            // The UDP length includes its 8-byte header; e.g. 40 gives a 32-byte query. A query
            // that would run past the bytes read is dropped.
            int udpLen = ((p[ipHeaderLen + 4] & 0xFF) << 8) | (p[ipHeaderLen + 5] & 0xFF);
            int payloadLen = udpLen - 8;
            if (payloadLen <= 0 || ipHeaderLen + 8 + payloadLen > len) return;
            byte[] dnsQuery = Arrays.copyOfRange(p, ipHeaderLen + 8, ipHeaderLen + 8 + payloadLen);
            // The query runs on the worker thread, so later packets wait until the answer arrives
            // or the query times out.
            byte[] dnsResponse = queryDns(dnsQuery);
            if (dnsResponse == null || dnsResponse.length == 0) return;

            // The IP header length is passed twice because the UDP header starts right after it.
            byte[] reply = buildDnsResponse(p, ipHeaderLen, ipHeaderLen, dnsResponse);
            out.write(reply);
        } catch (Throwable ignored) { }
    }

    private byte[] queryDns(byte[] query) {
        DatagramSocket socket = null;
        try {
            String target = DaltvTurboMode.dnsAddressForMode(activeMode);
            socket = new DatagramSocket();
            // protect sends this socket through the underlying network, so the forwarded query
            // does not loop back into the tunnel.
            protect(socket);
            // After 5 s without an answer, receive throws, null is returned and the query gets no
            // reply.
            socket.setSoTimeout(5000);
            InetAddress dnsServer = InetAddress.getByName(target);
            DatagramPacket outPacket = new DatagramPacket(query, query.length, dnsServer, 53);
            socket.send(outPacket);
            // Room for the largest UDP reply, so none is truncated.
            byte[] resp = new byte[65535];
            DatagramPacket in = new DatagramPacket(resp, resp.length);
            socket.receive(in);
            // Copies only the bytes actually received.
            return Arrays.copyOf(in.getData(), in.getLength());
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    private byte[] buildDnsResponse(byte[] request, int ipHeaderLen, int udpOffset, byte[] dnsResponse) {
        int totalLen = ipHeaderLen + 8 + dnsResponse.length;
        byte[] out = new byte[totalLen];
        // The request's IP and UDP headers, including any IP options, are the template for the
        // reply.
        System.arraycopy(request, 0, out, 0, ipHeaderLen + 8);

        // IP total length
        out[2] = (byte) ((totalLen >> 8) & 0xFF);
        out[3] = (byte) (totalLen & 0xFF);

        // A fresh TTL replaces the request's value.
        out[8] = 64; // TTL
        // Swap IP src/dst
        for (int i = 0; i < 4; i++) {
            // Swaps the source and destination addresses (bytes 12 to 15 and 16 to 19), so the
            // reply appears to come from the DNS server.
            byte src = out[12 + i];
            out[12 + i] = out[16 + i];
            out[16 + i] = src;
        }

        // Swap UDP src/dst ports
        out[udpOffset] = request[udpOffset + 2];
        out[udpOffset + 1] = request[udpOffset + 3];
        out[udpOffset + 2] = request[udpOffset];
        out[udpOffset + 3] = request[udpOffset + 1];

        int udpLen = 8 + dnsResponse.length;
        out[udpOffset + 4] = (byte) ((udpLen >> 8) & 0xFF);
        out[udpOffset + 5] = (byte) (udpLen & 0xFF);
        out[udpOffset + 6] = 0;
        out[udpOffset + 7] = 0; // UDP checksum opcional para IPv4
        System.arraycopy(dnsResponse, 0, out, udpOffset + 8, dnsResponse.length);

        // IPv4 checksum
        out[10] = 0;
        out[11] = 0;
        int checksum = checksum(out, 0, ipHeaderLen);
        out[10] = (byte) ((checksum >> 8) & 0xFF);
        out[11] = (byte) (checksum & 0xFF);
        return out;
    }

    /**
     * One's-complement sum of big-endian 16-bit words, with carries folded back in. Example:
     * 0xFFFF + 0x0002 = 0x10001, which folds to 0x0002 and complements to 0xFFFD. An odd final
     * byte is padded with a zero low byte.
     */
    private static int checksum(byte[] buf, int offset, int len) {
        long sum = 0;
        int i = offset;
        int end = offset + len;
        while (i < end) {
            int word = ((buf[i] & 0xFF) << 8);
            if (i + 1 < end) word |= (buf[i + 1] & 0xFF);
            sum += word;
            while ((sum & 0xFFFF0000L) != 0) {
                sum = (sum >> 16) + (sum & 0xFFFF);
            }
            i += 2;
        }
        return (int) (~sum & 0xFFFF);
    }

    public static void stop(Context context) {
        // Clears the static state first; onDestroy calls stopVpn again, which is harmless because
        // the fields are already null.
        stopVpn();
        try {
            context.stopService(new Intent(context, DaltvDnsVpnService.class));
        } catch (Throwable ignored) { }
    }
}
