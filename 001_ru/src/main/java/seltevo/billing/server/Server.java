/*
 * Starts an embedded Tomcat billing server, or forwards a console command to a running one over
 * UDP. `main` chooses the mode. The constructor runs a fixed startup order: directories and setup,
 * web contexts, connectors, the domain map, alarms, dynamic classes, kernel, module and plugin
 * servlets, the event processor, the admin listener and shutdown hook, converters, JAAS, then
 * `start()`, the start event and job schedulers. Contexts ignore annotations, so servlets and
 * filters are found by scanning packages for `@WebServlet`/`@WebFilter` and registered by hand.
 * Most methods share the static `setup`, and `rootContext`/`uiContext` must exist before
 * `initKernel`, `initModules` and `initPlugins` run.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.admin.bgsecure.bean.JAAS;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import jakarta.servlet.Servlet;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.annotation.WebInitParam;
import jakarta.servlet.annotation.WebServlet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.LicCheckTask;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.MQCheckTask;
import ru.seltevo.bgbilling.kernel.base.converters.BGConverter;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.ReadWriteClassManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ServerStartEvent;
import ru.seltevo.bgbilling.kernel.event.processors.ServerEventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.OnDestroyServer;
import ru.seltevo.bgbilling.kernel.update.server.LibInfoUtil;
import ru.seltevo.bgbilling.server.api.DynamicExecutor;
import ru.seltevo.bgbilling.server.api.HttpService;
import ru.seltevo.bgbilling.server.installer.server.ComponentUpdate;
import ru.seltevo.bgbilling.server.util.KeyStoreUtils;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;
import ru.seltevo.oss.kernel.job.server.JobScheduler;

/**
 * Сервер биллинга на основе встроенного Tomcat.
 *
 */
public class Server extends Tomcat
{
    /**
     * Stays null until `main` assigns it, so `main` (or something else that sets it) must run
     * before the constructor, whose first steps already log through it.
     */
    private static Logger log = null;

    /**
     * Shared configuration for every instance and static helper; filled once by `initSetup` or
     * replaced by `setSetup`.
     */
    private static Setup setup;

    /**
     * Receives the kernel, module, plugin and custom servlets; created in the constructor before
     * any of them are registered.
     */
    private StandardContext rootContext;
    /**
     * Stays null unless `bgui.enable` is true; `initKernel` checks this before adding UI servlets.
     */
    private StandardContext uiContext;

    /**
     * Fixed when the class is first initialised, which is before the constructor runs.
     */
    public static final Date START_TIME = new Date();

    public static final String CONTEXT_PATH_BGBILLING = "/bgbilling";
    public static final String CONTEXT_PATH_BGUI = "/bgui";

    public static void main(String[] args)
    {
        // Logging is configured before the logger is fetched and before any other startup step
        // writes to it.
        Log4j2.init("data");
        log = LogManager.getLogger();

        // A separate local `Preferences`, not the static `Setup`, is used here only to learn the
        // admin port (default 2005) that commands are sent to.
        Preferences setup = new Preferences("data.data");
        final int adminPort = setup.getInt("port.admin", 2005);

        // "start" builds the server in this JVM; any other first argument, "help" included, is
        // joined with the rest and sent to the local admin port. With no arguments only the usage
        // text is printed.
        if(args.length > 0)
        {
            if(args[0].trim().equals("start"))
                new Server();
            else
                executeCommand("127.0.0.1", args, adminPort);
        }
        else
        {
            showHelp();
        }
    }

