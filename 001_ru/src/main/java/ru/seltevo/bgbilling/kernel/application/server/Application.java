/*
 * Starts a server application from the XML file conf/<name>.xml and also serves admin commands for
 * it. The constructor loads settings and checks through events that no other instance runs with
 * the same app.id, then walks the XML tree. Each bean element is created by reflection or Groovy,
 * bound by name in both the naming context and the script engine, and registered as an MBean.
 * Lifecycle beans are queued during the walk, then initialised and started in document order, and
 * stopped and destroyed in reverse order by a shutdown hook. main either sends its arguments as a
 * command to a running instance's admin port or starts a new instance.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.beans.ConstructorProperties;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.application.server.event.ApplicationRunningEvent;
import ru.seltevo.bgbilling.kernel.application.server.event.CheckApplicationRunEvent;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.bootstrap.Shutdown;
import ru.seltevo.common.jmx.AnnotatedMBean;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.jmx.MBeanUtils;
import ru.seltevo.common.logging.BGNestedContext;
import ru.seltevo.common.logging.Log4j2;
import ru.seltevo.common.server.benchmark.DiskBenchmark;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerThreadFactory;

public class Application implements CommandListener {
	public static AtomicInteger shutdownHookCount = new AtomicInteger();

    /**
     * Set in the constructor right after the settings load, before the app.id check and the XML
     * walk, so it is already non-null while beans are being built.
     */
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }
    private static Logger log;

    private final CommandPortListener commandPortListener;

    private final ScriptEngine scriptEngine;
    private final Context env;
    private final Setup setup;

    /**
     * Each entry is {Lifecycle bean, nested log context or null}, in the order the beans appear in
     * the XML; the shutdown hook walks a reversed copy.
     */
    private final List<Object[]> lifecycleList = new ArrayList<Object[]>();
    /**
     * Taken when the object is constructed; the "status" command reports uptime from it.
     */
    private Date startTime = new Date();

	public Application( String configFile, CommandPortListener commandPortListener )
		throws Throwable
	{
	    Log4j2.init( "conf" );
	    log = LogManager.getLogger();

        this.commandPortListener = commandPortListener;

        ScriptEngineManager factory = new ScriptEngineManager();
	    scriptEngine = factory.getEngineByName( "groovy" );

		Setup.setSetup( new Setup( "conf." + configFile ) );
		setup = Setup.getSetup();
		instance = this;

		// The value must be positive. Zero or a negative value aborts startup with BGException
		// before any bean is created.
		final int appId = SetupParam.getApplicationId( setup );

        if( appId <= 0 ) {
            throw new BGException( "Parameter app.id not defined in application XML!" );
        }

        // Answers another instance's reply: if some process reports it is already running with
        // this app.id, this one logs the clash and exits with status 1 from a separate thread.
        EventProcessor.getInstance().addListener( new EventListener<ApplicationRunningEvent>() {
            public void notify( ApplicationRunningEvent e, EventListenerContext ctx ) {
                if( appId == e.getApplicationId() ) {
                    log.error( "Already running application with app.id=" + appId + "!!!" );

                    new Thread(){
                        public void run(){
                            System.exit( 1 );
                        }
                    }.start();
                }
            }
        }, ApplicationRunningEvent.class);

        // The responder below is registered only after this check is published. Registering it
        // earlier could let this instance answer its own check and shut itself down.
        EventProcessor.getInstance().publish( new CheckApplicationRunEvent(appId) );

        EventProcessor.getInstance().addListener( new EventListener<CheckApplicationRunEvent>() {
            public void notify( CheckApplicationRunEvent e, EventListenerContext ctx ) {
                if( appId == e.getApplicationId() ) {
                    try {
                        EventProcessor.getInstance().publish( new ApplicationRunningEvent(appId) );
                    }
                    catch( Throwable ex ) {
                        log.error( ex.getMessage(), ex );
                    }
                }
            }
        }, CheckApplicationRunEvent.class);

		AlarmSender.initSender( setup );

		env = Setup.getEnvironment();
		// The file is conf/<configFile>.xml, e.g. "application" gives conf/application.xml. Parse
		// errors are thrown, not logged.
		Document document = XMLUtils.parseDocument( new InputSource( new FileInputStream( "conf" + File.separatorChar + configFile + ".xml" ) ), XMLUtils.ErrorShowType.EXCEPTION );
		application( document.getDocumentElement() );

		// Registered last, so the "status" and "gc" commands reach this object only after every
		// bean has been built and started.
		commandPortListener.addListener(this);
	}

	/**
	 * Does nothing unless the root element is named "application". Otherwise it installs the
	 * shutdown hook first, so beans are stopped even if a later step throws. Next it builds every
	 * bean from the tree, then runs init and start inside a temporary ServerContext.
	 */
	private void application( Element element )
	    throws Throwable
	{
		if( !"application".equals( element.getNodeName() ) ) {
			return;
		}

		Shutdown.addShutdownHook(
		    new Runnable() {
		        public void run() {
		            try {
    	                // Works on a reversed copy, so the last bean started is the first stopped.
    	                // For beans A, B, C the stop order is C, B, A. Destroy then runs in that
    	                // same order for the ExtendedLifecycle ones. One throwing stop() ends the
    	                // whole hook, so later beans are not stopped.
    	                List<Object[]> lifecycleList = new ArrayList<Object[]>( Application.this.lifecycleList );
    	                Collections.reverse( lifecycleList );

    	                for( Object[] o : lifecycleList ) {
    	                    Lifecycle lifecycle = (Lifecycle)o[0];
    	                    String ctx = (String)o[1];
    	                    if( ctx != null && ctx.trim().length() > 0 ) {
    	                        try {
    	                            BGNestedContext.push( ctx );
    	                            log.info( "Stopping "  + lifecycle );
    	                            lifecycle.stop();
    	                        }
    	                        finally {
    	                            BGNestedContext.pop();
    	                        }
    	                    }
    	                    else {
                                log.info( "Stopping "  + lifecycle );
                                lifecycle.stop();
    	                    }
    	                }

    	                for( Object[] o : lifecycleList ) {
    	                    if( !(o[0] instanceof ExtendedLifecycle) ) {
    	                        continue;
    	                    }

    	                    ExtendedLifecycle lifecycle = (ExtendedLifecycle)o[0];
    	                    String ctx = (String)o[1];

    	                    if( ctx != null && ctx.trim().length() > 0 ) {
                                try {
                                    BGNestedContext.push( ctx );
                                    log.info( "Destroying "  + lifecycle );
                                    lifecycle.destroy();
                                }
                                finally {
                                    BGNestedContext.pop();
                                }
                            }
                            else {
                                log.info( "Destroying "  + lifecycle );
                                lifecycle.destroy();
                            }
    	                }
		            } catch( Throwable e ) {
		                log.error( e.getMessage(), e );
		            }
		        }
		    }
		);

        // Binding the application itself lets later beans look it up by the name "application".
        env.bind( "application", this );

        // Makes "setup" visible to Groovy, which the "setup#key" rewrite in params() and
        // processBean() depends on.
        scriptEngine.put( "setup", setup );

        String context = element.getAttribute( "context" );
        // The root context is pushed here and never popped in this method, so it stays the outer
        // logging context for the rest of startup.
        if( context != null && context.length() > 0 ) {
            BGNestedContext.push( context );
        }

		processChildren( element, context );

		// The ServerContext exists only if at least one Lifecycle bean was queued. It is installed
		// as the thread's context for init and start, then destroyed, and the caller's context is
		// put back in the finally block.
		if( lifecycleList.size() > 0 ) {
		    ServerContext serverContext =
		        new ServerContext(
				    setup,
                    ConnectionSet.newInstance( setup, true ),
                    SetupParam.getModuleId( setup ),
                    0
		        );

            ThreadContext parent = ThreadContext.get();

            serverContext.init();
		    try {
	            ThreadContext.set( serverContext );

		        // Only ExtendedLifecycle beans have an init phase. Every such bean is inited
		        // before any bean is started. MBeans reachable through a bean's fields are scanned
		        // only when the bean has a non-blank context.
		        for( Object[] o : lifecycleList ) {
		            if( !(o[0] instanceof ExtendedLifecycle) ) {
		                continue;
		            }

		            ExtendedLifecycle lifecycle = (ExtendedLifecycle)o[0];
		            String ctx = (String)o[1];

                    if( ctx != null && ctx.trim().length() > 0 ) {
                        try {
                            BGNestedContext.push( ctx );
                            log.info( "Init "  + lifecycle );
                            lifecycle.init();
                            log.info( "Inited "  + lifecycle );
                            findMBeans( lifecycle, true );
                        }
                        finally {
                            BGNestedContext.pop();
                        }
                    }
                    else {
                        log.info( "Init "  + lifecycle );
                        lifecycle.init();
                        log.info( "Inited "  + lifecycle );
                    }
		        }

                try {
                    // подтверждаем изменения, даже если они не внесены
                    serverContext.getConnectionSet().commit();
                }
                catch( Exception ex ) {
                    log.error( ex.getMessage(), ex );
                }

                try {
                    // подтверждаем изменения, даже если они не внесены
                    serverContext.commit();
                }
                catch( Exception ex ) {
                    log.error( ex.getMessage(), ex );
                }

	            // Start runs over all queued Lifecycle beans in XML order, after init and the
	            // commits above. Any exception leaves the loop, and the finally block still
	            // destroys the ServerContext.
	            for( Object[] o : lifecycleList ) {
	                Lifecycle lifecycle = (Lifecycle)o[0];
	                String ctx = (String)o[1];

	                if( ctx != null && ctx.trim().length() > 0 ) {
	                    try {
	                        BGNestedContext.push( ctx );
	                        log.info( "Starting "  + lifecycle );
	                        lifecycle.start();
	                        log.info( "Started "  + lifecycle );
	                        findMBeans( lifecycle, true );
	                    }
	                    finally {
	                        BGNestedContext.pop();
	                    }
	                }
	                else {
	                    log.info( "Starting "  + lifecycle );
	                    lifecycle.start();
	                    log.info( "Started "  + lifecycle );
	                }
	            }

                try {
                    // подтверждаем изменения, даже если они не внесены
                    serverContext.getConnectionSet().commit();
                }
                catch( Exception ex ) {
                    log.error( ex.getMessage(), ex );
                }

                try {
                    // подтверждаем изменения, даже если они не внесены
                    serverContext.commit();
                }
                catch( Exception ex ) {
                    log.error( ex.getMessage(), ex );
                }
		    }
		    finally {
		        serverContext.destroy();

                ThreadContext.set( parent );
		    }
		    }

		// The set only prevents duplicate registration during startup. It is emptied once startup
		// is done.
		annotatedMBeans.clear();
	}

	/**
	 * Handles three element kinds and silently ignores any other. A "context" element changes the
	 * nested logging context for its children only. A failure prints the node's name attribute to
	 * stderr and rethrows, so startup stops at the first broken node.
	 */
	private void process( Element element, String context )
	    throws Throwable
	{
        try {
    		if( "context".equals( element.getNodeName() ) ) {
        		context = element.getAttribute( "name" );

        		BGNestedContext.push( context );
        		try {
        		    processChildren( element, context );
        		}
        		finally {
        		    BGNestedContext.pop();
        		}
    		}
    		else if( "bean".equals( element.getNodeName() ) ) {
    			processBean( element );
    		}
            else if( "scheduledExecutorService".equals( element.getNodeName() ) ) {
                String name = element.getAttribute( "name" );

                String nestedContext = element.getAttribute( "context" );
                // Falls back to 1 when corePoolSize is absent or cannot be parsed.
                int corePoolSize = Utils.parseInt( element.getAttribute( "corePoolSize" ), 1 );

                // A non-empty context attribute on the element replaces the inherited context, and
                // only for this pool's worker threads.
                if( nestedContext != null && nestedContext.length() > 0 ) {
                    context = nestedContext;
                }

                String threadContextFactoryName = element.getAttribute( "threadContextFactory" );
                if( Utils.isBlankString( threadContextFactoryName ) )
                    threadContextFactoryName = "threadContextFactory";

                ThreadContextFactory<ThreadContext> threadContextFactory = null;
                // If no factory is bound under that name, the lookup failure is ignored and the
                // pool gets a null factory.
                try {
                    threadContextFactory = (ThreadContextFactory<ThreadContext>) env.lookup( threadContextFactoryName );
                }
                catch( NamingException e ) {
                    // nop
                }

                ScheduledExecutorService threadPool =
                    Executors.newScheduledThreadPool(
                        corePoolSize,
                        new WorkerThreadFactory( name, context, threadContextFactory )
                    );

                // The pool is stored only in the script engine, not in the naming context, so
                // beans reach it by name from Groovy text, not by constructor lookup.
                scriptEngine.put( name, threadPool );
            }

            return;
        }
        catch( Throwable e ) {
            System.err.println( "Error on node " + element.getAttribute( "name" ) );
            throw e;
        }
	}

	private Set<Object> annotatedMBeans = new HashSet<Object>();

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones. Each non-null
	 * field value is registered once as an annotated MBean. With deep=true it goes one level
	 * further. Example: a bean with field cache whose class has field map registers cache and map,
	 * but not map's own fields. The field's accessible flag is put back after reading. Any
	 * exception stops the scan and is only logged.
	 */
	private void findMBeans( Object o, boolean deep ) {
	    try {
    	    for( Field f : o.getClass().getDeclaredFields() ) {
    	        boolean a = f.isAccessible();
    	        // Java 17 keeps the JDK's private fields closed; such a field is skipped.
    	        if( !a && !f.trySetAccessible() ) {
                    continue;
    	        }

    	        Object o1 = f.get( o );

                f.setAccessible( a );

    	        if( o1 != null && !o1.getClass().isPrimitive() ) {
    	            if( !annotatedMBeans.contains( o1 ) ) {
    	                annotatedMBeans.add( o1 );

    	                AnnotatedMBean.register( o1 );
    	            }

    	            if( deep ) {
    	                findMBeans( o1, false );
    	            }
    	        }
    	    }
	    }
	    catch( Exception ex ) {
	        log.error( ex.getMessage(), ex );
	    }
	}

	private void processBean( Element element )
		throws Throwable
	{
		String className = element.getAttribute( "class" );
		if( Utils.isBlankString( className ) ) {
			// With no class attribute the bean is a String, which is what the value attribute or
			// text then supplies.
			className = String.class.getCanonicalName();
		}

		Class<?> clazz = null;

		clazz = Class.forName( className );

		// Imports the class's package, and its superclass's package, into the Groovy engine, so
		// later param scripts can name those types without qualification.
		scriptEngine.eval(
            "import " + clazz.getPackage().getName() + ".*;"
        );

		if( clazz.getSuperclass() != null && !Object.class.equals( clazz.getSuperclass() ) ) {
		    scriptEngine.eval(
	            "import " + clazz.getSuperclass().getPackage().getName() + ".*;"
	        );
		}

		String name = element.getAttribute( "name" );

		Object bean = null;

		String stringValue = element.getAttribute( "value" );
		if( stringValue != null && stringValue.trim().length() > 0 ) {
			bean = stringValue;
		}

        Element constructorEl = XMLUtils.selectElement( element, "constructor" );

        // Named arguments come from the constructor element when there is one, otherwise from
        // param children of the bean element itself. Insertion order is kept.
        Map<String, Object> properties = params( constructorEl != null ? constructorEl : element );

        // Пытаемся использовать какой-нибудь factoryMethod, чтобы что-то создать
        String factoryMethod;
        // A non-blank factoryMethod attribute only turns this path on. Methods are chosen by their
        // @MethodProperties annotation and whether the arguments fit. Each argument is looked up
        // in the params first, then by name in the naming context, and stays null if neither has
        // it. When several methods fit, the last one invoked wins.
        if( constructorEl != null && (factoryMethod = constructorEl.getAttribute( "factoryMethod" )) != null && (factoryMethod = factoryMethod.trim()).length() > 0 ) {
            List<Object> params = new ArrayList<>();

            for( Method method : clazz.getMethods() ) {
                MethodProperties methodProperties = method.getAnnotation( MethodProperties.class );
                if( methodProperties != null ) {
                    params.clear();
                    for( String p : methodProperties.value() ) {
                        Object o2 = properties.get( p );
                        if( o2 == null ) {
                            try {
                                o2 = env.lookup( p );
                            }
                            catch( NamingException e1 ) {
                                // nop
                            }
                        }

                        params.add( o2 );
                    }

                    if( method.getParameterTypes().length == params.size() && checkConstructor( method.getParameterTypes(), params ) ) {
                        bean = method.invoke( null, params.toArray() );
                    }
                }
            }

            // If no annotated method produced a bean, any public static method with no parameters
            // is invoked, again with the last one winning.
            if( bean == null ) {
                params.clear();

                for( Method method : clazz.getMethods() ) {
                    if( Modifier.isStatic( method.getModifiers() ) && method.getParameterTypes().length == params.size() && checkConstructor( method.getParameterTypes(), params ) ) {
                        bean = method.invoke( null, params.toArray() );
                    }
                }
            }
        }


        if( bean == null ) {
            // Names come from @ConstructorProperties and are resolved like the factory arguments:
            // the params first, then the naming context.
            bean = tryCreateBean(clazz, properties, c -> Optional.ofNullable(c.getAnnotation(ConstructorProperties.class))
                    .map(a -> a.value()).orElse(null));
        }

        if( bean == null ) {
            bean = tryCreateBean(clazz, properties, c -> Optional.ofNullable(c.getAnnotation(MethodProperties.class))
                    .map(a -> a.value()).orElse(null));
        }

        String text = XMLUtils.selectText( element, "text()" );
        if( text != null ) {
            text = text.trim();
        }

        // Positional path. The constructor's param values are passed in document order. Without a
        // constructor element, the trimmed text is one Groovy expression whose result is the only
        // argument. "setup#db.url" becomes setup.get( "db.url", null ). The last public
        // constructor with a matching count and fitting types is used.
        if( (bean == null && constructorEl != null) || (text != null && text.length() > 0) ) {
            List<Object> params = new ArrayList<>();

            if( constructorEl != null ) {
                Map<String, Object> paramMap = params( constructorEl );
                for( Object o2 : paramMap.values() ) {
                    params.add( o2 );
                }
            }
            else {
                if( text.startsWith( "setup#" ) ) {
                    text = text.substring( 6 );
                    text = "setup.get( \"" + text + "\", null )";
                    params.add( scriptEngine.eval( text ) );
                }
                else {
                    params.add( scriptEngine.eval( text ) );
                }
            }

            for( Constructor<?> constructor : clazz.getConstructors() ) {
                if( constructor.getParameterTypes().length == params.size() ) {
                    if( checkConstructor( constructor.getParameterTypes(), params ) ) {
                        bean = constructor.newInstance( params.toArray() );
                    }
                }
            }
        }

		if( bean == null ) {
	        // Last resort. A class with no public no-arg constructor throws here, which fails
	        // startup.
	        bean = clazz.getConstructor().newInstance();
		}

		if( bean != null ) {
		    // Each invoke element calls the named no-argument method through Groovy, with the bean
		    // bound as "bean" only for that call.
		    for( Element invoke : XMLUtils.selectElements( element, "invoke" ) ) {
                String method = invoke.getAttribute( "method" );
                if( method != null && method.length() > 0 ) {
                    scriptEngine.put( "bean", bean );
                    scriptEngine.eval( "bean." + method + "();" );
                    scriptEngine.put( "bean", null );
                }
            }

            if(bean instanceof CommandListener && commandPortListener!=null){
                commandPortListener.addListener((CommandListener)bean);
            }

		    // Lifecycle beans are only queued with the current nested context, and their fields
		    // are scanned later during init or start. Other beans have their fields scanned now.
		    if( bean instanceof Lifecycle ) {
		        String context = BGNestedContext.peek();
		        lifecycleList.add( new Object[]{ (Lifecycle)bean, context } );
		    }
		    else {
		        findMBeans( bean, true );
		    }
		}

        // A repeated name turns the binding into a List. The first duplicate of A with B rebinds
        // the name to [A, B], and a third bean is appended. If the first bean bound under the name
        // is itself a List, new beans are appended to it.
        Object old = scriptEngine.get( name );
        if( old != null ) {
            if( !(old instanceof List) ) {
                List<Object> params = new ArrayList<>();
                params.add( old );

                old = params;

                env.unbind( name );
                scriptEngine.put( name, old );
                env.bind( name, old );
            }

            ((List)old).add( bean );
        }
        else {
            scriptEngine.put( name, bean );
            env.bind( name, bean );
        }

        if( !annotatedMBeans.contains( bean ) ) {
            annotatedMBeans.add( bean );

            AnnotatedMBean.register( bean );
        }
	}

    /**
     * Tries every public constructor whose argument names the producer supplies, skipping one
     * whose name count differs from its parameter count. The last constructor whose arguments fit
     * is the one used, and the result is null if none fits.
     */
    private Object tryCreateBean(Class<?> clazz, Map<String, Object> properties, Function<Constructor<?>, String[]> argsNamesProducer)
            throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Object bean = null;
        for (Constructor<?> constructor : clazz.getConstructors()) {
            String[] argsNames = argsNamesProducer.apply(constructor);
            if (argsNames == null) {
                continue;
            }
            if (constructor.getParameterTypes().length != argsNames.length) {
                log.warn("Constructor annotation is invalid: " + constructor);
                continue;
            }
            List<Object> params = getMethodParams(properties, argsNames);
            assert constructor.getParameterTypes().length == params.size();
            if (checkConstructor(constructor.getParameterTypes(), params)) {
                bean = constructor.newInstance(params.toArray());
            }
        }
        return bean;
    }

    private List<Object> getMethodParams(Map<String, Object> properties, String[] argsNames) {
        List<Object> params = new ArrayList<>();

        for( String p : argsNames ) {
            Object o = properties.get( p );
            if( o == null ) {
                try {
                    o = env.lookup( p );
                }
                catch( NamingException e ) {
                    // nop
                }
            }

            params.add( o );
        }
        return params;
    }

    /**
     * Two passes. The first rejects the argument list if any non-null value cannot be assigned to
     * its parameter type. A Number for int or long, a Boolean for boolean, and any String are let
     * through. The second replaces nulls, and Strings or Numbers not assignable to their types,
     * with Utils.convert results, in place in params. Example: "5" for an int parameter passes the
     * first pass and is converted in the second. Callers must pass a list at least as long as
     * parameterTypes.
     */
    private boolean checkConstructor( Class<?>[] parameterTypes, List<Object> params ) {
        int size = parameterTypes.length;
        for( int i = 0; i < size && i < params.size(); i++ ) {
            if( params.get( i ) != null &&
                    !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() ) &&
                    !( params.get( i ) instanceof Number && ( int.class.equals( parameterTypes[i] ) || long.class.equals( parameterTypes[i] ) ) ) &&
                    !( params.get( i ) instanceof Boolean && boolean.class.equals( parameterTypes[i] ) ) &&
                    !params.get( i ).getClass().equals( String.class )
                ) {
                System.err.println( "Incorrect parameter: " + i );
                return false;
            }
        }

        int paramCount = parameterTypes.length;
        for( int i = 0; i < paramCount; i++ ) {
            if( params.get( i ) == null ||
                    (params.get( i ) instanceof String || params.get( i ) instanceof Number) &&
                            !parameterTypes[i].isAssignableFrom( params.get( i ).getClass() ) ) {
                params.set( i, Utils.convert( params.get( i ), parameterTypes[i] ) );
            }
        }
        return true;
    }

    /**
     * A value attribute is kept as a literal String. Otherwise the trimmed text is run as Groovy,
     * with "setup#key" turned into a setup lookup. A repeated param name keeps its first position
     * but the later value.
     */
    private Map<String, Object> params( Element element )
		throws ScriptException, XPathExpressionException, DOMException
	{
		Map<String, Object> params = new LinkedHashMap<>();

		if( element != null ) {
			for( Element param : XMLUtils.selectElements( element, "param" ) ) {
				String beanName = param.getAttribute( "name" );
				String value = param.getAttribute( "value" );
				String text = param.getTextContent().trim();

				if( value != null && value.length() > 0 ) {
					params.put( beanName, value );
				}
				else if( text.startsWith( "setup#" ) ) {
					text = text.substring( 6 );
					text = "setup.get( \"" + text + "\", null )";
					params.put( beanName, scriptEngine.eval( text ) );
				}
				else {
			    	params.put( beanName, scriptEngine.eval( text ) );
				}
			}
		}

    	return params;
	}

	/**
	 * Only element children are processed, in document order. Text and comment nodes are skipped.
	 */
	private void processChildren( Element element, String context )
	    throws Throwable
	{
		NodeList children = element.getChildNodes();
		int size = children.getLength();

		for( int i = 0; i < size; i++ ) {
			Node node = children.item( i );
			if( node.getNodeType() == Node.ELEMENT_NODE ) {
				process( (Element)node, context );
			}
		}
	}

	public CommandPortListener getCommandPortListener() {
	    return commandPortListener;
	}

	public static void exit() {
	    System.exit( 0 );
	}

	public static void main( String[] args )
		throws FileNotFoundException, XPathExpressionException,
			IllegalArgumentException, ScriptException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NamingException
	{
	    // Do not remove it!
	    Log4j2.init( "conf" );
	    log = LogManager.getLogger();

		// The config name comes from the app.config system property, defaulting to "application".
		// That same name is passed on to the constructor.
		final String appConfig = System.getProperty( "app.config", "application" );
	    DefaultServerSetup defaultServerSetup = new DefaultServerSetup( "conf." + appConfig );
    	// A port in the config file wins over the admin.port system property. With neither, -1
    	// leads to exit code -2.
    	int adminPort = defaultServerSetup.getInt( "admin.port", Utils.parseInt( System.getProperty( "admin.port" ), -1 ) );

    	if( adminPort <= 0 ) {
    		System.err.println( "Error: incorrect admin.port. Exit..." );
    		System.exit( -2 );
    	}

		try {
			if( args.length > 0 ) {
			    String[] cmd = Arrays.copyOfRange( args, 0, args.length );

    			CommandPortListener.sendCommand( "127.0.0.1", adminPort, cmd );
    		}
    		else {
        		// запускаем сервис приёма оповещений по адресу, заданному в файле настроек
				String commandPortListenerClassName = defaultServerSetup.get( "command.port.listener" );

				CommandPortListener commandPortListener = null;

				if( commandPortListenerClassName != null && !commandPortListenerClassName.trim().isEmpty() )
				{
					try
					{
						// The configured class needs a public (String, int) constructor and is
						// given a null host. Any failure prints to stderr and falls back to the
						// plain CommandPortListener.
						commandPortListener = (CommandPortListener) Class
								.forName( commandPortListenerClassName ).getConstructor( String.class, int.class )
								.newInstance( null, adminPort );
					}
					catch( Exception e )
					{
						System.err.println( "Error create app's CommandPortListener (" + commandPortListenerClassName + "): " + e.toString() );
						commandPortListener = new CommandPortListener( null, adminPort );
					}
				}
				else
				{
					commandPortListener = new CommandPortListener( null, adminPort );
				}

				new Application( appConfig, commandPortListener );
			}
		} catch( Throwable e ) {
			// Logging is wrapped so that a failure inside it still reaches the stack trace print
			// and exit code -1.
			try {
				log.fatal( "Fatal error, exit: " + e.getMessage() );
				log.fatal( e.getMessage(), e );

				log.fatal( "Shutdown with error" );
			}
			catch( Throwable e1 ) {
				// nop
			}

			e.printStackTrace();
			System.exit( -1 );
		}
	}

    @Override
    @MBeanAttribute
    public String getCommandsHelp() {
        return
            "status - show Application status\n" +
            "gc - call garbage collector\n"
            ;
    }

    @Override
    public String executeCommand( String cmd, String param ) {
        StringBuilder result = new StringBuilder();

        // Unknown commands fall through both branches and return an empty string.
        if( "status".equals( cmd ) ) {
            result.append( ServerUtils.uptimeStatus( startTime ) ).append( "\n" );
            result.append( Utils.memoryStatus() ).append( "\n" );
            result.append( "Trees in cache: " ).append( TariffTreesCache.getCache().getCacheStatus() ).append( "\n" );
            result.append( setup.getPoolStatus() );
        }
        else if( "gc".equals( cmd ) ) {
            log.info( "GC called" );
            System.gc();
            result.append( "GC called" );
        }

        return result.toString();
    }

    /**
     * Splits at the first space: "mbeanGet a b" gives command "mbeanGet" with params "a b". A
     * leading space, or no space at all, leaves the whole string as the command with empty params.
     */
    public static String executeCommonCommand( String command ) {
        String params = "";
        int pos = command.indexOf( " " );

        if( pos > 0 ) {
            params = command.substring( pos + 1, command.length() );
            command = command.substring( 0, pos );
        }

        return executeCommonCommand( command, params );
    }

	/**
	 * Returns null for a command it does not know, and also when diskBenchmarkSync hits an
	 * encoding error.
	 */
	public static String executeCommonCommand( final String cmd, final String param ) {
		if( "diskBenchmark".equals( cmd ) ) {
			// The benchmark runs on its own thread, so the caller gets an answer at once and the
			// result goes only to the log.
			new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream( out, true, "UTF-8" );

							DiskBenchmark.execute( param.split( "\\s+" ), ps );
							ps.flush();

							String result = out.toString( "UTF-8" );
							log.info( "Disk benchmark:\n" + result );
						} catch (UnsupportedEncodingException ex) {
							log.error(ex.getMessage(), ex);
						}
					}
				}
			).start();

			return "Disk benchmark started. Look result in log.";
		} else if( "diskBenchmarkSync".equals( cmd ) ) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream( out, true, "UTF-8" );

				DiskBenchmark.execute( param.split( "\\s+" ), ps );
				ps.flush();

				String result = out.toString( "UTF-8" );
				log.info( "Disk benchmark:\n" + result );
				return result;
			} catch (UnsupportedEncodingException ex) {
				log.error(ex.getMessage(), ex);
			}
		} else if( "mbeanGet".equals( cmd ) ) {
			// Needs two whitespace-separated tokens. With fewer, the index error is caught and
			// returned as a stack trace string, and mbeanSet below needs three.
			String[]params = param.split("\\s+");
			try {
				return MBeanUtils.mbeanGet(params[0],params[1]);
			} catch(Exception e) {
				return exceptionToString(e);
			}
		} else if( "mbeanSet".equals( cmd ) ) {
			String[]params = param.split("\\s+");
			try {
				return MBeanUtils.mbeanSet(params[0],params[1],params[2]);
			} catch(Exception e) {
				return exceptionToString(e);
			}
		} else if( "mbeanQuery".equals( cmd ) ) {
			try {
				return MBeanUtils.mbeanQuery(param);
			} catch(Exception e) {
				return exceptionToString(e);
			}
		} else if( "mbeanInvoke".equals( cmd ) ) {
			String[]params = param.split("\\s+");
			try {
				return MBeanUtils.mbeanInvoke(params[0],params[1]);
			} catch(Exception e) {
				return exceptionToString(e);
			}
		} else if( "stackTrace".equals( cmd ) ) {
			try {
				StringBuilder sb = new StringBuilder();
				AlarmSender.dumpStack( sb );
				String result = sb.toString();
				log.info( "stackTrace" );
				log.info( result );
				return result;
			} catch(Exception e) {
				return exceptionToString(e);
			}
		} else if( "sysvar".equals( cmd ) ) {
			return Utils.getSystemVariables();
		} else if( "javavar".equals( cmd ) ) {
			return Utils.getJavaProperties();
		} else if ("dynClassRun".equals(cmd)){
			try {
				// Reports "Ok" only when the invoker returns normally. Any exception is returned
				// as its stack trace text.
				GlobalScriptInvoker.invoke(param);
				return("Ok");
			} catch(Exception e) {
				return exceptionToString(e);
			}
		}
		return null;
	}

	private static String exceptionToString(Exception e) {
		return(BGException.printStackTraceToString(e));
	}
}
