/*
 * Provides localized message lookup and exception-text helpers for the framework. The static
 * initializer builds the single instance at class load: init first reads application.properties or
 * .yml, plus an optional profile file, into springEnv. It then configures a
 * ReloadableResourceBundleMessageSource from settings found by getEnv. Basename entries are
 * expanded by scanning directories, and the six built-in i18n bundles are always appended. The
 * current locale is kept per thread. getString tries that locale, then failoverLocale, and finally
 * returns the key unchanged.
 */
package com.calnotor.ocp.common.language;

import com.calnotor.ocp.common.util.DataUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.CollectionFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 流程框架的国际化和文本信息支持工具
 *
 */
public class MessageUtils {

    /**
     * Set by the static initializer when the class loads; every later getInstance call returns
     * this same object.
     */
    private static MessageUtils instance = null;
    private ReloadableResourceBundleMessageSource handler = null; //底层的处理器 

    /**
     * Filled by loadSpringEnv before any getEnv call. getEnv checks it third, after environment
     * variables and system properties.
     */
    private static Properties springEnv = CollectionFactory.createStringAdaptingProperties();

    /**
     * Each thread keeps its own locale. A thread that never set one gets defaultLocale stored on
     * its first getLocale call.
     */
    protected static final ThreadLocal<Locale> threadLocales = new ThreadLocal<Locale>();

    /**
     * Replaced during init when a default-locale setting is found.
     */
    private static Locale defaultLocale = Locale.SIMPLIFIED_CHINESE;//默认的语言 
    /**
     * Used as the second lookup locale in every getString overload; it can be replaced by a
     * failover-locale setting.
     */
    private static Locale failoverLocale = Locale.US;//如果出现默认的语言找不到，则设置为此语言

    /**
     * 中英文语言标识
     */
    public static final String[] localeCodes = {"en_US", "zh_CN"};

    /**
     * 与中英文语言代码对应的说明
     */
    public static final String[] localeDescr = {"English (US)", "简体中文"};

    /**
     * 下列资源将总是做为参与国际化字符串解析的资源
     */
    private static final String[] defaultProject = {"i18n/ocp-common", "i18n/ocp-boot", "i18n/ocp-job", "i18n/ocp-rocketmq",
            "i18n/ocp-taskcore", "i18n/ocp-taskflow"};

    /**
     * 简化语言处理
     */
    public static final Map<String, String> simpleLocaleCode = new HashMap<String, String>() {
        {
            // Keys are matched exactly, so setSimpleLocale("cn") finds no entry.
            put("CN", "zh_CN");
            put("EN", "en_US");
            put("TR", "zh_TR");
        }
    };

    /**
     *返回换行符"\n" or "\r\n"
     */
    public static final String CR = System.getProperty("line.separator");

    static {
        // Configuration is read once here. Environment or property changes made after class load
        // are not seen.
        getInstance(); //在类加载时即初始化资源
    }

    private MessageUtils() {
        init();
    }

    public static MessageUtils getInstance() {
        if (instance == null) {
            instance = new MessageUtils();
        }
        return instance;
    }

    //初始化底层处理器
    private void init() {

        // Must run before the getEnv calls below, because getEnv reads springEnv as its third
        // source.
        loadSpringEnv();
        // Each setting tries the calnotor.messages.* key first, then spring.messages.*, then the
        // literal default. A cache-seconds value that is not an integer makes parseInt throw
        // during class initialization.
        handler = new ReloadableResourceBundleMessageSource();

        //设置handler的参数
        handler.setCacheSeconds(Integer.parseInt(getEnv("calnotor.messages.cache-seconds", getEnv("spring.messages.cache-seconds", "-1"))));
        handler.setDefaultEncoding(getEnv("calnotor.messages.encoding", getEnv("spring.messages.encoding", "UTF-8")));

        //获取自定义basename属性
        String[] paths = getBasenames(getEnv("calnotor.messages.basename", getEnv("spring.messages.basename", "classpath:i18n/messages")));
        // With no configuration, getBasenames receives "classpath:i18n/messages" and returns it
        // followed by the six default bundles.
        handler.setBasenames(paths);

        String codeAsDefault = getEnv("calnotor.messages.use-code-as-default-message", getEnv("spring.messages.use-code-as-default-message", "1"));
        // Only "true" (any case) or "1" turns this on; any other value leaves the handler's own
        // setting untouched. The fallback is "1", so it is on unless configured otherwise. When
        // on, a missing key comes back as the key text instead of throwing.
        if ("true".equalsIgnoreCase(codeAsDefault) || "1".equalsIgnoreCase(codeAsDefault)) {
            handler.setUseCodeAsDefaultMessage(true);
        }

        String locale = getEnv("calnotor.messages.default-locale", getEnv("spring.messages.default-locale", null));
        if (locale != null) {
            defaultLocale = createLocale(locale); // 设置默认语言
        }

        locale = getEnv("calnotor.messages.failover-locale", getEnv("spring.messages.failover-locale", null));
        if (locale != null) {
            failoverLocale = createLocale(locale);
        }

        // Affects only the thread that runs class initialization; other threads pick up
        // defaultLocale lazily in getLocale.
        setLocale(defaultLocale); //将此语言设置为默认的语言
    }

