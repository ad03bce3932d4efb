/*
 * Server side of the cabinet settings service. webMenuList reads the menus through WebMenuDao and
 * can prepend a default entry with id -1. Limit lowering offers a single handler,
 * ContractLimitManager. Both parameter methods first reject any other class name with a
 * BGMessageException. They then read the current values from setup by key, with an empty string
 * when a value is unset.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.common.model.BGHandlerParameter;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService" )
public class BGWebServiceImpl
    extends AbstractService
    implements BGWebService
{
    @Override
    public List<WebMenu> webMenuList( boolean withDefault )
        throws BGException
    {
        // The DAO's close is empty, so this block does not close the connection from
        // getConnection.
        try( WebMenuDao dao = new WebMenuDao( getConnection() ) )
        {
            List<WebMenu> result = dao.list();
            if( withDefault )
            {
                // Inserted at index 0 so that the default comes first; for example, [A, B] becomes
                // [default -1, A, B].
                result.add( 0, new WebMenu( -1, "По умолчанию" ) );
            }
            return result;
        }
    }

    /** параметры блока contract.limit.N, по которым ContractLimitManager разрешает понижение лимита */
    private static final String[][] LIMIT_GROUP_KEYS = { { "groups", "Метки договоров" }, { "maxnotpayoffed", "Непогашенных понижений, не более" },
        { "maxpartialpayoffed", "Частично погашенных понижений, не более" }, { "maxexpiredforblock", "Просроченных понижений до блокировки" },
        { "mindays", "Срок, дней, от" }, { "maxdays", "Срок, дней, до" }, { "delaydays", "Дней между понижениями" }, { "minsumm", "Сумма понижения от" },
        { "maxsumm", "Сумма понижения до" }, { "minlimit", "Лимит не ниже" } };

    @Override
    public List<KeyValue> webLimitHandlers()
        throws BGException
    {
        List<KeyValue> result = new ArrayList<>();
        // The only handler offered. Its key is the class name that checkLimitHandler expects back.
        result.add( new KeyValue( ContractLimitManager.class.getName(), "Понижение лимита абонентом" ) );
        return result;
    }

    @Override
    public List<BGHandlerParameter> webLimitHandlerGeneralParameters( String className )
        throws BGException
    {
        checkLimitHandler( className );
        List<BGHandlerParameter> result = new ArrayList<>();
        // Each pair is a setup key followed by its label, and the value is read with an empty
        // default.
        for( String[] key : new String[][] { { "limit.max.nopayed.msg", "Сообщение: превышено число просроченных понижений" },
            { "limit.max.current.msg", "Сообщение: превышено число непогашенных понижений" }, { "limit.delay.msg", "Сообщение: понижение пока недоступно" } } )
        {
            result.add( new BGHandlerParameter( key[0], key[1], setup.get( key[0], "" ) ) );
        }
        return result;
    }

    @Override
    public List<BGHandlerParameter> webLimitHandlerGroupParameters( String className, String groupKey )
        throws BGException
    {
        checkLimitHandler( className );
        List<BGHandlerParameter> result = new ArrayList<>();
        for( String[] key : LIMIT_GROUP_KEYS )
        {
            // Keys are built per group; for example, groupKey 2 with maxsumm gives
            // contract.limit.2.maxsumm.
            String name = "contract.limit." + groupKey + "." + key[0];
            result.add( new BGHandlerParameter( name, key[1], setup.get( name, "" ) ) );
        }
        return result;
    }

    private static void checkLimitHandler( String className )
        throws BGMessageException
    {
        // An exact match on the fully qualified name is required. A null name also fails, and the
        // message then ends in "null".
        if( !ContractLimitManager.class.getName().equals( className ) )
        {
            throw new BGMessageException( "Обработчик не найден: " + className );
        }
    }
}
