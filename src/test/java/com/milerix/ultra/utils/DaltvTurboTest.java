/*
 * Checks DNS Turbo. Its buttons and key on the login screen ask for VPN permission and start
 * DaltvDnsVpnService only on RESULT_OK. A stored mode starts the service when a screen starts with
 * permission already granted, and stops it when the screen stops. handlePacket relays a UDP DNS
 * query to the mode's server and writes back an IPv4/UDP reply. The ProtectingVpnService shadow is
 * applied to the whole class.
 */
package com.milerix.ultra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;

import com.milerix.ultra.R;
import com.renvavo.niceibo.activity.aaaaaaaaaaLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DaltvTurboTest.ProtectingVpnService.class)
public class DaltvTurboTest {

    /** The device's protect(); Robolectric's reaches an Android-only socket method. */
    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Reports every socket as protected, so the relay can send its query.
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserts that the intent targets DaltvDnsVpnService and returns its "mode" extra, or 0 when
     * it is absent.
     */
    private static int modeOf(Intent service) {
        assertEquals(DaltvDnsVpnService.class.getName(), service.getComponent().getClassName());
        return service.getIntExtra("mode", 0);
    }

    @Test
    public void turboAsksVpnPermissionAndStartsServiceOnlyWhenGranted() {
        aaaaaaaaaaLogin login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup().get();
        ShadowActivity screen = shadowOf(login);

        // Permission has not been granted yet, so the click leaves a pending result request for
        // the system VPN dialog.
        login.findViewById(R.id.btn_turbo_v1).performClick();
        ShadowActivity.IntentForResult permission = screen.getNextStartedActivityForResult();
        screen.receiveResult(permission.intent, Activity.RESULT_OK, null);
        // RESULT_OK starts the service with the stored mode 1.
        assertEquals(1, modeOf(shadowOf(app).getNextStartedService()));

        login.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_PROG_BLUE));
        // The blue program key selects mode 2 and stores it before the permission is asked.
        assertEquals(2, DaltvTurboMode.getMode(login));
        permission = screen.getNextStartedActivityForResult();
        screen.receiveResult(permission.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storedModeRunsWhileScreensAreStarted() {
        // The count of started screens is static and survives earlier tests, so it starts again
        // from 0.
        ReflectionHelpers.setStaticField(DaltvTurboMode.class, "startedScreens", 0);
        // A null prepare result means permission is granted, so appStarted can start the service
        // without asking.
        ShadowVpnService.setPrepareResult(null);
        app.getSharedPreferences("PREF", 0).edit().putInt("daltv_turbo_mode", 2).commit();

        ActivityController<aaaaaaaaaaLogin> login = Robolectric.buildActivity(aaaaaaaaaaLogin.class).setup();
        // The first started screen starts the service with the stored mode 2.
        assertEquals(2, modeOf(shadowOf(app).getNextStartedService()));
        // Stopping the only screen brings the count to 0, which stops the service.
        login.pause().stop();
        assertEquals(DaltvDnsVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Builds an IPv4 packet with a 20-byte header without options, followed by an 8-byte UDP
     * header, 28 bytes before the payload; both checksums stay zero.
     */
    private static byte[] udpPacket(int dstPort, byte[] payload) {
        byte[] p = new byte[28 + payload.length];
        // 0x45 means IPv4 with a header of five 32-bit words.
        p[0] = 0x45;
        p[2] = (byte) (p.length >> 8);
        p[3] = (byte) p.length;
        // TTL 64; protocol 17 is UDP.
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(new byte[] {10, 88, 0, 1, 127, 0, 0, 1}, 0, p, 12, 8);
        p[20] = (byte) 0x9C; // source port 40000
        p[21] = 0x40;
        // Destination port, big-endian.
        p[22] = (byte) (dstPort >> 8);
        p[23] = (byte) dstPort;
        // The UDP length covers its own 8-byte header plus the payload.
        p[24] = (byte) ((8 + payload.length) >> 8);
        p[25] = (byte) (8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        return p;
    }

    /**
     * handlePacket is private, so it is called through reflection with a temp file as the tunnel
     * output; the bytes written are returned, and the array is empty when nothing was written.
     */
    private static byte[] relay(DaltvDnsVpnService service, byte[] packet, int length) throws Exception {
        File out = File.createTempFile("tun", ".bin");
        Method handlePacket = DaltvDnsVpnService.class.getDeclaredMethod("handlePacket", byte[].class, int.class, FileOutputStream.class);
        handlePacket.setAccessible(true);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            handlePacket.invoke(service, packet, length, stream);
        }
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void relayAnswersDnsQueriesWithTheModesServer() throws Exception {
        // The service is started with mode 1, whose DNS server a setting points at 127.0.0.1.
        Intent start = new Intent(app, DaltvDnsVpnService.class).putExtra("mode", 1);
        DaltvDnsVpnService service = Robolectric.buildService(DaltvDnsVpnService.class, start).create().startCommand(0, 1).get();
        // A 19-byte query: id 0x1234, recursion desired, one question for the name "a", type A,
        // class IN.
        final byte[] query = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1};
        // The answer is the query plus four bytes: 0x81 sets the response bit while keeping
        // recursion desired, and the last byte is 7.
        final byte[] answer = Arrays.copyOf(query, query.length + 4);
        answer[2] = (byte) 0x81;
        answer[query.length + 3] = 7;
        // The server on loopback port 53 answers once, and only if the bytes it receives equal the
        // query.
        try (final DatagramSocket dns = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53))) {
            Thread server = new Thread(() -> {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[512], 512);
                    dns.receive(in);
                    if (Arrays.equals(query, Arrays.copyOf(in.getData(), in.getLength()))) {
                        dns.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            server.start();

            // The packet is 28 + 19 = 47 bytes long.
            byte[] reply = relay(service, udpPacket(53, query), 28 + query.length);
            assertArrayEquals(answer, Arrays.copyOfRange(reply, 28, reply.length));
            assertArrayEquals(new byte[] {127, 0, 0, 1, 10, 88, 0, 1}, Arrays.copyOfRange(reply, 12, 20));
            // The ports are swapped too: source 53, destination 40000 (0x9C40).
            assertArrayEquals(new byte[] {0, 53, (byte) 0x9C, 0x40}, Arrays.copyOfRange(reply, 20, 24));
            // The IP total length field must equal the reply's actual size.
            assertEquals(reply.length, ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF));
            // The header checksum is valid when the ones'-complement sum of its ten 16-bit words,
            // with carries folded back in, is 0xFFFF.
            long sum = 0;
            for (int i = 0; i < 20; i += 2) sum += ((reply[i] & 0xFF) << 8) | (reply[i + 1] & 0xFF);
            while (sum > 0xFFFF) sum = (sum >> 16) + (sum & 0xFFFF);
            assertEquals(0xFFFF, sum);
            // Waits at most 1 s for the server thread to end.
            server.join(1000);
        }

        // Not DNS, or too short: no answer.
        assertEquals(0, relay(service, udpPacket(80, query), 28 + query.length).length);
        // 27 bytes is shorter than the 28 header bytes, so nothing is written.
        assertEquals(0, relay(service, udpPacket(53, query), 27).length);
    }
}
