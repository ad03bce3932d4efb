package ru.seltevo.bgbilling.client.common;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import seltevo.billing.module.admin.TransferManager;

/**
 * Контекст клиентского модуля: модуль, код модуля, договор и ресурсы. Через него экраны получают
 * веб-сервисы, справочники и отправляют XML-запросы от имени вошедшего пользователя.
 */
public class ClientContext
{
    private static final ThreadLocal<Deque<ClientContext>> stack = ThreadLocal.withInitial( LinkedList::new );

    /** Proxies are reused for the same address and session. */
    private static final Map<String, Object> ports = new ConcurrentHashMap<>();

    /** How each client directory loads its items. */
    private static final Map<Class<?>, DirectoryLoader> directoryLoaders = new HashMap<>();
    static
    {
        directoryLoaders.put( Country.class, ctx -> ctx.getPort( AddressService.class, 0 ).searchCountryList( null, null, null ).getList() );
        directoryLoaders.put( City.class, ctx -> ctx.getPort( AddressService.class, 0 ).cityList( 0 ) );
        directoryLoaders.put( UserInfo.class, ctx -> ctx.getPort( UserService.class, 0 ).listUsers().stream()
            .map( user -> new UserInfo( user.getId(), user.getName(), user.getTitle() ) ).toList() );
        directoryLoaders.put( Domain.class, ctx -> {
            List<Domain> result = new ArrayList<>();
            addDomains( result, ctx.getPort( DomainService.class, 0 ).domainTree().getChildren() );
            return result;
        } );
        directoryLoaders.put( ReserveType.class, new DirectoryLoader()
        {
            @Override
            public List<? extends Id> load( ClientContext context )
                throws BGException
            {
                return context.getPort( ReserveService.class, 0 ).reserveTypeList( false );
            }

            @Override
            public void update( ClientContext context, Id item )
                throws BGException
            {
                context.getPort( ReserveService.class, 0 ).reserveTypeUpdate( (ReserveType)item );
            }

            @Override
            public void delete( ClientContext context, int id )
                throws BGException
            {
                context.getPort( ReserveService.class, 0 ).reserveTypeDelete( id );
            }
        } );
    }

    /**
     * Домены дерева списком (дочерние - после родителя).
     */
    private static void addDomains( List<Domain> result, List<Domain> domains )
    {
        for( Domain domain : domains != null ? domains : List.<Domain>of() )
        {
            result.add( domain );
            addDomains( result, domain.getChildren() );
        }
    }

    private final String module;
    private final int moduleId;
    private final int contractId;
    private final String resourceBundleName;

    public ClientContext( String module, int moduleId, int contractId, String resourceBundleName )
    {
        this( module, moduleId, contractId, resourceBundleName, null );
    }

    /**
     * The module document stays with the panel that read it; the context does not need it.
     */
    public ClientContext( String module, int moduleId, int contractId, String resourceBundleName, Document moduleDoc )
    {
        this.module = module;
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.resourceBundleName = resourceBundleName;
    }

    /**
     * The context last pushed on this thread, or null.
     */
    public static ClientContext get()
    {
        return stack.get().peek();
    }

    public static void push( ClientContext context )
    {
        stack.get().push( context );
    }

    public static ClientContext pop()
    {
        return stack.get().poll();
    }

