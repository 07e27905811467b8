/*
 * Runs a permission check before Java code creates, connects, binds, accepts on or sends through
 * sockets, joins multicast groups, opens URL connections or resolves host names. Each piece of
 * advice pulls a host, port or address out of the intercepted call's arguments or target and
 * builds a target string plus an ordered attribute map. All of them end in check, which passes the
 * permission, target, operation label and attributes to PhoenixSecurity.check. Since every advice
 * runs @Before, anything PhoenixSecurity.check throws propagates before the socket or lookup call
 * itself runs. Calls whose arguments carry no usable address are skipped here and are caught by a
 * later connect or bind advice.
 */
package cl.mc3d.phoenix.security;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Socket-level network security enforcement.
 *
 * <p>This aspect checks low-level socket construction, connection, bind/listen, UDP,
 * multicast, URL connections, and DNS lookup paths using normal Java call
 * signatures through AspectJ.</p>
 */
@Aspect
public final class PhoenixNetworkSecurityAspect {

    @Before("call(java.net.Socket.new(..))")
    public void beforeSocketConstructor(JoinPoint joinPoint) {
        // Only the (String or InetAddress, int) argument shapes yield a HostPort; a no-argument or
        // proxy-only Socket gets null and is checked later when connect is called.
        HostPort hostPort = firstHostPort(joinPoint.getArgs());
        if (hostPort == null) {
            return;
        }
        checkNetworkConnect(joinPoint, hostPort.host, hostPort.port, "java.net.Socket.<init>");
    }

    @Before("call(void java.net.Socket.connect(java.net.SocketAddress))")
    public void beforeSocketConnect(JoinPoint joinPoint) {
        checkFirstSocketAddressForConnect(joinPoint, "java.net.Socket.connect");
    }

    @Before("call(void java.net.Socket.connect(java.net.SocketAddress, int))")
    public void beforeSocketConnectWithTimeout(JoinPoint joinPoint) {
        checkFirstSocketAddressForConnect(joinPoint, "java.net.Socket.connect");
    }

    @Before("call(java.net.ServerSocket.new(..))")
    public void beforeServerSocketConstructor(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        // A no-argument ServerSocket is left to the bind advice; only constructors whose first
        // argument is the port are checked here.
        if (args == null || args.length == 0 || !(args[0] instanceof Integer)) {
            return;
        }

        int port = ((Integer) args[0]).intValue();
        String host = "0.0.0.0";
        if (args.length >= 3 && (args[2] instanceof InetAddress)) {
            host = hostOf((InetAddress) args[2]);
        }
        checkNetworkListen(joinPoint, host, port, "java.net.ServerSocket.<init>");
    }

    @Before("call(void java.net.ServerSocket.bind(java.net.SocketAddress))")
    public void beforeServerSocketBind(JoinPoint joinPoint) {
        checkFirstSocketAddressForListen(joinPoint, "java.net.ServerSocket.bind");
    }

    @Before("call(void java.net.ServerSocket.bind(java.net.SocketAddress, int))")
    public void beforeServerSocketBindWithBacklog(JoinPoint joinPoint) {
        checkFirstSocketAddressForListen(joinPoint, "java.net.ServerSocket.bind");
    }

    @Before("call(java.net.Socket java.net.ServerSocket.accept()) && target(serverSocket)")
    public void beforeServerSocketAccept(JoinPoint joinPoint, ServerSocket serverSocket) {
        // An unbound server socket reports a null local address, which socketAddressText renders
        // as "<unbound>".
        SocketAddress local = serverSocket == null ? null : serverSocket.getLocalSocketAddress();
        check(
                joinPoint,
                PhoenixPermission.NETWORK_ACCEPT,
                socketAddressText(local),
                "java.net.ServerSocket.accept",
                addressAttributes(local));
    }

