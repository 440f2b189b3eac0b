/*
 * Resolves localized message text through one Spring ReloadableResourceBundleMessageSource, built
 * when the class is loaded. Settings come first from environment variables, then JVM system
 * properties, then classpath application properties or yml, with a profile file overriding the
 * base file and calnotor.messages keys checked before spring.messages keys. Configured basenames
 * are expanded by walking directories and stripping locale suffixes, and a fixed set of project
 * bundles is appended when missing. Each lookup tries the calling thread's locale, then the
 * failover locale, then returns the key. Helpers for stack-trace strings and class-loader fallback
 * sit alongside.
 */
package com.calnotor.ocp.common.language;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.CollectionFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * <pre>
 * 多语言工具类
 * 多语言资源文件需要放在资源目录下的i18n文件夹中 (例如: i18n\messages.properties)
 * 可在Spring Boot的配置文件中通过属性spring.messages.basename修改多语言资源文件的访问路径
 * 
 * 1、文件命名格式规范如下
 * messages.properties: 默认
 * messages_en_US.properties: 英文(美国)
 * messages_zh_CN.properties: 中文(中国)
 * 格式：项目名_地区代码.properties
 * 
 * 2、配置文件中需要添加这两个配置项，方便找到项目里面的资源文件
 * calnotor:
 * messages:
 *   basename: classpath:i18n/ocp-common, classpath:i18n/ocp-job,classpath:i18n/ocp-project
 *   default-locale: zh_CN
 * 
 * </pre>
 * 
 */
public class MessageUtils {

	/* Provide Singleton---------------------------------------------------- */
	private static MessageUtils instance = null;

	/**
	 * Created in init and shared by every lookup through getInstanceHandler.
	 */
	private ReloadableResourceBundleMessageSource handler = null;
	/**
	 * 装载Spring Boot默认存储的系统属性, 用于分析默认Spring Boot messages配置
	 */
	private static Properties springEnv = CollectionFactory.createStringAdaptingProperties();

	/**
	 * 支持多线程多locale
	 */
	protected static final ThreadLocal<Locale> threadLocales = new ThreadLocal<Locale>();

	/**
	 * 缺省Locale以及容错Locale
	 * 
	 */
	private static Locale defaultLocale = Locale.SIMPLIFIED_CHINESE;
	/**
	 * Second locale tried by each getString overload when the first lookup yields null or throws.
	 */
	private static Locale failoverLocale = Locale.US;

	/**
	 * 可以支持的语言列表(下标对应)
	 * 
	 */
	public final static String[] localeCodes = new String[] { "en_US", "zh_CN" };
	/**
	 * Index-aligned with localeCodes; localeCodes also drives suffix stripping in getPaths.
	 */
	public final static String[] localeDescr = new String[] { "English (US)", "简体中文" };

	/**
	 * Appended by getBasenames unless some resolved pattern already contains the entry as a
	 * substring.
	 */
	private final static String[] defaultProject = new String[] { "i18n/ocp-common", "i18n/ocp-boot", "i18n/ocp-job",
			"i18n/ocp-rocketmq", "i18n/ocp-taskcore", "i18n/ocp-taskflow", };

	// 类加载时即创建单例
	static {
		// Static fields above are initialized first, so init sees the default locales and the
		// project list. CR, declared further down, is not yet set here, and init does not use it.
		getInstance();
	}

	/**
	 * 用于访问类的默认构造器
	 */
	private MessageUtils() {
		// 初始化
		init();
	}

	/**
	 * 获取单例
	 * 
	 * @return MessageUtils instance
	 */
	public static MessageUtils getInstance() {
		// The static block has already called this at class load, so later calls find the instance
		// set.
		if (instance == null) {
			instance = new MessageUtils();
		}

		return instance;
	}

