/*
 * Client-side helper that changes the status of several contracts through the
 * ContractStatusService web service. It can take two steps: an unconfirmed request first, then, if
 * the server returns result "confirm" and the user answers Yes, the same request again marked as
 * confirmed. Any other outcome ends after the first call.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.Component;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;

/**
 * Смена статуса договоров с клиента: если сервер просит подтверждения (result=confirm), вопрос
 * (message) задаётся пользователю и при согласии смена отправляется ещё раз подтверждённой.
 */
public class ClientStatusUtil
{
    /**
     * @return true - статус изменён
     */
    public static boolean changeStatusOnServer( Component parent, ClientContext context, int[] contractIds, int statusId, Date dateFrom, Date dateTo, String comment )
    {
        try
        {
            ContractStatusService service = context.getWebService( ContractStatusService.class, 0 );
            // The final false sends the request unconfirmed, so the server can ask for
            // confirmation instead of applying the change.
            Map<String, String> result = service.changeContractStatus( contractIds, statusId, dateFrom, dateTo, comment, false ).getMap();
            if( "confirm".equals( result.get( "result" ) ) )
            {
                // No or a closed dialog returns false, and the second request is not sent.
                if( JOptionPane.showConfirmDialog( parent, result.get( "message" ), "Смена статуса", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
                {
                    return false;
                }
                // The arguments are the same as before, with true marking the change as confirmed.
                result = service.changeContractStatus( contractIds, statusId, dateFrom, dateTo, comment, true ).getMap();
            }
            // A message in the final reply, for example a warning, is shown even though the change
            // has gone through.
            if( result.get( "message" ) != null )
            {
                ClientUtils.showMessageDialog( result.get( "message" ) );
            }
            return true;
        }
        catch( Exception ex )
        {
            // Any failure, including a service lookup or a web service error, is shown to the user
            // and reported as false rather than thrown.
            ClientUtils.showErrorMessageDialog( ex );
            return false;
        }
    }
}