    /**
     * Создать сервер и прослушиваемые им порты.
     */
    public Server()
    {
        // Log lines from the startup thread are tagged with the "server" context from here on.
        BGNestedContext.push("server");
        LoggingPrintStream.assignToOutput();

        // Tomcat Настройка директорий
        String catalinaHome = ServerUtils.getServerHome();
        // Tomcat's base directory is the server home, which `addContext` also uses to locate
        // `webroot`, `webui` and `data/default.web.xml`.
        setBaseDir(catalinaHome);
        log.info("catalina.base = " + catalinaHome);
        // Makes sure `webroot/custom.css` and `webroot/js/custom.js` exist, creating empty ones if
        // needed.
        checkFiles(new String[]{"custom.css"});
        checkFiles(new String[]{"js", "custom.js"});

        // Must come before every step below that reads `setup`, starting with `ComponentUpdate`.
        initSetup();

        new ComponentUpdate(setup);
        UserMap.initUserMap();
        LibInfoUtil.getClientLibInfos();

        try
        {
            log.info("Starting BGBillingServer...");

            System.getProperties().setProperty("networkaddress.cache.ttl", "3600");

            // The same name becomes the engine's default host and the host's own name, so requests
            // without a matching Host header still reach this host.
            String hostname = setup.get("server.host.name", "localhost.localdomain");

            // Создание базового хоста с именем указанным в опции "server.host.name"
            getEngine().setDefaultHost(hostname);
            getHost().setName(hostname);
            getHost().setAppBase(catalinaHome+"/webroot");

            // Создание корневого контекста для сервлетов
            rootContext = addContext(catalinaHome, setup.get("context.path", CONTEXT_PATH_BGBILLING), "webroot");

            if (setup.getBoolean("bgui.enable", false))
                uiContext = addContext(catalinaHome, setup.get("context.path.ui", CONTEXT_PATH_BGUI), "webui");

            // Connectors are set up before `start()` so Tomcat binds only the configured ports.
            initConnectors();

            // The connection set is closed right after the domain map is built from it; the map
            // must not depend on it staying open.
            try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true))
            {
                DomainRuntimeMap.getInstance(connectionSet);
            }

            // Created now but started only after kernel, modules and plugins are loaded.
            ServerEventProcessor serverEventProcessor = new ServerEventProcessor(setup);
            AlarmSender.initSender(setup);
            AlarmSender.registerAlarmTask(new DatabaseCheckTask());
            AlarmSender.registerAlarmTask(new LicCheckTask());
            AlarmSender.registerAlarmTask(new MQCheckTask());

            // A failed Java check does not stop startup; it only raises a "bad.java" alarm stamped
            // with the current time.
            try
            {
                Utils.checkJava();
            }
            catch (BGException e)
            {
                AlarmSender.sendAlarm(
                    new AlarmErrorMessage("bad.java", "Сервер: неправильная Java", e.getMessage()),
                    System.currentTimeMillis()
                );
            }

            // Any value for `no.event.process` skips installing the dynamic class manager and the
            // delayed recompile.
            if (setup.get("no.event.process", null) == null)
            {
                ReadWriteClassManager manager = new ReadWriteClassManager();
                DynamicClassManager.setInstance(manager);

                // With `dynamic.checkOnStart` > 0 (default 1), all dynamic classes are recompiled
                // on a separate thread after a 20-second pause, so startup is not blocked. An
                // interrupted sleep is logged and the recompile still runs.
                if(setup.getInt("dynamic.checkOnStart", 1) > 0)
                {
                    // перекомпиляция динамических классов с задержкой
                    new Thread(() -> {
                        try
                        {
                            Thread.sleep(20000);
                        }
                        catch (InterruptedException e1)
                        {
                            log.error(e1.getMessage(), e1);
                        }
                        manager.recompileAll();
                    }, "dyn-class-test").start();
                }
            }

            // Kernel, then modules, then plugins: each adds servlets and filters to the contexts,
            // which must happen before `start()`.
            initKernel();

            initModules();

            initPlugins();

            serverEventProcessor.start();

            // Listens on the same `port.admin` key (default 2005) that `main` and `executeCommand`
            // send to.
            new AdminPortListener(setup, setup.getInt("port.admin", 2005));