    /**
     * The + pattern also matches subclasses such as MulticastSocket, so their constructors are
     * checked as listens too.
     */
    @Before("call(java.net.DatagramSocket+.new(..))")
    public void beforeDatagramSocketConstructor(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0) {
            checkNetworkListen(joinPoint, "0.0.0.0", 0, "java.net.DatagramSocket.<init>");
            return;
        }
        if (args[0] instanceof Integer) {
            int port = ((Integer) args[0]).intValue();
            String host = "0.0.0.0";
            if (args.length >= 2 && (args[1] instanceof InetAddress)) {
                host = hostOf((InetAddress) args[1]);
            }
            checkNetworkListen(joinPoint, host, port, "java.net.DatagramSocket.<init>");
            return;
        }
        // A null SocketAddress fails this instanceof test, so a datagram socket created unbound is
        // not checked until bind.
        if (args[0] instanceof SocketAddress) {
            checkNetworkListen(joinPoint, (SocketAddress) args[0], "java.net.DatagramSocket.<init>");
        }
    }

    @Before("call(void java.net.DatagramSocket.bind(java.net.SocketAddress))")
    public void beforeDatagramSocketBind(JoinPoint joinPoint) {
        checkFirstSocketAddressForListen(joinPoint, "java.net.DatagramSocket.bind");
    }

    @Before("call(void java.net.DatagramSocket.connect(java.net.InetAddress, int))")
    public void beforeDatagramSocketConnectHostPort(JoinPoint joinPoint) {
        HostPort hostPort = firstHostPort(joinPoint.getArgs());
        if (hostPort != null) {
            checkNetworkConnect(joinPoint, hostPort.host, hostPort.port, "java.net.DatagramSocket.connect");
        }
    }

    @Before("call(void java.net.DatagramSocket.connect(java.net.SocketAddress))")
    public void beforeDatagramSocketConnectAddress(JoinPoint joinPoint) {
        checkFirstSocketAddressForConnect(joinPoint, "java.net.DatagramSocket.connect");
    }

    @Before("call(void java.net.DatagramSocket.send(java.net.DatagramPacket))")
    public void beforeDatagramSocketSend(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0 || !(args[0] instanceof DatagramPacket)) {
            return;
        }

        DatagramPacket packet = (DatagramPacket) args[0];
        // An unaddressed packet gives a null address, shown as "<unknown-host>", and a port of -1.
        String host = hostOf(packet.getAddress());
        int port = packet.getPort();
        Map<String, String> attrs = networkAttributes(host, port);
        // networkAttributes returns a fresh map, so adding the packet length here affects only
        // this check.
        attrs.put("datagram.length", String.valueOf(packet.getLength()));
        check(
                joinPoint,
                PhoenixPermission.NETWORK_CONNECT,
                hostPort(host, port),
                "java.net.DatagramSocket.send",
                attrs);
    }

    @Before("call(void java.net.MulticastSocket.joinGroup(java.net.InetAddress))")
    public void beforeMulticastJoinGroupLegacy(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args != null && args.length > 0 && args[0] instanceof InetAddress) {
            checkMulticast(joinPoint, hostOf((InetAddress) args[0]), "java.net.MulticastSocket.joinGroup");
        }
    }

    @Before("call(void java.net.MulticastSocket.joinGroup(java.net.SocketAddress, java.net.NetworkInterface))")
    public void beforeMulticastJoinGroup(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0 || !(args[0] instanceof SocketAddress)) {
            return;
        }
        // Unlike the legacy overload, the target here is the plain host:port text with no
        // "multicast:" prefix.
        check(
                joinPoint,
                PhoenixPermission.NETWORK_CONNECT,
                socketAddressText((SocketAddress) args[0]),
                "java.net.MulticastSocket.joinGroup",
                addressAttributes((SocketAddress) args[0]));
    }

    @Before("call(java.net.URLConnection java.net.URL.openConnection(..)) && target(url)")
    public void beforeUrlOpenConnection(JoinPoint joinPoint, URL url) {
        checkUrl(joinPoint, url, "java.net.URL.openConnection");
    }

    @Before("call(void java.net.URLConnection.connect()) && target(connection)")
    public void beforeUrlConnectionConnect(JoinPoint joinPoint, URLConnection connection) {
        // The URL check runs on both openConnection and connect, so one connection is normally
        // checked twice.
        if (connection == null) {
            return;
        }
        checkUrl(joinPoint, connection.getURL(), "java.net.URLConnection.connect");
    }

    @Before("call(java.net.InetAddress java.net.InetAddress.getByName(String))")
    public void beforeInetAddressGetByName(JoinPoint joinPoint) {
        checkFirstHostForDns(joinPoint, "java.net.InetAddress.getByName");
    }

    @Before("call(java.net.InetAddress[] java.net.InetAddress.getAllByName(String))")
    public void beforeInetAddressGetAllByName(JoinPoint joinPoint) {
        checkFirstHostForDns(joinPoint, "java.net.InetAddress.getAllByName");
    }

    /**
     * Local-resource schemes (file, jar, jrt, data) are skipped; for other URLs the target is the
     * full external form and the attributes carry host, effective port and lower-cased scheme.
     */
    private static void checkUrl(JoinPoint joinPoint, URL url, String operation) {
        if (url == null) {
            return;
        }
        String protocol = lower(url.getProtocol());
        if ("file".equals(protocol) || "jar".equals(protocol) || "jrt".equals(protocol) || "data".equals(protocol)) {
            return;
        }

        String host = normalizeHost(url.getHost());
        if (host.length() == 0) {
            return;
        }

        Map<String, String> attrs = networkAttributes(host, effectivePort(url));
        attrs.put("scheme", protocol);
        check(joinPoint, PhoenixPermission.NETWORK_CONNECT, url.toExternalForm(), operation, attrs);
    }

    private static void checkFirstSocketAddressForConnect(JoinPoint joinPoint, String operation) {
        SocketAddress address = firstSocketAddress(joinPoint.getArgs());
        if (address != null) {
            checkNetworkConnect(joinPoint, address, operation);
        }
    }

    private static void checkFirstSocketAddressForListen(JoinPoint joinPoint, String operation) {
        SocketAddress address = firstSocketAddress(joinPoint.getArgs());
        if (address != null) {
            checkNetworkListen(joinPoint, address, operation);
        }
    }

    private static void checkFirstHostForDns(JoinPoint joinPoint, String operation) {
        Object[] args = joinPoint.getArgs();
        // A null host argument fails the String test, so that lookup is not checked here.
        if (args == null || args.length == 0 || !(args[0] instanceof String)) {
            return;
        }
        String host = normalizeHost((String) args[0]);
        if (host.length() == 0) {
            return;
        }
        check(
                joinPoint,
                PhoenixPermission.NETWORK_DNS_LOOKUP,
                host,
                operation,
                singletonAttribute("host", host));
    }

    /**
     * InetSocketAddress is reduced to host string and port so it gets the same target format as
     * the host/port overload; other address types fall back to their toString text.
     */
    private static void checkNetworkConnect(JoinPoint joinPoint, SocketAddress address, String operation) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            // getHostString returns the name or literal as given, without a reverse DNS lookup.
            checkNetworkConnect(joinPoint, inet.getHostString(), inet.getPort(), operation);
            return;
        }
        check(
                joinPoint,
                PhoenixPermission.NETWORK_CONNECT,
                socketAddressText(address),
                operation,
                addressAttributes(address));
    }

    private static void checkNetworkConnect(JoinPoint joinPoint, String host, int port, String operation) {
        String normalizedHost = normalizeHost(host);
        check(
                joinPoint,
                PhoenixPermission.NETWORK_CONNECT,
                hostPort(normalizedHost, port),
                operation,
                networkAttributes(normalizedHost, port));
    }

    private static void checkNetworkListen(JoinPoint joinPoint, SocketAddress address, String operation) {
        check(
                joinPoint,
                PhoenixPermission.NETWORK_LISTEN,
                socketAddressText(address),
                operation,
                addressAttributes(address));
    }

    private static void checkNetworkListen(JoinPoint joinPoint, String host, int port, String operation) {
        String normalizedHost = normalizeHost(host);
        check(
                joinPoint,
                PhoenixPermission.NETWORK_LISTEN,
                hostPort(normalizedHost, port),
                operation,
                networkAttributes(normalizedHost, port));
    }

    private static void checkMulticast(JoinPoint joinPoint, String group, String operation) {
        check(
                joinPoint,
                PhoenixPermission.NETWORK_CONNECT,
                "multicast:" + normalizeHost(group),
                operation,
                singletonAttribute("multicast.group", normalizeHost(group)));
    }

    private static void check(
            JoinPoint joinPoint,
            PhoenixPermission permission,
            String target,
            String operation,
            Map<String, String> attributes) {
        // When a source location is known, the class containing the intercepted call is passed as
        // the caller; otherwise the caller-less overload is used.
        Class<?> caller = callerClass(joinPoint);
        if (caller != null) {
            PhoenixSecurity.check(caller, permission, target, operation, attributes);
        } else {
            PhoenixSecurity.check(permission, target, operation, attributes);
        }
    }

    private static Class<?> callerClass(JoinPoint joinPoint) {
        if (joinPoint == null || joinPoint.getSourceLocation() == null) {
            return null;
        }
        // getWithinType is the type lexically enclosing the call site, not the runtime class of
        // the object making it.
        return joinPoint.getSourceLocation().getWithinType();
    }

    /**
     * Returns the first SocketAddress argument in any position, or null if there is none.
     */
    private static SocketAddress firstSocketAddress(Object[] args) {
        if (args == null) {
            return null;
        }
        for (Object arg : args) {
            if (arg instanceof SocketAddress) {
                return (SocketAddress) arg;
            }
        }
        return null;
    }

    private static HostPort firstHostPort(Object[] args) {
        if (args == null || args.length < 2) {
            return null;
        }
        Object hostValue = args[0];
        Object portValue = args[1];
        // Both shapes need the port as the second argument; e.g. ("db", 5432) gives HostPort("db",
        // 5432), while (Proxy) or ("db") gives null.
        if (!(portValue instanceof Integer)) {
            return null;
        }
        String host;
        if (hostValue instanceof String) {
            host = (String) hostValue;
        } else if (hostValue instanceof InetAddress) {
            host = hostOf((InetAddress) hostValue);
        } else {
            return null;
        }
        return new HostPort(normalizeHost(host), ((Integer) portValue).intValue());
    }

    private static String hostOf(InetAddress address) {
        if (address == null) {
            return "<unknown-host>";
        }
        // The literal IP address is preferred, and the host name is read only when the address
        // text is blank.
        String host = address.getHostAddress();
        if (host == null || host.trim().length() == 0) {
            host = address.getHostName();
        }
        return normalizeHost(host);
    }

    private static String socketAddressText(SocketAddress address) {
        if (address == null) {
            return "<unbound>";
        }
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return hostPort(inet.getHostString(), inet.getPort());
        }
        return String.valueOf(address);
    }

    /**
     * A null or non-Inet address becomes a single "address" attribute holding its String.valueOf
     * text, so null becomes "null".
     */
    private static Map<String, String> addressAttributes(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return networkAttributes(inet.getHostString(), inet.getPort());
        }
        return singletonAttribute("address", String.valueOf(address));
    }

    /**
     * LinkedHashMap keeps host before port, and a new mutable map is built on each call because
     * callers add entries such as scheme or datagram.length.
     */
    private static Map<String, String> networkAttributes(String host, int port) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("host", normalizeHost(host));
        attrs.put("port", String.valueOf(port));
        return attrs;
    }

    private static Map<String, String> singletonAttribute(String name, String value) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(name, value);
        return attrs;
    }

    private static String hostPort(String host, int port) {
        String normalizedHost = normalizeHost(host);
        if (normalizedHost.indexOf(':') >= 0 && !normalizedHost.startsWith("[")) {
            normalizedHost = "[" + normalizedHost + "]";
        }
        return normalizedHost + ":" + port;
    }

    /**
     * An explicit port wins, then the protocol handler's default; the literal 80/443/21 fallbacks
     * apply only when the handler reports -1, and an unknown protocol yields -1.
     */
    private static int effectivePort(URL url) {
        if (url == null) {
            return -1;
        }
        int port = url.getPort();
        if (port >= 0) {
            return port;
        }
        port = url.getDefaultPort();
        if (port >= 0) {
            return port;
        }
        String protocol = lower(url.getProtocol());
        if ("http".equals(protocol)) {
            return 80;
        }
        if ("https".equals(protocol)) {
            return 443;
        }
        if ("ftp".equals(protocol)) {
            return 21;
        }
        return -1;
    }

    /**
     * Null or blank hosts become the "<unknown-host>" placeholder; other values are only trimmed,
     * so case is kept as given.
     */
    private static String normalizeHost(String host) {
        if (host == null) {
            return "<unknown-host>";
        }
        String trimmed = host.trim();
        return trimmed.length() == 0 ? "<unknown-host>" : trimmed;
    }

    /**
     * Null becomes the empty string; Locale.ROOT keeps lower-casing independent of the default
     * locale.
     */
    private static String lower(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Holds a host that firstHostPort has already normalized, paired with its port.
     */
    private static final class HostPort {
        private final String host;
        private final int port;

        private HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
