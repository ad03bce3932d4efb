package seltevo.billing.module.contract;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;
import ru.seltevo.common.Utils;
import seltevo.billing.module.contract.status.ContractSubPanel_Status;

import seltevo.billing.module.contract.object.ContractObjectEditor;

/**
 * Карточка договора: вкладка главного окна с кодом "contract_<cid>", внутри - вкладки договора (первая - "Параметры").
 * Заголовок - номер договора, атрибут "contractComment" - его комментарий.
 */
public class ContractEditor
    extends BGTabPanel
{
    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * Параметры договора перечитываются, когда диалоги сообщают об изменении договора (EventBus держит подписчика слабой ссылкой).
     */
    private EventSubscriber<UpdateContractTreeEvent> updateSubscriber;

    public ContractEditor( int cid )
    {
        this( cid, null );
    }

    /**
     * @param tabClass class of the card tab to open first, or null
     */
    public ContractEditor( int cid, String tabClass )
    {
        this( cid, tabClass, load( cid ) );
    }

    private ContractEditor( int cid, String tabClass, Contract contract )
    {
        super( "contract_" + cid, "Договор " + (contract != null ? contract.getTitle() : String.valueOf( cid )) );
        setContractId( cid );
        setContext( new ClientContext( "contract", 0, cid, null ) );
        setAttr( "contractComment", contract != null ? contract.getComment() : "" );
        setLayout( new BorderLayout() );
        add( tabs, BorderLayout.CENTER );

        ContractParamPanel parameters = new ContractParamPanel();
        parameters.init( "contract", 0, cid );
        tabs.addTab( "Параметры", parameters );
        parameters.setData();

        ContractObjectEditor objects = new ContractObjectEditor();
        objects.init( "contract", 0 );
        objects.setContractId( cid );
        tabs.addTab( "Объекты", objects );
        objects.setData();
        updateSubscriber = e -> {
            if( e.getContractId() == cid )
            {
                parameters.setData();
            }
        };
        EventBus.subscribe( UpdateContractTreeEvent.class, updateSubscriber );

        ContractSubPanel_Status status = new ContractSubPanel_Status();
        status.init( this );
        tabs.addTab( "Статус", status );
        status.setData();

        ContractScriptLogPanel scriptLog = new ContractScriptLogPanel( false );
        tabs.addTab( "Лог скриптов", scriptLog );
        SwingUtilities.invokeLater( () -> scriptLog.performAction( "refresh" ) );

        if( tabClass != null )
        {
            chooseTab( tabClass );
        }
    }

    private static Contract load( int cid )
    {
        try
        {
            return new ClientContext( "contract", 0, cid, null ).getWebService( ContractService.class, 0 ).contractGet( cid );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            return null;
        }
    }

    /**
     * Selects the card tab of the class, creating it if it is not open; null if it cannot be
     * created.
     */
    public ContractPanel chooseTab( String className )
    {
        for( int i = 0; i < tabs.getTabCount(); i++ )
        {
            if( tabs.getComponentAt( i ).getClass().getName().equals( className ) )
            {
                tabs.setSelectedIndex( i );
                return tabs.getComponentAt( i ) instanceof ContractPanel ? (ContractPanel)tabs.getComponentAt( i ) : null;
            }
        }
        ContractPanel panel = Utils.newInstance( className, ContractPanel.class );
        if( panel != null )
        {
            panel.setContractId( getContractId() );
            tabs.addTab( panel.getClass().getSimpleName(), panel );
            tabs.setSelectedComponent( panel );
        }
        return panel;
    }
}