            // On JVM shutdown, plugins that implement `OnDestroyServer` are notified.
            Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    @Override
                    public void run()
                    {
                        onServerShutdown();
                    }
                });

            System.setProperty("java.protocol.handler.pkgs", "seltevo.billing.common.protocol");

            // при ошибке инициализации сервер автоматически остановится
            System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");

            log.info("start...");

            // Converters run against the database before the HTTP contexts start serving.
            runСonverters(setup);

            JAAS.init(Setup.getSetup());

            // Starts Tomcat; the start event and job scheduling happen only after this returns.
            start();

            // событие старта сервера
            EventProcessor.getInstance().publish(new ServerStartEvent());

            // инициализация экземпляров по умолчанию
            JobScheduler.getInstance("reserve", 0);
            JobScheduler.getInstance("contract_period", 0);
            // Starts scheduled tasks after the "reserve" and "contract_period" schedulers are
            // created with argument 0.
            JobScheduler.startTasks();
            log.info("Start BGBillingServer OK");
        }
        catch(Exception ex)
        {
            // Any exception in the steps above ends the process with status 1 after logging and
            // printing the stack trace.
            log.error("HTTP server start alarm: " + ex.getMessage() + " exiting...");
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Builds a webapp context at `contextPath` from `<home>/<name>` with the shared default
     * web.xml, no reloading, work dir "tmp", no JNDI and a session timeout in minutes (default
     * 30). Annotations are ignored, so servlets come only from `setServletAndFilters`. Session
     * cookies use path "/", so the browser sends them to every context on the host. `name` also
     * selects the error-page keys and labels the access-log valve.
     */
    private StandardContext addContext(String catalinaHome, String contextPath, String name)
    {
        StandardContext context = (StandardContext) addWebapp(contextPath, catalinaHome+"/"+name);
        context.setDefaultWebXml(catalinaHome+"/data/default.web.xml");
        context.setReloadable(false);
        context.setWorkDir("tmp");
        context.setUseNaming(false); // Avoid unused JNDI
        context.setSessionTimeout(setup.getInt("context.session.timeout", 30));
        context.setIgnoreAnnotations(true);
        context.setSessionCookiePath("/");

        addResources(context);

        // сканируются только jar-файлы с суффиксом -server.jar
        StandardJarScanner standardJarScanner = (StandardJarScanner)context.getJarScanner();
        standardJarScanner.setScanManifest(false);
        standardJarScanner.setScanClassPath(false);
        // Only JARs whose names end in `-server.jar` are scanned; manifests and the class path are
        // not, which limits startup scanning.
        standardJarScanner.setJarScanFilter((type, jarName) -> jarName.endsWith("-server.jar"));

        // Keys under `<name>.server.error.` map status codes to pages. For example,
        // `webroot.server.error.404=/err.html` gives code 404 at `/err.html`, because the key left
        // after the prefix is parsed as the code.
        ParameterMap errorPages = setup.sub(name+".server.error.");
        for(Map.Entry<String, String> me : errorPages.entrySet())
        {
            ErrorPage errorPage = new ErrorPage();
            errorPage.setErrorCode(Utils.parseInt(me.getKey()));
            errorPage.setLocation(me.getValue());
            context.addErrorPage(errorPage);
        }

        // для сбора статистики запросов
        context.addValve(new MyAccessLogValve(name));

        return context;
    }

    /**
     * Registers servlets for installed modules, publishes the module map to the root context, then
     * makes a naming subcontext per module and starts each application module. One pooled
     * connection is shared by all `start` calls and closed at the end.
     */
    private  void initModules()
    {
        Connection con = setup.getDBConnectionFromPool();
        ModuleCache.removeModuleInstalledFlag(con);

        log.info("Browsing installed modules... and Creating installed modules map...");

        Map<String, String> map = new HashMap<>();
        for(BGInstalledModule module : ModuleCache.getInstance().getInstalledModulesList())
        {
            // Only entries of type "module" get version logging, a map entry and servlet
            // registration.
            if("module".equals(module.getType()))
            {
                String moduleName = module.getName();
                // The version lookup uses the name after the last dot, e.g.
                // "ru.seltevo.bgbilling.modules.inet" gives "inet". A name without dots is used as
                // is.
                int lastIndex = moduleName.lastIndexOf('.');
                // Example: "a.b.inet" becomes "inet", so the version lookup uses the short name
                // while the log still shows the full name.
                moduleName = lastIndex > -1 ? moduleName.substring(lastIndex + 1) : moduleName;

                VersionInfo versionInfo = VersionInfo.getVersionInfo(moduleName);
                if(versionInfo != null && versionInfo.getVersion() != null
                        && versionInfo.getVersion().trim().length() > 0)
                    log.info("Module " + module.getName() + " ver. " + versionInfo.getVersionString());
                else
                    log.info("Module " + module.getName() + " ver." + module.getVersion());

                // в контекст попадает карта установленных модулей (ключ: имя модуля, значение: пакет модуля)
                map.put(module.getName(), module.getPackageServer());

                // A module's servlets and filters live in its server package plus ".servlet", e.g.
                // "x.y" → "x.y.servlet".
                setServletAndFilters(rootContext, module.getPackageServer()+".servlet");
            }
        }

        // добавляем карту установленных модулей в контекст сервера
        rootContext.getServletContext().setAttribute("installed_modules_map", map);

        // создание контекстов модулей и запуск модулей
        try
        {
            // The installed-modules map above is stored under "installed_modules_map" for code
            // that reads it from the servlet context.
            Context env = Setup.getEnvironment();

            for(BGModule module : ModuleCache.getInstance().getModulesList())
            {
                Context ctx = null;

                try
                {
                    // The subcontext is named by the module id, e.g. id 7 → "7". A failed lookup
                    // is treated as "absent", and the subcontext is created below.
                    ctx = (Context) env.lookup(String.valueOf(module.getId()));
                }
                catch(Exception e)
                {
                    // игнорируем. Контекст не найден, создаем.
                }

                if(ctx == null)
                {
                    ctx = env.createSubcontext(String.valueOf(module.getId()));
                }

                ApplicationModule applicationModule = ModuleCache.getInstance().getApplicationModule(module.getName());

                // A module without an application class is skipped. A `BGException` from one
                // module is logged and the loop continues, while a `NamingException` ends the loop
                // for the remaining modules.
                if(applicationModule != null)
                {
                    try
                    {
                        applicationModule.start(con, module);
                    }
                    catch (BGException e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        catch (NamingException e)
        {
            log.error(e.getMessage(), e);
        }
        ServerUtils.closeConnection(con);
    }

    /**
     * Initialises the plugin manager for the "server" side with a pooled connection. It then logs
     * each plugin's version, using the name after its last dot as the version key, and registers
     * servlets from `<packServer>.servlet`. Any exception stops the loop and is printed. The
     * connection is closed in `finally` in every case.
     */
    public void initPlugins()
    {
        Connection con = setup.getDBConnectionFromPool();

        try
        {
            BGPluginManagerServer bgPluginManagerServer = BGPluginManagerServer.getManager();
            bgPluginManagerServer.init(con, "server");

            //запускаем подключение сервлетов установленных плагинов 
            log.info("Browsing installed plugins...");

            for(Map.Entry<String,BGPluginServer> plugin : bgPluginManagerServer.getPluginsMap().entrySet())
            {
                String pluginName = plugin.getKey();
                int lastIndex = pluginName.lastIndexOf('.');
                pluginName = lastIndex > -1 ? pluginName.substring(lastIndex + 1) : pluginName;

                VersionInfo versionInfo = VersionInfo.getVersionInfo(pluginName);
                if(versionInfo != null && versionInfo.getVersion() != null 
                        && versionInfo.getVersion().trim().length() > 0)
                    log.info("Plugin " + plugin.getKey() + " ver. " + versionInfo.getVersionString());
                else
                    log.info("Plugin " + plugin.getKey() + " ver. ???");
                
                setServletAndFilters(rootContext, plugin.getValue().getPackServer() + ".servlet");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Runs every `BGConverter` found in the converters package, each with its own pooled
     * connection that the try-with-resources closes. A failure is logged and the next converter
     * still runs.
     */
    private void runСonverters(Setup setup)
    {
        List<Class<?>> classes = Utils.getClassList("ru.seltevo.bgbilling.kernel.base.converters");
        for (Class<?> clazz : classes)
        {
            // `getSuperclass()` is null for interfaces, so interface types in the package are
            // skipped and only classes are instantiated.
            if (BGConverter.class.isAssignableFrom(clazz) && clazz.getSuperclass() != null)
            {
                try(Connection con = setup.getDBConnectionFromPool())
                {
                    BGConverter converter = (BGConverter) Utils.newInstance(clazz.getName(), clazz);
                    // Instantiation may yield null, in which case that class is skipped.
                    if (converter != null)
                    {
                        converter.runConverter(con);
                    }
                }
                catch (Exception e)
                {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Replaces the shared setup and rebuilds the user map. After this, `initSetup` keeps the given
     * setup instead of loading `data.data`.
     */
    public static void setSetup(Setup setup)
    {
        Server.setup = setup;
        UserMap.initUserMap();
    }

    /**
     * Idempotent: only the first call loads `data.data` and publishes it through `Setup.setSetup`.
     */
    public static void initSetup()
    {
        if(setup != null) // уже initialize ранее
            return ;

        setup = new Setup("data.data");
        Setup.setSetup(setup);
    }

    static public void exit()
    {
        // Goes through `main`, so "stop" is sent over UDP to the local admin port instead of
        // stopping this object directly.
        main(new String[]{"stop"});
    }

    /**
     * Joins the arguments with single spaces, e.g. {"conpool"} → "conpool" and {"a","b"} → "a b".
     * It sends them as one ISO-8859-1 datagram and waits up to 3 seconds for a single reply, then
     * prints it. A timeout prints "unavailable"; other errors print the message and stack trace.
     */
    private static void executeCommand(String host, String[] args, int port)
    {
        try
        {
            StringBuffer command = new StringBuffer(args[0]);

            for(int i = 1; i < args.length; i++)
            {
                command.append(" ");
                command.append(args[i]);
            }

            byte data[] = command.toString().getBytes("ISO-8859-1");

            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setAddress(InetAddress.getByName(host));
            packet.setPort(port);

            DatagramSocket socket = new DatagramSocket();

            socket.send(packet);

            // The reply is read into a 1,000,000-byte buffer, and only `getLength()` bytes are
            // decoded.
            byte[] buffer = new byte[1000000];
            DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);

            socket.setSoTimeout(3000);
            socket.receive(responsePacket);
            socket.close();

            System.out.println(new String(responsePacket.getData(), 0, responsePacket.getLength(), "ISO-8859-1"));
        }
        catch(SocketTimeoutException ex)
        {
            System.err.println("Error: " + host + ":" + port + " unavailable: " + ex.getLocalizedMessage());
        }
        catch(Exception ex)
        {
            System.err.println("Error: " + host + ":" + port + ": " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Prints usage text only; it does not check which commands the admin listener accepts.
     */
    private static void showHelp()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\nUsage: [start|stop|status|sysvar|javavar|conpool|help]");
        sb.append("\nParameters:");

        sb.append("\n\t help                       - show this help");
        sb.append("\n\t start                      - starting BGBillingServer");
        sb.append("\n\t stop                       - stopping BGBillingServer");

        sb.append("\n\t sysvar                     - show system variables");
        sb.append("\n\t javavar                    - show java properties");
        sb.append("\n\t conpool                    - show connection pool trace, need option db.trace=1 in data.properties");

        sb.append("\n\t diskBenchmark           - disk benchmark");

        sb.append("\n\nExample: application.sh start");
        sb.append("\nExample: application.sh status");
        System.out.println(sb.toString());
    }

    /**
     * Инициализация ядра
     */
    private void initKernel()
    {
        // Kernel servlets go to the root context first, followed by any packages listed in
        // `custom.servlet.package`.
        setServletAndFilters(rootContext, "ru.seltevo.bgbilling.kernel.base.server.servlet");
        List<String> customServletPackages = Utils.toList(setup.get("custom.servlet.package"));
        if(customServletPackages != null && !customServletPackages.isEmpty())
        {
            customServletPackages.forEach(a -> {
                log.info("Add custom servlet from "+a);
                setServletAndFilters(rootContext, a);
            });
        }

        // UI servlets, built-in and from `custom.ui.servlet.package`, are added only when the UI
        // context was created.
        if (uiContext != null)
        {
            setServletAndFilters(uiContext, "ru.seltevo.bgbilling.kernel.base.server.servlet_ui");

            customServletPackages = Utils.toList(setup.get("custom.ui.servlet.package"));
            if(customServletPackages != null && !customServletPackages.isEmpty())
            {
                customServletPackages.forEach(a -> {
                    log.info("Add custom UI servlet from "+a);
                    setServletAndFilters(uiContext, a);
                });
            }
        }
    }

    /**
     * Внутренне хранилище ресурсов
     * @param context
     */
    private void addResources(StandardContext context)
    {
        // Each context gets its own cached resource root. `setDelegate(true)` makes the webapp
        // class loader ask the parent loader first.
        WebResourceRoot resourceRoot = new StandardRoot(context);
        context.setResources(resourceRoot);

        resourceRoot.setCachingAllowed(true);
        context.setDelegate(true);
    }

    private void initConnectors()
    {
        // Removes the default connector Tomcat creates on demand, so only the connectors
        // configured below listen.
        getService().removeConnector(getConnector());
        
        String connectorHttp = null;
        connectorHttp = setup.get("connector.http");

        log.info("HTTP Connector: " + connectorHttp);
        if(connectorHttp != null)
        {
            // Shared by every HTTP entry: at most 100 request threads and compression off unless
            // configured.
            String maxThreads = setup.get("connector.http.thread.max", "100"); // 100 default Maximum
            String compression = setup.get("connector.http.compression", "off"); // по умолчанию сжатие отключено

            for(String connectorHttpItem : connectorHttp.split(","))
            {
                connectorHttpItem = connectorHttpItem.trim();
                int pos = connectorHttpItem.lastIndexOf(':');
                if(pos > -1)
                {
                    String host = connectorHttpItem.substring(0, pos);
                    if("*".equals(host))
                        host = "true".equals(System.getProperty("java.net.preferIPv4Stack")) ? "0.0.0.0" : "::";

                    int port = Utils.parseInt(connectorHttpItem.substring(pos + 1), -1);
                    if(port > 0)
                    {
                        log.info("Starting HTTP connector " + host + ":" + port + "...");

                        Connector connector = new Connector();

                        IntrospectionUtils.setProperty(connector, "address", host); // Обычно нужно указывать localhost, чтобы был доступ с этого коннектора только на localhost
                        connector.setPort(port);
                        connector.setEnableLookups(false); // отключаем reverse dns для каждого клиента
                        connector.setProperty("maxThreads", maxThreads); // Maximum number of simultaneous requests (100)
                        connector.setProperty("compression", compression);
                        connector.setProperty("compressionMinSize", "2048"); //default
                        connector.setProperty("compressableMimeType", "text/xml");
                        // Responses over 2048 bytes of type text/xml are compressed when
                        // compression is enabled.
                        connector.setProperty("sendReasonPhrase", "true"); // Send error text in status line

                        setCommonConnectorOptions(connector);

                        getService().addConnector(connector);
                    }
                }
            }
        }

        // HTTPS entries use the same "host:port" rules as HTTP. Threads default to 10, and
        // protocols and ciphers are set only when configured.
        String connectorHttps = setup.get("connector.https");

        log.info("HTTPS Connector: " + connectorHttps);
        if(connectorHttps != null)
        {
            String connectorHttpsThreadMax = setup.get("connector.https.thread.max", "10");
            String sslEnabledProtocols = setup.get("connector.https.sslEnabledProtocols", null);
            String sslCiphers = setup.get("connector.https.ciphers", null);

            for(String connectorHttpsItem : connectorHttps.split(","))
            {
                connectorHttpsItem = connectorHttpsItem.trim();
                int pos = connectorHttpsItem.lastIndexOf(':');
                if(pos > -1)
                {
                    String host = connectorHttpsItem.substring(0, pos);
                    if("*".equals(host))
                        host = "true".equals(System.getProperty("java.net.preferIPv4Stack")) ? "0.0.0.0" : "::";

                    int port = Utils.parseInt(connectorHttpsItem.substring(pos + 1), -1);
                    if(port > 0)
                    {
                        log.info("Starting HTTPS connector " + host + ":" + port + "...");
                        // The keystore password defaults to a fixed value and also protects the
                        // private key and the trust store. The alias is applied only when set.
                        final String password = setup.get("keystore.password", "bgbilling");
                        final String alias = setup.get("keystore.alias");

                        Connector connector = new Connector();

                        IntrospectionUtils.setProperty(connector, "address", host); // Обычно нужно указывать localhost, чтобы был доступ с этого коннектора только на localhost
                        connector.setPort(port);

                        connector.setEnableLookups(false); // disabling reverse dns lookups for each client
                        connector.setScheme("https");
                        connector.setProperty("SSLEnabled", "true");
                        connector.setProperty("maxThreads", connectorHttpsThreadMax); // Maximum number of simultaneous requests (10)
                        connector.setProperty("sendReasonPhrase", "true"); // Send error text in status line

                        SSLHostConfig sslConfig = new SSLHostConfig();

                        // если указан файл с сертификатом и приватным ключом
                        if (KeyStoreUtils.getKeyStoreFile().exists())
                        {
                            // One keystore file supplies the RSA key and certificate. If it also
                            // holds public certificates, it becomes the trust store for client
                            // certificates.
                            SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslConfig, SSLHostConfigCertificate.Type.RSA);
                            certificate.setCertificateKeyPassword(password);
                            certificate.setCertificateKeystorePassword(password);
                            if (alias != null)
                                certificate.setCertificateKeyAlias(alias);
                            certificate.setCertificateKeystoreFile(KeyStoreUtils.getKeyStoreFile().getAbsolutePath());

                            sslConfig.addCertificate(certificate);

                            if (KeyStoreUtils.checkTrustStoreNotEmpty(password))
                            {
                                log.info("Found public certificates in keystore. Set as truststore.");
                                sslConfig.setTruststoreFile(KeyStoreUtils.getKeyStoreFile().getAbsolutePath());
                                sslConfig.setTruststorePassword(password);
                            } else
                            {
                                log.info("Not found public certificates in keystore. Skip as truststore.");
                                sslConfig.setTruststorePassword(password);
                            }
                            /*
                                The request will be accepted regardless of whether a certificate is presented or not.
                                If the client presents a chain that can not be validated, the connection will be
                                accepted but the client certificate will not be available to the application.
                             */
                            sslConfig.setCertificateVerification("want");

                            connector.addSslHostConfig(sslConfig);
                        } else
                        {
                            // Without the keystore file, no SSL host config is added, though the
                            // connector is still registered.
                            log.error("KeyStore file " + KeyStoreUtils.getKeyStoreFile().getAbsolutePath() + " NOT FOUND! Certificates and private key not loaded!");
                        }

                        // Common limits are applied first; then the optional protocol and cipher
                        // lists are added before registration.
                        setCommonConnectorOptions(connector);

                        if (sslEnabledProtocols != null)
                            connector.setProperty("sslEnabledProtocols", sslEnabledProtocols);
                        if (sslCiphers != null)
                            connector.setProperty("ciphers", sslCiphers);
                        getService().addConnector(connector);
                    }
                }
            }
        }
    }

    /**
     * Shared by HTTP and HTTPS. URIs are decoded with the body encoding, POST bodies are limited
     * to `max.post.size` bytes (default 10,000,000), and up to 1,000,000 bytes of POST are saved
     * during authentication.
     */
    private void setCommonConnectorOptions(Connector connector)
    {
        connector.setUseBodyEncodingForURI(true);
        connector.setMaxPostSize(setup.getInt("max.post.size", 10000000));// default 2097152
        connector.setMaxSavePostSize(1000000);

    }

    /**
     * Registers the filters in ascending order of their "sort" init parameter, and Tomcat runs
     * filter maps in the order they are added. Example: sorts "1" and "5" run in that order, while
     * a filter whose value does not parse falls back to `Integer.MAX_VALUE` and goes last. Equal
     * keys keep the HashMap's iteration order. The map key is the filter class; name, patterns and
     * init params come from the annotation.
     */
    private void setServletFilter(StandardContext context, Map<String, WebFilter> filtersMap)
    {
        //сортировка фильтров
        List<String> sortKeys = new ArrayList<>();
        filtersMap.keySet().forEach(e -> sortKeys.add(e));
        Collections.sort(sortKeys, new Comparator<String>(){
            @Override
            public int compare(String o1, String o2)
            {
                int sort1 = Utils.parseInt(getSort(filtersMap.get(o1)), Integer.MAX_VALUE);
                int sort2 = Utils.parseInt(getSort(filtersMap.get(o2)), Integer.MAX_VALUE);

                return sort1 - sort2;
            }
        });

        //добавление фильтров
        for(String filterClass : sortKeys)
        {
            WebFilter webFilter = filtersMap.get(filterClass);

            String filterName = webFilter.filterName();
            String[] mappings = webFilter.urlPatterns();

            FilterDef filterDef = new FilterDef();
            filterDef.setFilterName(filterName);
            filterDef.setFilterClass(filterClass);

            for(WebInitParam webInitParam : webFilter.initParams())
            {
                filterDef.addInitParameter(webInitParam.name(), webInitParam.value());
            }

            context.addFilterDef(filterDef);

            // Each URL pattern gets its own `FilterMap` under the same filter name.
            for(String mapping : mappings)
            {
                FilterMap filterMap = new FilterMap();
                filterMap.addURLPattern(mapping);
                filterMap.setFilterName(filterName);

                context.addFilterMap(filterMap);

                log.info("Add mapping: " + filterClass + " to " + mapping);
            }
        }
    }
    
    /**
     * Returns the value of the last "sort" init parameter, or an empty string when there is none.
     */
    private String getSort(WebFilter webFilter)
    {
        String sort = "";

        for(WebInitParam webInitParam : webFilter.initParams())
        {
            if("sort".equals(webInitParam.name()))
            {
                sort = webInitParam.value();
            }
        }
        
        return sort;
    }

    /**
     * Добавить серверлет в указаный контекст
     * @param context
     * @param servletName
     * @param servletClass
     * @param mappings
     */
    public void addServlet(StandardContext context, String servletName, String servletClass, String[] mappings)
    {
        // A missing class name or mapping list registers nothing.
        if(mappings == null || servletClass == null)
            return;

        try
        {
            // Tries normal instantiation as a `Servlet`. If that gives null, the class is loaded
            // through the dynamic class manager, and only an `HttpService` implementation is
            // wrapped in a `DynamicExecutor`. Anything else is left unregistered.
            Servlet o = Utils.newInstance(servletClass, Servlet.class);

            // если не получилось сгенерировать сервлет, пробуем создать как динамический сервлет
            if(o == null)
            {
                Class<?> clazz = DynamicClassManager.getInstance().loadClass(servletClass);

                if(clazz != null && HttpService.class.isAssignableFrom(clazz))
                {
                    o = new DynamicExecutor(servletClass);
                }
            }

            if(o != null)
            {
                // A null name falls back to the class name, and that name links the wrapper to its
                // mappings.
                servletName = servletName != null ? servletName : servletClass;

                Wrapper wrapper = context.createWrapper();
                wrapper.setName(servletName);

                wrapper.setServletClass(servletClass);
                wrapper.setServlet(o);

                context.addChild(wrapper);

                for(String mapping : mappings)
                {
                    // Every URL pattern maps to the same servlet name.
                    context.addServletMappingDecoded(mapping, servletName);

                    log.info("Add mapping: "+servletClass+" to "+mapping);
                }
            }
        }
        catch(Exception e)
        {
            // A failure is logged for this class only; registration of other classes continues.
            log.error("Error while init class "+servletClass, e);
        }
    }

    private static void onServerShutdown()
    {
        // Only plugins implementing `OnDestroyServer` are called, each with "server".
        for(OnDestroyServer p : BGPluginManagerServer.getManager().getInvokeables(OnDestroyServer.class, false))
        {
            p.onDestroyServer("server");
        }
    }

    private static void checkFiles(String[] customFileName)
    {
        // "webroot" is resolved against the working directory, not the Tomcat base set in the
        // constructor.
        Path webrootPath = Paths.get("webroot");
        if(Files.exists(webrootPath))
        {
            // Example: {"js","custom.js"} → `webroot/js/custom.js`. Missing parent directories are
            // created and the file starts empty. An existing file is left untouched, and I/O
            // errors are printed, not thrown.
            Path customPath = Paths.get(webrootPath.toString(), customFileName);
            if(!Files.exists(customPath))
            {
                try
                {
                    Files.createDirectories(customPath.getParent());
                    Files.createFile(customPath);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            System.out.println(webrootPath.toString() + " not found!");
        }
    }

    /**
     * Прочитать аннотации и добавить серверлеты и фильтры указанного пакета в переданный контекст.
     * @param context
     * @param packageName
     */
    private void setServletAndFilters(StandardContext context, String packageName)
    {
        // Servlets are registered as soon as they are found during the scan. Filters are collected
        // and added afterwards in sorted order. A class with both annotations is registered as
        // both.
        Map<String, WebFilter> filtersMap = new HashMap<>();

        for(Class<?> clazz : Utils.getClassList(packageName))
        {
            String className = clazz.getName();

            // если класс помечен аннотацией WebServlet
            if(clazz.isAnnotationPresent(WebServlet.class))
            {
                // добавляем класс в контекст
                WebServlet webServlet = clazz.getAnnotation(WebServlet.class);
                addServlet(context, webServlet.name(), className, webServlet.urlPatterns());
            }

            // если класс помечен аннотацией WebFilter
            if(clazz.isAnnotationPresent(WebFilter.class))
            {
                // добавляем класс в карту фьлтров
                filtersMap.put(className, clazz.getAnnotation(WebFilter.class));
            }
        }

        // добавляем все фильтры и их мэппинги в контекст
        setServletFilter(context, filtersMap);
    }
}
