/*
 * Reads contract status definitions from the server configuration each time they are requested.
 * getStatusList parses the code:title pairs. getManualStatusList filters those pairs to the codes
 * listed for manual setting. getStatusTitle looks up a single code. Nothing is cached, so
 * configuration changes take effect on the next call.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Статусы договоров из конфигурации: contract.status.list ("код:название;..."), устанавливаемые вручную -
 * contract.status.manual (коды через запятую), правила смены статуса абонентом - WebStatusChangeRules.
 */
public class StatusCache
{
    /**
     * Fallback used when the configuration has no contract.status.list entry, in the format
     * "code:title;code:title".
     */
    public static final String DEFAULT_STATUS_LIST = "0:Активен;1:В отключении;2:Отключен;3:Закрыт;4:Приостановлен;5:В подключении";

    /**
     * Holds no fields, so the single shared instance carries no state; every getter reads the
     * current configuration.
     */
    private static final StatusCache instance = new StatusCache();

    public static StatusCache getInstance()
    {
        return instance;
    }

    public List<Status> getStatusList()
    {
        List<Status> result = new ArrayList<>();
        // The string is parsed again on every call, so callers in a loop should keep the result.
        for( String[] pair : Utils.stringToPairs( Setup.getSetup().get( "contract.status.list", DEFAULT_STATUS_LIST ), ";", ":" ) )
        {
            result.add( new Status( Utils.parseInt( pair[0] ), pair[1] ) );
        }
        return result;
    }

    public List<Status> getManualStatusList()
    {
        // If contract.status.manual is not set, codes 0, 3 and 4 are allowed. A listed code that
        // is not in the status list adds nothing.
        Set<Integer> manual = Utils.toIntegerSet( Setup.getSetup().get( "contract.status.manual", "0,3,4" ) );
        List<Status> result = new ArrayList<>();
        for( Status status : getStatusList() )
        {
            if( manual.contains( status.getId() ) )
            {
                result.add( status );
            }
        }
        return result;
    }

    /**
     * Название статуса, для неизвестного - его код.
     */
    public String getStatusTitle( int id )
    {
        for( Status status : getStatusList() )
        {
            if( status.getId() == id )
            {
                return status.getTitle();
            }
        }
        // An unknown code falls back to its digits, so code 7 with no entry returns "7".
        return String.valueOf( id );
    }

    public WebStatusChangeRules getWebStatusChangeRules()
    {
        // A new rules object is built on each call from the setup as it is at that moment.
        return new WebStatusChangeRules( Setup.getSetup() );
    }
}
