/*
 * Logs in and asks BGWebService, through a client port, about the web cabinet's limit handlers.
 * The first handler must be ContractLimitManager. Its first group parameter for group "1" must be
 * contract.limit.1.groups=999999, and it must have three general parameters. An unknown handler
 * name must fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.common.model.BGHandlerParameter;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The limit handlers of the web cabinet's editor (WebLimitManageConfig) from the test server through BGWebService.
 */
public class WebMenuEditorTest
{
    @Test
    void limitHandlerAndItsGroupParameters()
        throws Exception
    {
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        BGWebService service = new ClientContext( "admin", 0, 0, null ).getPort( BGWebService.class );
        // The handler is named by its full class name, the key the first entry must carry.
        String handler = ContractLimitManager.class.getName();
        assertEquals( handler, service.webLimitHandlers().get( 0 ).getKey() );
        BGHandlerParameter groups = service.webLimitHandlerGroupParameters( handler, "1" ).get( 0 );
        assertEquals( "contract.limit.1.groups=999999", groups.getKey() + "=" + groups.getValue() );
        assertEquals( 3, service.webLimitHandlerGeneralParameters( handler ).size() );
        // The error message must include the unknown name that was passed in.
        assertEquals( "Обработчик не найден: no.such.Handler", assertThrows( BGException.class, () -> service.webLimitHandlerGeneralParameters( "no.such.Handler" ) ).getMessage() );
    }
}