	/* Life cycle----------------------------------------------------------- */
	/**
	 * 初始化类的各项属性和内部组件
	 * 
	 */
	private void init() {
		// 装载Spring配置
		loadSpringEnv();

		// 创建依赖实例
		handler = new ReloadableResourceBundleMessageSource();
		// A non-numeric value makes parseInt throw, and that failure escapes class initialization.
		// In Spring, the default of -1 caches bundles forever.
		handler.setCacheSeconds(
				Integer.parseInt(getEnv("calnotor.messages.cache-seconds", getEnv("spring.messages.cache-seconds", "-1"))));
		handler.setDefaultEncoding(
				getEnv("calnotor.messages.encoding", getEnv("spring.messages.encoding", "UTF-8")));

		// 本中间件将资源文件默认放在"classpath:i18n"下面
		String[] paths = getBasenames(getEnv("calnotor.messages.basename", getEnv("spring.messages.basename", "classpath:i18n/messages")));
		// For example, "classpath:i18n/ocp-common,classpath:i18n/ocp-job" becomes two entries,
		// plus the default projects not already covered.
		handler.setBasenames(paths);

		String codeAsDefault = getEnv("calnotor.messages.use-code-as-default-message",
				getEnv("spring.messages.use-code-as-default-message", "1"));
		// Only "true" or "1" turns this on, and the default is "1". With it on, a missing code
		// comes back as the code itself and does not throw.
		if ("true".equalsIgnoreCase(codeAsDefault) || "1".equalsIgnoreCase(codeAsDefault)) {
			handler.setUseCodeAsDefaultMessage(true);
		}

		// 设置正常locale
		String locale = getEnv("calnotor.messages.default-locale", getEnv("spring.messages.default-locale", null));
		// When no locale is configured, the default stays SIMPLIFIED_CHINESE.
		if (locale != null) {
			defaultLocale = createLocale(locale);
		}
		locale = getEnv("calnotor.messages.failover-locale", getEnv("spring.messages.failover-locale", null));
		if (locale != null) {
			failoverLocale = createLocale(locale);
		}

		// 设置初始locale
		setLocale(defaultLocale);
	}

	/**
	 * The locale is stored per thread. A thread that never set one has defaultLocale stored for it
	 * on first read. init only sets the locale for the thread that loaded the class.
	 */
	public static synchronized Locale getLocale() {
		Locale rtn = threadLocales.get();

		if (rtn != null) {
			return rtn;
		}

		setLocale(defaultLocale);

		return defaultLocale;
	}

	public static synchronized void setLocale(Locale newLocale) {
		threadLocales.set(newLocale);
	}

	/**
	 * 将最后两位进行大小写转换
	 * 
	 * @param locString
	 * @return
	 */
	protected static String getLocaleString(String locString) {
		// Only a 5-character string with '_' at index 2 is changed, so "EN_us" becomes "en_US" and
		// anything else is returned unchanged.
		if ((locString != null) && (locString.length() == 5) && (locString.charAt(2) == '_')) {
			locString = locString.substring(0, 2).toLowerCase() + "_" + locString.substring(3).toUpperCase();
		}

		return locString;
	}

	/**
	 * 创建Locale
	 * 
	 * <pre>
	 * 格式: language_country
	 * 例如: 
	 * 	String localeCode = params.get("Language") + "_" + params.get("Country");
	 *	Locale locale = MessageUtils.createLocale(localeCode);
	 * </pre>
	 * 
	 * @param localeCode
	 * @return
	 */
	public static Locale createLocale(String localeCode) {
		Locale resultLocale = null;

		if (localeCode != null) {
			StringTokenizer parser = new StringTokenizer(localeCode, "_");
			// "zh_CN" gives Locale("zh","CN"). "en", or a string with three parts such as
			// "zh_CN_x", is used whole as the language. Null input returns null.
			if (parser.countTokens() == 2) {
				resultLocale = new Locale(parser.nextToken(), parser.nextToken());
			} else {
				// 创建Locale
				resultLocale = new Locale(localeCode);
			}
		}

		return resultLocale;
	}