    public String getModule()
    {
        return module;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

    public <T> T getPort( Class<T> clazz )
    {
        return getPort( clazz, moduleId );
    }

    /**
     * A JAX-WS proxy of the service at {@code <url>/bgbilling/ws/<mid>/<interface>}, calling with
     * the session cookie of the login. A negative module id means the kernel (0).
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getPort( Class<T> clazz, int moduleId )
    {
        String address = TransferManager.getUrl() + "/ws/" + Math.max( moduleId, 0 ) + "/" + clazz.getName();
        String cookie = TransferManager.getSessionCookie();
        return (T)ports.computeIfAbsent( address + "|" + cookie, key -> {
            JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
            factory.setServiceClass( clazz );
            factory.setAddress( address );
            Object port = factory.create();
            if( cookie != null )
            {
                Client client = ClientProxy.getClient( port );
                Map<String, List<String>> headers = new HashMap<>();
                headers.put( "Cookie", List.of( cookie ) );
                client.getRequestContext().put( Message.PROTOCOL_HEADERS, headers );
            }
            // пустой список приходит без элементов, то есть как null
            return Proxy.newProxyInstance( clazz.getClassLoader(), new Class<?>[] { clazz }, ( proxy, method, args ) -> {
                try
                {
                    Object result = method.invoke( port, args );
                    return result == null && method.getReturnType() == List.class ? new ArrayList<>() : result;
                }
                catch( InvocationTargetException e )
                {
                    throw e.getCause();
                }
            } );
        } );
    }

    public <T> T getWebService( Class<T> clazz )
    {
        return getPort( clazz );
    }

    public <T> T getWebService( Class<T> clazz, int moduleId )
    {
        return getPort( clazz, moduleId );
    }

    /**
     * Справочник элементов указанного класса; элементы загружаются с сервера при первом обращении.
     */
    public <K extends Id> Directory<K> getDirectory( Class<K> clazz )
        throws BGException
    {
        DirectoryLoader loader = directoryLoaders.get( clazz );
        if( loader == null )
        {
            throw new BGMessageException( "Справочник не поддерживается: " + clazz.getName() );
        }
        return new ClientDirectory<>( this, loader );
    }

    public Request newRequest()
    {
        Request request = new Request();
        request.setModule( module );
        request.setModuleId( moduleId );
        request.setContractId( contractId );
        return request;
    }

    public Request newRequest( String action )
    {
        Request request = newRequest();
        request.setAction( action );
        return request;
    }

    public Document getDocument( Request request )
    {
        return TransferManager.getDocument( request );
    }

    public InputStream getInputStream( Request request )
    {
        return TransferManager.getInputStream( request );
    }

    private interface DirectoryLoader
    {
        List<? extends Id> load( ClientContext context )
            throws BGException;

        default void update( ClientContext context, Id item )
            throws BGException
        {
            throw new BGMessageException( "Справочник только для чтения" );
        }

        default void delete( ClientContext context, int id )
            throws BGException
        {
            throw new BGMessageException( "Справочник только для чтения" );
        }
    }

    /**
     * Read-only directory over the list loaded once from the server.
     */
    private static class ClientDirectory<K extends Id>
        implements Directory<K>
    {
        private final ClientContext context;
        private final DirectoryLoader loader;
        private Map<Integer, K> items;

        private ClientDirectory( ClientContext context, DirectoryLoader loader )
        {
            this.context = context;
            this.loader = loader;
        }

        @SuppressWarnings( "unchecked" )
        private synchronized Map<Integer, K> items()
            throws BGException
        {
            if( items == null )
            {
                Map<Integer, K> result = new LinkedHashMap<>();
                for( Id item : loader.load( context ) )
                {
                    result.put( item.getId(), (K)item );
                }
                items = result;
            }
            return items;
        }

        @Override
        public K get( int id )
            throws BGException
        {
            return items().get( id );
        }

        @Override
        public K get( String titleMask )
            throws BGException
        {
            for( K item : items().values() )
            {
                if( item instanceof IdTitle && Objects.equals( ((IdTitle)item).getTitle(), titleMask ) )
                {
                    return item;
                }
            }
            return null;
        }

        @Override
        public List<K> list()
            throws BGException
        {
            return List.copyOf( items().values() );
        }

        @Override
        public synchronized void update( K item )
            throws BGException
        {
            loader.update( context, item );
            items = null;
        }

        @Override
        public synchronized int delete( int id )
            throws BGException
        {
            loader.delete( context, id );
            items = null;
            return 1;
        }
    }

    public <K extends Id> Directory<K> getDirectory( Class<K> clazz, int moduleId )
        throws BGException
    {
        return getDirectory( clazz );
    }

    private Object customer;
    private int customerId;
    private int objectId;

    /**
     * Контрагент, с которым работает экран (передаётся вложенным контекстам).
     */
    public Object getCustomer()
    {
        return customer;
    }

    public void setCustomer( Object customer )
    {
        this.customer = customer;
    }

    public int getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId( int customerId )
    {
        this.customerId = customerId;
    }

    /**
     * Объект договора, с которым работает экран.
     */
    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId( int objectId )
    {
        this.objectId = objectId;
    }

}