    //获取到当前的语言
    public static Locale getLocale() {
        // Storing the default on the first call means later calls on this thread take the early
        // return.
        Locale rtn = threadLocales.get();
        if (rtn != null) {
            return rtn;
        }
        setLocale(defaultLocale);
        return defaultLocale;
    }

    //将当前语言设置为 newLocale
    public static void setLocale(Locale newLocale) {
        threadLocales.set(newLocale);
    }

    //将当前语言设置为locale
    public static void setLocale(String locale) {
        // createLocale(null) returns null. Storing null makes the next getLocale fall back to
        // defaultLocale again.
        Locale newLocale = createLocale(locale);
        threadLocales.set(newLocale);
    }

    //按简化语言代码设置当前语言，未知代码时使用zh_CN
    public static void setSimpleLocale(String locale) {
        // For example, "TR" maps to "zh_TR", giving a Locale with language zh and country TR. An
        // unmapped code gets the "zh_CN" fallback passed here.
        setLocale(createLocale(DataUtils.nvl(simpleLocaleCode.get(locale), "zh_CN")));
    }

    protected static String getLocaleString(String locString) {
        // Only five-character codes with '_' at index 2 are rewritten, e.g. "EN_us" becomes
        // "en_US". Null and all other shapes are returned unchanged.
        if ((locString != null) && (locString.length() == 5) && (locString.charAt(2) == '_')) {
            locString = locString.substring(0, 2).toLowerCase() + "_" + locString.substring(3).toUpperCase();
        }
        return locString;
    }

    public static Locale createLocale(String localeCode) {
        Locale resultLocale = null;
        if (localeCode != null) {
            // StringTokenizer drops empty tokens. "zh_CN" yields ("zh", "CN"); "en" or "a_b_c" do
            // not give exactly two tokens, so the whole string becomes the language.
            StringTokenizer parser = new StringTokenizer(localeCode, "_");
            if (parser.countTokens() == 2) {
                resultLocale = new Locale(parser.nextToken(), parser.nextToken());
            } else {
                resultLocale = new Locale(localeCode);
            }
        }
        return resultLocale;
    }

    /**
     * Lookup order is OS environment variable, JVM system property, application config, then
     * defaultVal. An empty string counts as absent at every stage.
     */
    private static String getEnv(String key, String defaultVal) {
        //首先从系统环境变量取
        String val = System.getenv(key);
        if (!isEmpty(val)) {
            return val;
        }

        val = System.getProperty(key);
        if (!isEmpty(val)) {
            return val;
        }

        val = springEnv.getProperty(key);
        if (!isEmpty(val)) {
            return val;
        }

        return defaultVal;
    }

