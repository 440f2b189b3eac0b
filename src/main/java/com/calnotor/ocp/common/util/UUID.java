/*
 * Generates 64-bit time-ordered long IDs, each packing a millisecond offset from twepoch (shifted
 * 23 bits), an 8-bit processId field, an 8-bit workerId field and a 7-bit sequence; parseId splits
 * one back into those parts. On first use, initId sets the shared workerId and processId, either
 * from an APPID setting or from the host's IPv4 address combined with a number found in the
 * classpath path. getId and getSeq keep one WorkerId per key in allIds, so each key has its own
 * sequence and last timestamp while all keys share the two node fields. value() sleeps through
 * short clock rollbacks and remaps long ones into earlier years, while seq() never waits and lets
 * its logical time run ahead of the real clock.
 */
package com.calnotor.ocp.common.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UUID {
    /**
     * 获取端口
     */
    private static String port = "";
    /**
     * Hold the fourth and third octets of the chosen IP as text; getIpAddr overwrites them each
     * time it runs.
     */
    private static String ipAddr0 = "000";
    private static String ipAddr1 = "000";
    /**
     * The address chosen by getIpAddr; its fallbacks only fill it while it is empty, so a value
     * picked by one call carries over into later calls.
     */
    private static String ip = "";
    /**
     * 开始时间戳，毫秒数
     */
    private static long twepoch = 1451577600000L;
    /**
     * 分区- 开始
     */
    private static int splitStart = 2015;
    /**
     * 分区- 结束
     */
    private static int splitEnd = 2020;
    /**
     * 区域ID(8位)
     */
    private static long workerIdBits = 8L;
    /**
     * 机器ID(8位)
     */
    private static long processIdBits = 8L;
    /**
     * 最大支持机器节点数0~255
     */
    private static long workerIdMask = -1L ^ -1L << (int) workerIdBits;
    /**
     * Both masks equal 0xFF (255): -1L shifted left 8 has ones only above bit 7, and XOR with -1L
     * keeps just the low 8 bits; parseId uses them to cut fields back out.
     */
    private static long processIdMask = -1L ^ -1L << (int) processIdBits;
    /**
     * 序列号(7位)
     */
    private static long sequenceBits = 7L;
    /**
     * 区域ID偏左移7位
     */
    private static long workerIdShift = sequenceBits;
    /**
     * 机器ID偏左移15位
     */
    private static long processIdShift = sequenceBits + workerIdBits;
    /**
     * 时间戳改左移23位(7+8+8)
     */
    private static long timestampLeftShift = sequenceBits + workerIdBits + processIdBits;
    /**
     * 序列号掩码(0x7F)
     */
    private static long sequenceMask = -1L ^ -1L << (int) sequenceBits;

    /**
     * Null until initId runs; initId returns at once when it is set, so the node fields are chosen
     * once per class load and shared by every WorkerId.
     */
    private static Long workerId;

    /**
     * Set together with workerId by initId: 0 with an APPID, otherwise the third IP octet or the
     * last two digits of the path number.
     */
    private static Long processId;

    /**
     * 区域ID+机器ID
     */

    private static Long SID = null;

    /**
     * value() sleeps through rollbacks of at most this many milliseconds; a larger gap switches
     * that call to remapping its timestamp into a BACKWARD year.
     */
    private static final long MAX_BACKWARD_MILLS = 5;

    /**
     * Local midnight of January 1 for each year from splitStart up to but excluding splitEnd,
     * filled by the static block; value() uses these as bases when the clock has gone back too
     * far.
     */
    private static List<Long> BACKWARD = new ArrayList<Long>();

    private static int BACKWARD_SIZE = 0;

    /**
     * One WorkerId per caller key, created lazily under a lock on this map; getSID locks the same
     * map, so initId never runs in two threads at once.
     */
    private static Map<String, WorkerId> allIds = new ConcurrentHashMap<String, WorkerId>();

    /**
     * Names read by initId in list order; the first non-empty value fixes workerId and skips the
     * IP lookup entirely.
     */
    private static List<String> ENV_APPID = new ArrayList<String>();

    /**
     * Names read in list order for an IP prefix; APPID_PREFIX names come before IP_PREFIX names,
     * and the first non-empty value steers getIpAddr.
     */
    private static List<String> ENV_PREFIX = new ArrayList<String>();

    private static List<String> ENV_START = new ArrayList<String>();

    private static final int INADDR4SZ = 4;

    /*
     * 静态变量初始化
     */
    static {

        ENV_APPID.add("GLOBAL_APPID");

        ENV_APPID.add("COMMON_APPID");

        ENV_APPID.add("MALL_APPID");

        ENV_START.add("GLOBAL_TIME_SET");

        ENV_START.add("COMMON_TIME_SET");

        ENV_PREFIX.add("GLOBAL_APPID_PREFIX");

        ENV_PREFIX.add("COMMON_APPID_PREFIX");

        ENV_PREFIX.add("MALL_APPID_PREFIX");
        
        ENV_PREFIX.add("GLOBAL_IP_PREFIX");

        ENV_PREFIX.add("COMMON_IP_PREFIX");

        ENV_PREFIX.add("MALL_IP_PREFIX");

        // Replaces the literal twepoch with local midnight of January 1 of splitStart, so the
        // epoch, and with it every encoded timestamp, follows the JVM's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(splitStart, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        twepoch = calendar.getTimeInMillis();

        // Adds one base per year, splitEnd minus splitStart entries in all, which is five with the
        // values set here.
        for (int i = splitStart; i < splitEnd; i++) {

            calendar.set(i, 0, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            BACKWARD.add(calendar.getTimeInMillis());

        }

        // Cached for value(), which reduces backupStep modulo this count before tilMoveMillis
        // indexes the list.
        BACKWARD_SIZE = BACKWARD.size();

        //初始化日志
        logger = new Logger();
    }


    /**
     * Holder idiom: the JVM initializes LazyHolder, and so creates the single instance, on the
     * first getInstance call; that instance exists to construct inner WorkerId objects.
     */
    private static class LazyHolder {
        private static final UUID INSTANCE = new UUID();
    }

    public static UUID getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Reads a JVM system property first, then an environment variable; a missing value becomes the
     * empty string and whitespace is trimmed, so callers only test isEmpty.
     */
    private static String getEnv(String key) {
        String val = System.getProperty(key);
        if (val == null)
            val = System.getenv(key);
        if (val == null)
            val = "";
        val = val.trim();
        return val;
    }

    /**
     * Returns the next ID for key from that key's own WorkerId via value(). The unlocked get
     * serves the common case; the second get under the lock stops two threads that both missed
     * from creating two WorkerIds for one key, which could hand out duplicate IDs. initId runs
     * first so the node fields exist before any ID is built.
     */
    public static long getId(String key) {
        WorkerId workerId = allIds.get(key);
        if (workerId == null) {
            synchronized (allIds) {
                workerId = allIds.get(key);
                if (workerId == null) {
                    initId();
                    workerId = UUID.getInstance().getWorkerId();
                    allIds.put(key, workerId);
                }
            }
        }
        return workerId.value();

    }

    /**
     * Packs the node fields as (processId << 8) | workerId; for processId 5 and workerId 37 that
     * is 5*256+37 = 1317. initId runs under the allIds lock so it cannot race the setup in getId
     * or getSeq.
     */
    public static long getSID() {
        if (SID == null) {
            synchronized (allIds) {
                if (SID == null)
                    initId();
            }
            SID = (processId << (int) workerIdBits) | workerId;
        }

        return SID;

    }

    /**
     * Same per-key lookup as getId but draws from seq(), which never sleeps; a key used through
     * both methods shares one WorkerId, sequence and lastTimestamp.
     */
    public static long getSeq(String key) {
        WorkerId workerId = allIds.get(key);
        if (workerId == null) {
            synchronized (allIds) {
                workerId = allIds.get(key);
                if (workerId == null) {
                    initId();
                    workerId = UUID.getInstance().getWorkerId();
                    allIds.put(key, workerId);
                }
            }
        }
        return workerId.seq();

    }

    /**
     * 初始化workerId
     */
    private static void initId() {

        // Run-once guard; every caller holds the allIds lock, which keeps two threads from both
        // passing it.
        if (workerId != null) {
            return;
        }

        /**
         * 程序启动时,可以使用GLOBAL_APPID  ，COMMON_APPID ，MALL_APPID变量把本进程和其它进程隔离开
         */
        String val;
        // An APPID such as 4007 keeps its last three characters, so "007" gives workerId 7;
        // non-digits there make Long.valueOf throw NumberFormatException out to the getId, getSeq
        // or getSID caller.
        for (String key : ENV_APPID) {
            val = getEnv(key);
            if (val.isEmpty())
                continue;
            //取后三位
            if (val.length() > 3)
                val = val.substring(val.length() - 3);
            workerId = Long.valueOf(val);
            // With an APPID the process field is 0, so separate processes are told apart by their
            // APPID values alone.
            processId = 0l;
            return;
        }

        // This local shadows the static port that parsePath writes; it is null unless the
        // classpath path holds a digit run longer than three characters.
        String port = parsePath();

        String prefixId = "";

        for (String key : ENV_PREFIX) {

            prefixId = getEnv(key);

            if (!prefixId.isEmpty())

                break;

        }

        String[] addr = getIpAddr(prefixId);

        if (port == null || "".equals(port)) {

            workerId = Long.valueOf(addr[2]);

            processId = Long.valueOf(addr[1]);

        } else {

            // Keeps the last two digits, so a port of 8080 gives processId 80 while workerId still
            // comes from the last octet.
            if (port.length() > 2)

                port = port.substring(port.length() - 2);

            workerId = Long.valueOf(addr[2]);

            processId = Long.valueOf(port);

        }

        logger.warn("workerId:[" + workerId + "], processId:[" + processId + "]");

    }

    /**
     * Each digit run longer than three characters replaces the static port, so the last such run
     * wins, and it is then cut to its last four digits: /srv/app12345/classes gives "2345". With
     * no long enough run the field keeps its prior value, which on first use is empty and so
     * becomes null.
     */
    private static String parsePath() {

        String path = getPath();

        String regex = "\\d+";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(path);

        while (matcher.find()) {

            String s = matcher.group();

            if (s.length() > 3) {

                port = matcher.group();
            }
            
        }

        if(port != null && port.length() > 3)

            port = port.substring(port.length()-4);
        else
            port = null;
        
        logger.warn("port:[" + port + "]");
        return port;
    }

    /**
     * Finds the classpath root, or the jar location when the loader has no root resource, and
     * climbs to the nearest existing directory. Backslashes become forward slashes and the text is
     * lower-cased before parsePath scans it.
     */
    public static String getPath() {
        // 取当前应用程序的classpath路径
        String cpath = null;
        ClassLoader cl = getDefaultClassLoader();
        // getResource("") asks for the classpath root, which resolves to a directory when classes
        // run unpacked.
        URL url = (cl != null ? cl.getResource("") : ClassLoader.getSystemResource(""));
        if (url == null) // 从打包的jar运行时没有根目录资源, 取jar所在位置
            url = UUID.class.getProtectionDomain().getCodeSource().getLocation();
        File sp = getFile(url);
        File fp = new File(sp.getAbsolutePath());
        // 向上查找第一个存在的目录
        while (!fp.exists() || !fp.isDirectory()) {
            fp = fp.getParentFile();
        }
        cpath = fp.getPath();
        // 反斜杠和大小写转换,加快替换和比较速度
        cpath = cpath.replace('\\', '/').toLowerCase();
        logger.info("path:[" + cpath + "]");
        return cpath;
    }

    /**
     * Return the default ClassLoader to use: typically the thread context
     * ClassLoader, if available; the ClassLoader that loaded this
     * class will be used as fallback.
     * <p/>
     * <p/>
     * Call this method if you intend to use the thread context ClassLoader in a
     * scenario where you absolutely need a non-null ClassLoader reference: for
     * example, for class path resource loading (but not necessarily for
     * <code>Class.forName</code>, which accepts a <code>null</code> ClassLoader
     * reference as well).
     *
     * @return the default ClassLoader
     * @see Thread#getContextClassLoader()
     */
    private static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable ex) {

        }
        if (cl == null) {
            // No thread context class loader -> use class loader of this class.
            cl = UUID.class.getClassLoader();
            if (cl == null) {
                // getClassLoader() returning null indicates the bootstrap
                // ClassLoader
                try {
                    cl = ClassLoader.getSystemClassLoader();
                } catch (Throwable ex) {
                    // Cannot access system ClassLoader - oh well, maybe the
                    // caller can live with null...
                }
            }
        }
        return cl;
    }

    /**
     * Return a File object for the specified resource URL.
     *
     * @param resourceUrl the resource URL
     * @return the corresponding File object
     */
    public static File getFile(URL resourceUrl) {
        try {
            return new File(toURI(resourceUrl).getSchemeSpecificPart());
        } catch (URISyntaxException ex) {
            // Fallback for URLs that are not valid URIs (should hardly ever
            // happen).
            return new File(resourceUrl.getFile());
        }

    }

    /**
     * Create a URI instance for the given URL by replacing spaces with "%20"
     * quoted equivalents.
     *
     * @param url the source URL
     * @return the resulting URI instance
     * @throws URISyntaxException if the URL wasn't a valid URI
     */
    private static URI toURI(URL url) throws URISyntaxException {
        return new URI(url.toString().replace(" ", "%20"));
    }

    /**
     * 获取系统的hostname
     *
     * @return 系统的hostname
     */
    public static String getHostname() {

        try {

            InetAddress netAddress = InetAddress.getLocalHost();

            return netAddress.getHostName();

        } catch (UnknownHostException e) {

            logger.warn("警告:getLocalHost系统获取hostname异常:" + getTrace(e));

            return null;
        }
    }

    /**
     * 获取系统的IP地址
     *
     * @return 系统的IP地址
     */
    public static String[] getIpAddr(String prefix) {

        // Holds the resolved host address only when it is a non-wildcard, non-loopback IPv4
        // address; it drives the local-address fallback below.
        String localIp = null;

        try {

            InetAddress lo = InetAddress.getLocalHost();

            if (!lo.isAnyLocalAddress() && !lo.isLoopbackAddress() && lo instanceof Inet4Address)

                localIp = lo.getHostAddress();

        } catch (UnknownHostException e) {

            logger.warn("警告:getLocalHost系统获取IP地址异常:" + getTrace(e));

        }

        try {

            // Collects every non-loopback IPv4 address of every interface in enumeration order;
            // IPv6 addresses are left out.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();

            List<String> ipv4Result = new ArrayList<>();

            while (enumeration.hasMoreElements()) {

                final NetworkInterface networkInterface = enumeration.nextElement();

                final Enumeration<InetAddress> en = networkInterface.getInetAddresses();

                while (en.hasMoreElements()) {

                    final InetAddress address = en.nextElement();

                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {

                        ipv4Result.add(address.getHostAddress());
                    }
                }
            }

            ipv4Result.add("127.0.0.1");
            ipv4Result.add("0.0.0.0");

            // With a prefix, the first pass looks for a private-range address starting with it,
            // and the second pass then takes the first non-127.0 address starting with it in list
            // order.
            if (prefix != null && !"".equals(prefix)) {

                for (String key : ipv4Result) {

                    if (!key.startsWith("127.0"))

                        if (isInternalIp(key) && key.startsWith(prefix)) {

                            ip = key;

                            break;
                        }

                }

                for (String key : ipv4Result) {

                    if (key.startsWith("127.0")) continue;

                    if (key.startsWith(prefix)) {

                        ip = key;

                        break;
                    }

                }
            }

            //匹配本机地址
            if ("".equals(ip) && localIp != null) {

                // Falls back to the getLocalHost address, provided an interface also carries it.
                for (String key : ipv4Result) {

                    if (key.startsWith("127.0")) continue;

                    if (key.equals(localIp)) {

                        ip = key;

                        break;
                    }
                }
            }

            //取非127开头
            if ("".equals(ip)) {

                for (String key : ipv4Result) {

                    if (key.startsWith("127.0")) continue;

                    ip = key;

                    break;
                }
            }

            if ("".equals(ip))

                ip = "127.0.0.1";

        } catch (SocketException e) {

            logger.warn("警告:系统获取IP地址异常," + getTrace(e));

            if ("".equals(ip))

                ip = localIp != null ? localIp : "127.0.0.1";

        }

        String[] rtn = null;
        String[] address = null;
        address = ip.split("\\.");
        ipAddr0 = address[3];
        ipAddr1 = address[2];
        rtn = new String[]{ip, String.format("%03d", Integer.parseInt(ipAddr1)), String.format("%03d", Integer.parseInt(ipAddr0))};

        logger.info("ip 地址[" + rtn[0] + "], [" + rtn[1] + "], [" + rtn[2] + "]");
        return rtn;
    }

    /**
     * 检查是否是局域网IP地址
     */
    private static boolean isInternalIp(String ip) {
        byte[] addr = textToNumericFormatV4(ip);
        return isInternalIp(addr);
    }

    private static boolean isInternalIp(byte[] addr) {
        final byte b0 = addr[0];
        final byte b1 = addr[1];
        //10.x.x.x/8
        final byte SECTION_1 = 0x0A;
        //172.16.x.x/12
        final byte SECTION_2 = (byte) 0xAC;
        final byte SECTION_3 = (byte) 0x10;
        final byte SECTION_4 = (byte) 0x1F;
        //192.168.x.x/16
        final byte SECTION_5 = (byte) 0xC0;
        final byte SECTION_6 = (byte) 0xA8;
        // Java bytes are signed, so 172 and 192 are written as cast hex constants that equal the
        // negative values the array holds (172 is stored as -84).
        switch (b0) {
            case SECTION_1:
                return true;
            case SECTION_2:
                if (b1 >= SECTION_3 && b1 <= SECTION_4) {
                    return true;
                }
            case SECTION_5:
                switch (b1) {
                    case SECTION_6:
                        return true;
                }
            default:
                return false;
        }
    }

    public static byte[] textToNumericFormatV4(String src) {
        if (src.length() == 0) {
            return null;
        }

        byte[] res = new byte[INADDR4SZ];
            /*
             * Check if the string is in decimal dot notation.
             */
        String[] s = src.split("\\.", -1);
        long val;

        try {
            switch (s.length) {
                case 1:
            /*
             * When only one part is given, the value is stored directly in
             * the network address without any byte rearrangement.
             */

                    val = Long.parseLong(s[0]);
                    if (val < 0 || val > 0xffffffffl) {
                        return null;
                    }
                    res[0] = (byte) ((val >> 24) & 0xff);
                    res[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
                    res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 2:
            /*
             * When a two part address is supplied, the last part is
             * interpreted as a 24-bit quantity and placed in the right
             * most three bytes of the network address. This makes the
             * two part format convenient for specifying Class A
             * network addresses as net.host.
             */

                    val = Integer.parseInt(s[0]);
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    res[0] = (byte) (val & 0xff);
                    val = Integer.parseInt(s[1]);
                    if (val < 0 || val > 0xffffff) {
                        return null;
                    }
                    res[1] = (byte) ((val >> 16) & 0xff);
                    res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 3:
            /*
             * When a three part address is specified, the last part is
             * interpreted as a 16-bit quantity and placed in the right
             * most two bytes of the network address. This makes the
             * three part format convenient for specifying Class B net-
             * work addresses as 128.net.host.
             */

                    for (int i = 0; i < 2; i++) {
                        val = Integer.parseInt(s[i]);
                        if (val < 0 || val > 0xff) {
                            return null;
                        }
                        res[i] = (byte) (val & 0xff);
                    }
                    val = Integer.parseInt(s[2]);
                    if (val < 0 || val > 0xffff) {
                        return null;
                    }
                    res[2] = (byte) ((val >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 4:
            /*
             * When four parts are specified, each is interpreted as a
             * byte of data and assigned, from left to right, to the
             * four bytes of an IPv4 address.
             */

                    for (int i = 0; i < 4; i++) {
                        val = Integer.parseInt(s[i]);
                        if (val < 0 || val > 0xff) {
                            return null;
                        }
                        res[i] = (byte) (val & 0xff);
                    }
                    break;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return res;
    }

    /**
     * 获得堆栈信息
     */
    public static String getTrace(Throwable t) {

        // Renders the full stack trace into a string so it can be embedded in a log message.
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        t.printStackTrace(writer);
        StringBuffer buffer = stringWriter.getBuffer();
        return buffer.toString();

    }

    /**
     * Assigned in the static block; this declaration has no initializer, so it does not reset the
     * value set there.
     */
    public static Logger logger;

    /**
     * Both levels print the same way to standard out: the caller's source line padded to four
     * places, a dash, then the message. stacks[1] is the frame that called info or warn, since
     * stacks[0] is the method itself.
     */
    private static class Logger {

        public void info(String msg) {
            int level = 1;
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            int line = stacks[level].getLineNumber();
            System.out.println(String.format("%4d-%s", line, msg));
        }

        public void warn(String msg) {
            int level = 1;
            StackTraceElement[] stacks = new Throwable().getStackTrace();
            int line = stacks[level].getLineNumber();
            System.out.println(String.format("%4d-%s", line, msg));
        }
    }

    /**
     * 解析时间戳
     *
     * @return time=...,processId=...,workerId=...,sequence=...
     */
    public static String parseId(long id) {

        // Reverses the packing: shifting right 23 drops the lower fields and adding twepoch
        // restores epoch milliseconds. E.g. offset 1000, processId 5, workerId 37, sequence 3 pack
        // to 8388776579, and each field comes back here. IDs from value()'s backup mode decode to
        // a time in a BACKWARD year.
        long time = (id >> (int) timestampLeftShift) + twepoch;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(time);

        String sd = sdf.format(calendar.getTime());

        //机器编码
        long processId = (id >> (int) processIdShift) & processIdMask;

        //区域编码
        long workerId = (id >> (int) workerIdShift) & workerIdMask;

        //序列号
        long sequence = id & sequenceMask;

        //time,processId,workerId,sequence
        return String.format("time=%s,processId=%03d,workerId=%03d,sequence=%03d", sd, processId, workerId, sequence);
    }

    public static Logger getLogger() {

        return logger;
    }

    /**
     * Each call makes a fresh WorkerId with sequence 0 and lastTimestamp -1; callers store one per
     * key so its state persists.
     */
    public UUID.WorkerId getWorkerId() {

        return new WorkerId();

    }

    /**
     * Per-key generator state; seq() and value() are synchronized on the instance, so calls for
     * one key are serialized while different keys proceed in parallel.
     */
    class WorkerId {
        /**
         * 并发控制
         */
        private long sequence = 0L;
        /**
         * 上次生产id时间戳
         */
        private long lastTimestamp = -1L;
        /**
         * Index of the next BACKWARD base; it advances by one on each backup-mode call, cycling
         * through the years.
         */
        private int backupStep = 0;

        /**
         * Non-blocking variant: on rollback or overflow it keeps using, and if needed advances,
         * lastTimestamp instead of waiting. Once the sequence passes 127 in one millisecond it
         * wraps to 0 and lastTimestamp moves one millisecond ahead; further calls in that real
         * millisecond take the rollback branch and keep counting at the later time.
         */
        public synchronized long seq() {

            //当前时间
            long curTimestamp = timeGen();
            //时钟回拨
            if (curTimestamp < lastTimestamp) {
                // The real clock is behind lastTimestamp, so IDs stay on lastTimestamp; a wrap
                // moves it forward one millisecond so no timestamp and sequence pair repeats.
                sequence = (sequence + 1) & sequenceMask;
                if (sequence == 0) {
                    lastTimestamp = lastTimestamp + 1;
                }
                curTimestamp = lastTimestamp;
            } else if (curTimestamp == lastTimestamp) {
                //如果是同一时间生成的，则进行毫秒内序列
                sequence = (sequence + 1) & sequenceMask;
                //毫秒内序列溢出
                if (sequence == 0) {
                    lastTimestamp = curTimestamp = curTimestamp + 1;
                }
            } else {
                //时间戳改变，毫秒内序列重置
                sequence = 0L;
                lastTimestamp = curTimestamp;
            }
            // The timestamp offset sits above the processId, workerId and sequence fields, which
            // are ORed in at shifts 15, 7 and 0.
            return ((curTimestamp - twepoch) << timestampLeftShift)
                    | (processId << processIdShift)
                    | (workerId << workerIdShift)
                    | sequence;

        }

        /**
         * Blocking variant used by getId. Rollbacks up to MAX_BACKWARD_MILLS are slept through;
         * larger ones set isBackup, and the ID then carries a time remapped into a BACKWARD year
         * while lastTimestamp stays put, so the real clock must catch up before normal IDs resume.
         */
        public synchronized long value() {
            //当前时间
            long curTimestamp = timeGen();
            boolean isBackup = false;
            //时钟回拨
            if (curTimestamp < lastTimestamp) {
                long offset = (lastTimestamp - curTimestamp);
                // Sleeps for the gap and rereads the clock while the gap stays within 1 to 5 ms.
                // E.g. last 1000, now 997: sleep 3, reread 1000, offset 0, the loop exits and the
                // same-millisecond branch runs.
                while (offset > 0 && offset <= MAX_BACKWARD_MILLS) {
                    try {
                        Thread.sleep(offset);
                        curTimestamp = timeGen();
                        offset = (lastTimestamp - curTimestamp);
                        if (offset <= MAX_BACKWARD_MILLS && offset >= 0) continue;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // Only a gap still above the limit after any sleeping turns on backup mode.
                if (offset > MAX_BACKWARD_MILLS)
                    isBackup = true;
            }
            // Backup calls share the sequence counter with same-millisecond calls; on a wrap,
            // tilNextMillis spins until the clock passes curTimestamp.
            if (lastTimestamp == curTimestamp || isBackup) {
                //如果是同一时间生成的(或时钟回拨后移到往年的时间)，则进行毫秒内序列
                sequence = (sequence + 1) & sequenceMask;
                //毫秒内序列溢出
                if (sequence == 0) {
                    curTimestamp = tilNextMillis(curTimestamp);
                }
            } else {
                //时间戳改变，毫秒内序列重置
                sequence = 0L;
            }
            //移动时间
            if (isBackup) {
                // The modulo keeps backupStep inside the list before tilMoveMillis reads it;
                // lastTimestamp is not updated on this path.
                backupStep %= BACKWARD_SIZE;
                curTimestamp = tilMoveMillis(curTimestamp);
            } else
                lastTimestamp = curTimestamp;

            return ((curTimestamp - twepoch) << timestampLeftShift)
                    | (processId << processIdShift)
                    | (workerId << workerIdShift)
                    | sequence;
        }

        /*
         * 保证返回的毫秒数在参数之后
         */
        protected long tilNextMillis(long lastTimestamp) {
            // Busy-waits, without sleeping, and returns a time strictly greater than the argument.
            long timestamp = timeGen();
            while (timestamp <= lastTimestamp) {
                timestamp = timeGen();
            }
            return timestamp;
        }

        /*
         * 获得系统当前毫秒数
         */
        protected long timeGen() {
            return System.currentTimeMillis();
        }

        /**
         * Keeps curTimestamp's offset within its own year and adds it to the BACKWARD base at
         * backupStep, then advances the step. E.g. with backupStep 0, a time 60 days (5184000000
         * ms) into the current year maps to 60 days after the splitStart base, and the next backup
         * call uses the following year's base.
         */
        protected long tilMoveMillis(long curTimestamp) {
            int year = 0;
            Calendar r = Calendar.getInstance();
            r.setTimeInMillis(curTimestamp);
            year = r.get(Calendar.YEAR);
            r.set(year, 0, 1, 0, 0, 0);
            r.set(Calendar.MILLISECOND, 0);
            long subMills = curTimestamp - r.getTimeInMillis();

            backupStep %= BACKWARD.size();
            curTimestamp = BACKWARD.get(backupStep) + subMills;

            backupStep++;

            return curTimestamp;
        }

    }

    public static void main(String[] args) throws Exception {

        final class Test1 {

            public void testDate() {

                // getSID forces initId, so this prints the packed node fields this host would use.
                System.out.println(UUID.getSID());

                long at = System.currentTimeMillis();
                System.out.println(at);
                // Chained assignment: both at and tm become at + 1, as the next two prints show.
                long tm = at = at + 1;
                System.out.println(tm);
                System.out.println(at);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                calendar.set(splitStart, 0, 1, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long t1 = calendar.getTimeInMillis();
                System.out.println("0xffffffffffL=1099511627775");
                System.out.println(Long.toBinaryString(t1));
                // 2^40 - 1 ms is the largest offset that keeps the timestamp below the long sign
                // bit after the 23-bit shift; adding it to the epoch shows the last time IDs stay
                // positive.
                long t2 = t1 + 1099511627775L;
                calendar.setTime(new Date(t2));
                System.out.println(sdf.format(calendar.getTime()));
                System.out.println("[" + splitStart + "-01-01]t1=" + t1 + ":t2=" + t2);
                System.out.println("t1=" + String.valueOf(t1).length() + ":t2=" + String.valueOf(t2).length() + ":max=" + (t2 - t1));

                calendar.set(2049, 10, 3, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                t2 = calendar.getTimeInMillis();

                System.out.println(t2 - t1 + "===> 0xffffffffffL=1099511627775");
            }
        }

        final class TestParse {

            public void parse() {

                System.out.println(UUID.parseId(2958246201172181513L));
                System.out.println(UUID.parseId(2958246201172181514L));
                System.out.println(UUID.parseId(2958246201172181521L));
                System.out.println(UUID.parseId(2958246201172181527L));
                System.out.println(UUID.parseId(2958246201172181631L));
                System.out.println(UUID.parseId(2958246201180570112L));
                System.out.println(UUID.parseId(2958246201180570113L));
                System.out.println(UUID.parseId(2958246201180570119L));
                System.out.println(UUID.parseId(2958246201180570120L));
                System.out.println(UUID.parseId(2958246201180570121L));

            }
        }

        final class TestId {

            public void testId() throws IOException {
                int THREADS_CONUT = 1;
                final Thread[] threads = new Thread[THREADS_CONUT];
                for (int i = 0; i < THREADS_CONUT; i++) {
                    //线程操作订单的情况
                    threads[i] = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < 100; i++) {
                                System.out.println(UUID.getSeq("orders"));
                            }
                            System.out.println("+++++++++++++++++++++++++++++");
                            try {
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            System.out.println("=====================");
                            for (int i = 0; i < 1000; i++) {
                                System.out.println(UUID.getSeq("orders"));
                            }
                        }
                    });
                    threads[i].setName(String.format("%02d", i));
                    threads[i].start();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                char val;
                do {
                    val = (char) System.in.read();
                } while (val != 'e');

                System.out.println("A");
            }
        }

        // Runs testDate, which sets the node fields through getSID and prints the timestamp
        // bounds.
        new Test1().testDate();
    }

}