	/**
	 * 获取配置
	 * 
	 */
	private static String getEnv(String key, String defaultVal) {
		// An empty string counts as unset, so lookup moves on to the next source.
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
		// system env > system java > application.properties|yml > application-${profile}.properties|yml
		Properties m1 = null;
		Properties m2 = null;

		// The profile name is read as an environment variable first, then as a system property.
		String pro = System.getenv("spring.active.profile");
		String cfg = "/application";
		String sec = null;

		if (!isEmpty(pro)) {
			sec = "/application-" + pro;
		} else {
			// java -Dspring.active.profile=pro -jar test.jar
			pro = System.getProperty("spring.active.profile");
			if (!isEmpty(pro)) {
				sec = "/application-" + pro;
			}
		}

		try {
			// loadProperties throws when the resource is absent, which leads to the yml attempt.
			// YamlPropertiesFactoryBean flattens nested keys into dotted ones such as
			// calnotor.messages.basename. Any further failure leaves the map null.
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

		// The profile map is applied after the base map, so its values override the base values.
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

		// Splits on ',' or '|' without trimming, so " classpath:i18n/ocp-job" keeps its leading
		// space.
		return cfg.split("\\,|\\|");
	}

	public static String[] getBasenames(String cfg) {
		String[] names = split(cfg);
		List<String> patterns = new ArrayList<String>();

		if (names != null) {
			File fp = null;
			for (String path : names) {
				try {
					// For a string with a scheme Java has no handler for, such as "classpath:",
					// the constructor throws, and the raw string is used as a File path.
					URL url = new URL(path);
					fp = new File(url.getFile());
				} catch (MalformedURLException ex) {
					fp = new File(path);
				}

				// 清理locale
				getPaths(path, fp, patterns);
			}
		}

		// 补充未包含的默认项目资源
		for (String p : defaultProject) {
			// Substring test: "classpath:i18n/ocp-common" contains "i18n/ocp-common", so that
			// default is not added again.
			boolean isInc = false;
			for (String s : patterns) {
				if (s.indexOf(p) != -1) {
					isInc = true;
					break;
				}
			}

			if (isInc == false) {
				patterns.add(p);
			}
		}
		return patterns.toArray(new String[patterns.size()]);
	}

	/**
	 * If dir is a directory holding messages.properties and messages_zh_CN.properties, with src
	 * "file:/x/i18n", one entry "file:/x/i18n/messages" is added. Subdirectories recurse with the
	 * prefix extended. A path that is not a directory is added as given.
	 */
	private static void getPaths(String src, File dir, List<String> paths) {
		String prefix = src;
		if (!(src.endsWith("\\") || src.endsWith("/"))) {
			prefix += "/";
		}

		if (dir.isDirectory()) {
			File[] fps = dir.listFiles();
			for (File fp : fps) {
				if (fp.isFile() && fp.canRead()) {
					String fname = fp.getName();
					int idx = fname.lastIndexOf('.');
					if (idx != -1) {
						fname = fname.substring(0, idx);
					}

					for (String lang : localeCodes) {
						if (fname.endsWith("_" + lang)) {
							// lastIndexOf cuts only the trailing locale code, leaving any earlier
							// underscores in the name.
							fname = fname.substring(0, fname.lastIndexOf("_" + lang));
							break;
						}
					}
					if (!paths.contains(prefix + fname)) {
						paths.add(prefix + fname);
					}
				} else if (fp.isDirectory()) {
					getPaths(prefix + fp.getName(), fp, paths);
				}
			}
		} else {
			paths.add(src);
		}
	}

	private static boolean isEmpty(String s) {
		if ((s == null) || (s.length() == 0)) {
			return true;
		}

		return false;
	}

	/* Utility for actual multi-language retrieval-------------------------- */
	protected ReloadableResourceBundleMessageSource getHandler() {
		return handler;
	}

	protected static ReloadableResourceBundleMessageSource getInstanceHandler() {
		return getInstance().getHandler();
	}

	/**
	 * With use-code-as-default-message on, the first lookup already returns the key for an unknown
	 * code, so the failover step only matters when that option is off.
	 */
	public static String getString(String key) {

		// 检查当前
		String string = null;
		try {
			// An empty array means the message is formatted with no arguments.
			string = getInstanceHandler().getMessage(key, new String[] {}, getLocale());
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 失败转向
		try {
			string = getInstanceHandler().getMessage(key, new String[] {}, failoverLocale);
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 返回key本身
		return key;
	}

	/**
	 * 获取资源文件中的值(需要传入key和参数对)
	 * 
	 * <pre>
	 * 例如:
	 * messages.properties中定义brothers = {0},{1},{2}
	 * 调用 MessageUtils.getString("brothers", "Bob", "Alice", "Sam")
	 * 返回: Bob,Alice,Sam
	 * </pre>
	 * 
	 * @param key        对应资源文件中的key
	 * @param parameters 对应资源文件中需要填充的参数数组(需自行确保数组中的顺序)
	 * @return 返回对应的资源值
	 */
	public static String getString(String key, String... parameters) {

		// 检查当前
		String string = null;
		try {
			// Calls that pass only String arguments resolve to this overload rather than the
			// Object... one, because String... is the more specific type.
			string = getInstanceHandler().getMessage(key, parameters, getLocale());
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 失败转向
		try {
			string = getInstanceHandler().getMessage(key, parameters, failoverLocale);
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 返回key本身
		return key;
	}

	public static String getString(String key, Object... parameters) {

		// 参数
		String[] strings = new String[parameters.length];
		for (int i = 0; i < strings.length; i++) {
			// Null arguments become "", so getString("brothers", 1, null, "Sam") yields "1,,Sam".
			// Number or date format patterns receive text, not the original objects.
			strings[i] = (parameters[i] != null) ? parameters[i].toString() : "";
		}

		// 检查当前
		String string = null;
		try {
			string = getInstanceHandler().getMessage(key, strings, getLocale());
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 失败转向
		try {
			string = getInstanceHandler().getMessage(key, strings, failoverLocale);
		} catch (Exception e) {
			// 掩盖异常
		}
		if (string != null) {
			return string;
		}

		// 返回key本身
		return key;
	}

	/**
	 * 获取异常完整堆栈的详细信息
	 * 
	 * @param e 抓取到的异常对象
	 * @return 堆栈异常信息字符串
	 */
	public final static String getClassTrace(Throwable e) {
		// printStackTrace includes "Caused by" chains. Closing a StringWriter has no effect on the
		// captured text.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// 打印堆栈异常信息输出到stringWriter
		e.printStackTrace(printWriter);
		// 取出stringWriter的内容
		String string = stringWriter.toString();
		try {
			stringWriter.close();
		} catch (IOException e1) {
			// 并无大碍
		}

		return string;
	}

	/**
	 * Set after the static block has run, and used only by getCustomTrace.
	 */
	public static final String CR = System.getProperty("line.separator");

	/**
	 * 获取exception堆栈信息
	 * @param aThrowable 抓取的异常对象
	 * @return 堆栈异常信息字符串
	 */
	public static String getCustomTrace(Throwable aThrowable) {
		// Only the top-level exception's frames are listed, one per line, with no cause chain.
		final StringBuilder result = new StringBuilder();
		String errorMessage = aThrowable.toString();
		result.append(errorMessage);
		// Skips the separator when the message already contains a line break, so no blank line
		// follows it.
		if (!errorMessage.contains(CR))
			result.append(CR);

		for (StackTraceElement element : aThrowable.getStackTrace()) {
			result.append(element);
			result.append(CR);
		}
		return result.toString();
	}

	/**
	 * 获取默认的类加载器
	 * 
	 * @return ClassLoader
	 */
	public static ClassLoader getDefaultClassLoader() {
		// 获取类加载器
		ClassLoader cl = null;
		try {
			// Fallback order is the thread context loader, then this class's loader, then the
			// system loader. The result can still be null if all three fail.
			cl = Thread.currentThread().getContextClassLoader();
		} catch(Throwable e) {
			// 掩盖异常
		}

		// 解决方案
		if (cl == null) {
			// 使用本类加载器
			cl = MessageUtils.class.getClassLoader();

			// 替代
			if (cl == null) {
				try {
					cl = ClassLoader.getSystemClassLoader();
				} catch(Throwable e) {
					// 掩盖异常
				}
			}
		}

		return cl;
	}

}