    private static void loadSpringEnv() {
        // The profile name is taken from the environment variable first; the system property of
        // the same name is read only when that variable is empty.
        String pro = System.getenv("spring.active.profile");
        String cfg = "/application";
        String sec = null;
        if (!isEmpty(pro)) {
            sec = "/application-" + pro;
        } else {
            pro = System.getProperty("spring.active.profile");
            if (!isEmpty(pro)) {
                sec = "/application-" + pro;
            }
        }

        Properties m1 = null;
        Properties m2 = null;

        // YAML is tried only when loading the .properties file throws, for example when it does
        // not exist. If both fail, m1 stays null and nothing is merged.
        try {
            Resource res = new ClassPathResource(cfg + ".properties");
            m1 = PropertiesLoaderUtils.loadProperties(res);
        } catch (Exception x) {
            try {
                Resource res = new ClassPathResource(cfg + ".yml");
                YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
                yaml.setResources(res);
                m1 = yaml.getObject();
            } catch (Exception e) {
            }
        }

        // The profile file is loaded the same way, properties first and then YAML.
        try {
            Resource res = new ClassPathResource(sec + ".properties");
            m2 = PropertiesLoaderUtils.loadProperties(res);
        } catch (Exception x) {
            try {
                Resource res = new ClassPathResource(sec + ".yml");
                YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
                yaml.setResources(res);
                m2 = yaml.getObject();
            } catch (Exception e) {
            }
        }

        // The base file is merged first, so keys in the profile file overwrite it at the next
        // step.
        if (m1 != null) {
            springEnv.putAll(m1);
        }
        if (m2 != null) {
            springEnv.putAll(m2);
        }
    }

    private static String[] split(String cfg) {
        if (cfg == null) {
            return null;
        }

        // Splits on commas or pipes without trimming: "a, b|c" gives "a", " b" and "c".
        return cfg.split("\\,|\\|");
    }

    /**
     * 拆分basenames定义到数组中
     *
     * @param cfg 原始配置
     * @return basename数组，总是包含默认资源
     */
    public static String[] getBasenames(String cfg) {
        // Each entry is parsed as a URL to get a file path. "classpath:i18n/messages" has no URL
        // handler, so it lands in the catch and becomes a File path that is normally not a
        // directory. getPaths then keeps the entry as written.
        String[] names = split(cfg);
        List<String> patterns = new ArrayList<>();
        if (names != null) {
            for (String path : names) {
                File fp;
                try {
                    URL url = new URL(path);
                    fp = new File(url.getFile());
                } catch (MalformedURLException ex) {
                    fp = new File(path);
                }
                getPaths(path, fp, patterns);
            }
        }

        //总是将下列内容增加到其中
        for (String p : defaultProject) {
            boolean isInc = false;
            for (String s : patterns) {
                // This is a substring test, so an entry such as "classpath:i18n/ocp-common" counts
                // as already including "i18n/ocp-common". The default is then not added a second
                // time.
                if (s.indexOf(p) != -1) {
                    isInc = true;
                    break;
                }
            }
            if (!isInc) {
                patterns.add(p);
            }
        }

        return patterns.toArray(new String[patterns.size()]);
    }

    //获取所有basename的路径
    private static void getPaths(String src, File dir, List<String> paths) {
        String prefix = src;
        // Ensures child names join as "src/name" whether or not the entry already ended in a
        // separator.
        if (!src.endsWith("\\") && !src.endsWith("/")) {
            prefix = prefix + "/";
        }

        if (dir.isDirectory()) {
            File[] fps = dir.listFiles();
            for (File fp : fps) {
                if (fp.isFile() && fp.canRead()) {
                    String fname = fp.getName();
                    // Example: "messages_zh_CN.properties" loses its extension, then its "_zh_CN"
                    // suffix, giving prefix + "messages". Only the codes in localeCodes are
                    // stripped, so "messages_zh_TR" stays whole.
                    int idx = fname.lastIndexOf('.');
                    if (idx != -1) {
                        fname = fname.substring(0, idx);
                    }
                    //计算语言
                    for (String lang : localeCodes) {
                        if (fname.endsWith("_" + lang)) {
                            fname = fname.substring(0, fname.lastIndexOf("_" + lang));
                            break;
                        }
                    }
                    // Base and locale variants of one bundle reduce to the same name, so it is
                    // added once.
                    if (!paths.contains(prefix + fname)) {
                        paths.add(prefix + fname);
                    }
                } else if (fp.isDirectory()) {
                    // Subdirectories recurse with their name appended to the prefix, so nested
                    // bundles keep their relative path.
                    getPaths(prefix + fp.getName(), fp, paths);
                }
            }
        } else {
            // Anything that is not a directory, including a path that does not exist, is kept
            // verbatim. This add has no duplicate check.
            paths.add(src);
        }
    }

