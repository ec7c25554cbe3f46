/*
 * Stand-in for the device's VPN interface. Robolectric has no tun device, and VpnService.Builder
 * fails under it (addAddress needs InetAddress.parseNumericAddress). This shadow keeps the
 * addresses, routes and allowed apps that the app asks for, refuses a package that is not
 * installed as Android does, and establish() returns a real descriptor: the read end of a pipe.
 */
package com.evnovio.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder whose establish() ran last, or null. */
    public static volatile ShadowVpnBuilder established;
    @RealObject private VpnService.Builder real;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), allowed = new ArrayList<>();

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { addresses.add(address + "/" + prefix); return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { routes.add(address + "/" + prefix); return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        allowed.add(pkg);
        return real;
    }

    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        established = this;
        return pipe[0];
    }

    @Resetter public static void reset() { established = null; }
}
