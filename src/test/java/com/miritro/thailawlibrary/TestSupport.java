package com.miritro.thailawlibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import shop.ShopServer;

/** Starts the shop server stand-in and waits for the app's background work. */
final class TestSupport {

    /**
     * Plays the web engine's part that Robolectric leaves out: a WebView takes the frame its parent
     * lays out, and the last one asked to load a page is kept for the test, with the last file page
     * it was asked to load.
     */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        static WebView last;
        @RealObject WebView realWebView;
        String page;
        boolean finished;

        @ForType(View.class)
        interface ViewReflector {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            last = realWebView;
            if (url.startsWith("file:")) {
                page = url;
            }
        }
    }

    static ShopServer startShop() throws IOException {
        ShopServer shop = new ShopServer(8000, new File("stubs/server/data"));
        shop.start();
        return shop;
    }

    /** The shop server's two addresses, taken while it is stopped: requests wait there until released. */
    static final class HeldShop implements Closeable {
        private final ServerSocket[] sockets;

        HeldShop(ShopServer shop) throws IOException {
            shop.stop();
            sockets = new ServerSocket[] { new ServerSocket(8000, 50, InetAddress.getLoopbackAddress()),
                    ShopServer.tls(new File("stubs/server/shop.p12")).getServerSocketFactory()
                            .createServerSocket(8000, 50, InetAddress.getByName("127.0.0.2")) };
        }

        /** Answers each request, waiting or to come, with an empty 500, until closed. */
        void release() {
            for (ServerSocket held : sockets) {
                new Thread(() -> {
                    try {
                        while (true) {
                            try (Socket socket = held.accept()) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                                long length = 0;
                                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                                    if (line.toLowerCase().startsWith("content-length:")) {
                                        length = Long.parseLong(line.substring(15).trim());
                                    }
                                }
                                in.skip(length);
                                socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                            }
                        }
                    } catch (IOException closed) {
                        // the test has let the port go
                    }
                }).start();
            }
        }

        @Override
        public void close() throws IOException {
            for (ServerSocket held : sockets) {
                held.close();
            }
        }
    }

    /** A test against the shop server stand-in, started on 127.0.0.1:8000 for each test. */
    public abstract static class ShopTest {
        ShopServer shop;

        @Before
        public void startShopServer() throws IOException {
            shop = startShop();
        }

        @After
        public void stopShopServer() {
            shop.stop();
        }
    }

    /** Runs the main looper, its clock too, until the condition holds, failing after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main looper for this long of its clock. As on a device, each task takes a
     * millisecond, so a task that posts itself again until an animation ends does end.
     */
    static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            long now = SystemClock.uptimeMillis();
            if (now >= end) {
                return;
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(next > now && next < end ? next - now : end - now));
        }
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static TLLApp app() {
        return (TLLApp) RuntimeEnvironment.getApplication();
    }
}