    private static boolean isEmpty(String s) {
        if (s == null || s.length() == 0) {
            return true;
        }
        return false;
    }

    //获取handler对象
    protected ReloadableResourceBundleMessageSource getHandler() {
        return this.handler;
    }

    //获取handler对象
    protected static ReloadableResourceBundleMessageSource getInstanceHandler() {
        return getInstance().getHandler();
    }

    /**
     * 获取语言包的信息
     */
    public static String getString(String key) {

        String string = null;

        try {
            // An empty argument array means placeholders are left unfilled. Any lookup exception
            // is swallowed so the failover locale can still be tried.
            string = getInstanceHandler().getMessage(key, new String[0], getLocale());
        } catch (Exception e) { //如果获取不到，需要捕获错误
            string = null;
        }

        //如果无法获取到，则获取failover
        if (string != null) {
            return string;
        }

        try {
            string = getInstanceHandler().getMessage(key, new String[0], failoverLocale);
        } catch (Exception e) {
            string = null;
        }

        if (string != null) {
            return string;
        }

        //原封返回
        return key;
    }

    /**
     * 获取语言包的信息
     */
    public static String getString(String key, String... parameters) {

        // Same three-step lookup as the single-argument version. The parameters fill the {0}, {1}…
        // placeholders in the message.
        String string = null;

        try {
            string = getInstanceHandler().getMessage(key, parameters, getLocale());
        } catch (Exception e) {
            string = null;
        }

        //如果无法获取到，则获取failover
        if (string != null) {
            return string;
        }

        try {
            string = getInstanceHandler().getMessage(key, parameters, failoverLocale);
        } catch (Exception e) {
            string = null;
        }
        if (string != null) {
            return string;
        }

        //原封返回
        return key;
    }

    /**
     * 获取语言包的信息
     */
    public static String getString(String key, Object... parameters) {

        // Each argument is converted with toString, and null arguments become "". For example,
        // (42, null) becomes {"42", ""}, so the second placeholder renders blank.
        String[] strings = new String[parameters.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = parameters[i] != null ? parameters[i].toString() : "";
        }

        String string = null;
        try {
            string = getInstanceHandler().getMessage(key, strings, getLocale());
        } catch (Exception e) {
            string = null;
        }

        //如果无法获取到，则获取failover
        if (string != null) {
            return string;
        }

        try {
            string = getInstanceHandler().getMessage(key, strings, failoverLocale);
        } catch (Exception e) {
            string = null;
        }
        if (string != null) {
            return string;
        }

        //原封返回
        return key;
    }

    /**
     * printStackTrace writes the full trace, including any "Caused by" sections, into the
     * in-memory writer. The text is returned even if close fails.
     */
    public static final String getClassTrace(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String string = stringWriter.toString();
        try {
            stringWriter.close();
        } catch (IOException ex) {
            //do nothing
        }
        return string;
    }

    /**
     * Unlike getClassTrace, this lists only this throwable's own frames, one per platform line
     * separator, with no cause chain.
     */
    public static String getCustomTrace(Throwable aThrowable) {
        StringBuilder result = new StringBuilder();
        String errorMessage = aThrowable.toString();
        result.append(errorMessage);
        // The separator is added only when the toString text contains no line separator anywhere.
        if (!errorMessage.contains(CR)) {
            result.append(CR);
        }

        for (StackTraceElement element : aThrowable.getStackTrace()) {
            result.append(element);
            result.append(CR);
        }
        return result.toString();
    }

    /**
     * Tries the thread context loader, then this class's loader, then the system loader. Null is
     * returned if all three are unavailable.
     */
    public static ClassLoader getDefaultClassLoader() {
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable e) {
            // captured later
        }
        if (cl == null) {
            // no context class loader -> use class loader of this class.
            cl = MessageUtils.class.getClassLoader();
            if (cl == null) {
                // getClassLoader() returning null indicates the bootstrap ClassLoader
                try {
                    cl = ClassLoader.getSystemClassLoader();
                } catch (Throwable e) {
                    // cannot access system ClassLoader - oh well, maybe the caller can live with null...
                }
            }
        }
        return cl;
    }

}
