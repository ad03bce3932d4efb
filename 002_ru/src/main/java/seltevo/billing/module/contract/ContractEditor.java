package seltevo.billing.module.contract;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.common.Utils;

/**
 * Карточка договора: вкладка главного окна с кодом "contract_<cid>", внутри - вкладки договора.
 */
public class ContractEditor
    extends BGTabPanel
{
    private final JTabbedPane tabs = new JTabbedPane();

    public ContractEditor( int cid )
    {
        this( cid, null );
    }

    /**
     * @param tabClass class of the card tab to open first, or null
     */
    public ContractEditor( int cid, String tabClass )
    {
        super( "contract_" + cid, "Договор " + cid );
        setContractId( cid );
        setLayout( new BorderLayout() );
        add( tabs, BorderLayout.CENTER );
        if( tabClass != null )
        {
            chooseTab( tabClass );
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
                return (ContractPanel)tabs.getComponentAt( i );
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
