/*
 * Runs a proposed contract status change past the event system before it is applied. The check is
 * sent as a ContractStatusChangingCheck event through EventProcessor. The result code that comes
 * back is turned into an exception, a confirmation request written into the caller's map, or
 * approval.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangingCheck;

public class ServerStatusUtil
{
    public static boolean checkStatusChange( int contractId, int userId, ContractStatus contractStatus, boolean confirmChecked, Map<String, String> result )
        throws BGMessageException, BGException
    {
        // Unpacks the ContractStatus fields and passes them to the full overload.
        return checkStatusChange( contractId, userId, contractStatus.getStatus(), contractStatus.getDateFrom(), contractStatus.getDateTo(), contractStatus.getComment(), confirmChecked, result );
    }

    public static boolean checkStatusChange( int contractId, int userId, int status, Date dateFrom, Date dateTo, String comment, boolean confirmChecked, Map<String, String> result )
        throws BGException, BGMessageException
    {
        ContractStatusChangingCheck contractStatusChangingCheck = new ContractStatusChangingCheck( contractId, userId, status, dateFrom, dateTo, comment, confirmChecked );
        // The event object returned by request is the one whose result and message are read below,
        // so the reassignment is required.
        contractStatusChangingCheck = EventProcessor.getInstance().request( contractStatusChangingCheck );

        if( contractStatusChangingCheck.getResult() == 1 )
        {
            // Code 1 means the change is refused: the handler's message reaches the caller as a
            // BGMessageException.
            throw new BGMessageException( contractStatusChangingCheck.getMessage() );
        }
        else if( contractStatusChangingCheck.getResult() == 2 )
        {
            // Code 2 asks for confirmation: "result"="confirm" and the message go into the map,
            // and false tells the caller not to apply the change yet.
            result.put( "result", "confirm" );
            result.put( "message", contractStatusChangingCheck.getMessage() );
            return false;
        }
        else if( contractStatusChangingCheck.getResult() == 0 && contractStatusChangingCheck.getMessage() != null )
        {
            // Code 0 with a message approves the change but passes the message on through the map.
            result.put( "message", contractStatusChangingCheck.getMessage() );
        }
        // Any other code, or 0 with no message, approves the change and leaves the map untouched.
        return true;
    }
}
