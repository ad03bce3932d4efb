package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Смена статуса абонентом: разрешённые переходы contract.status.web.change ("из:в;..."),
 * сменить статус можно не раньше чем через contract.status.web.change.days дней (по умолчанию - с сегодня).
 */
public class WebStatusChangeRules
{
    private final List<String[]> transitions;
    private final int days;

    public WebStatusChangeRules( ParameterMap setup )
    {
        transitions = Utils.stringToPairs( setup.get( "contract.status.web.change", "" ), ";", ":" );
        days = setup.getInt( "contract.status.web.change.days", 0 );
    }

    /**
     * Статусы, которые участвуют в разрешённых переходах.
     */
    public Set<Integer> getChangeableStatusIds()
    {
        Set<Integer> result = new HashSet<>();
        for( String[] pair : transitions )
        {
            result.add( Utils.parseInt( pair[0] ) );
            result.add( Utils.parseInt( pair[1] ) );
        }
        return result;
    }

    public boolean isStatusChangeAllow( int fromStatus, int toStatus )
    {
        for( String[] pair : transitions )
        {
            if( Utils.parseInt( pair[0] ) == fromStatus && Utils.parseInt( pair[1] ) == toStatus )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Самая ранняя дата смены статуса status; null - из него переходов нет.
     */
    public Date getFromStatusChangeDate( int status )
    {
        for( String[] pair : transitions )
        {
            if( Utils.parseInt( pair[0] ) == status )
            {
                return TimeUtils.clear_HOUR_MIN_MIL_SEC( TimeUtils.addDays( new Date(), days ) );
            }
        }
        return null;
    }
}
