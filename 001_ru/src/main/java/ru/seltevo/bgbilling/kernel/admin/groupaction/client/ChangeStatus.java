/*
 * Group operation item that gives one new status to a whole batch of contracts. jbInit builds the
 * form: a note above a StatusControlPanel. setData fills that panel with the server's status list.
 * doItemOperation turns the comma-separated contract ids into ints, sends them in one
 * changeContractStatus call and, on success, publishes an UpdateContractTreeEvent. The status
 * service port is created on first use and kept for later calls.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTextArea;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;

public class ChangeStatus
    extends ContractGroupOperation.ContractGroupOperationItem
{
    /**
     * Stays null until jbInit runs, so setData checks it and does nothing if the form is not built
     * yet.
     */
    private StatusControlPanel statusControl = null;
    private ContractStatusService contractStatusService = null;

    public ChangeStatus()
    {
        super( new GridBagLayout() );
    }

    protected void jbInit()
        throws Exception
    {
        statusControl = new StatusControlPanel( false );
        JTextArea area = getTextArea( "\u0418\u0437\u043c\u0435\u043d\u044f\u044e\u0442\u0441\u044f \u0442\u0430\u0431\u043b\u0438\u0446\u044b contract_status" );
        // Width is fixed at 20 so the note's long text cannot widen the grid column. Height comes
        // from the area's own size.
        area.setMinimumSize( new Dimension( 20, area.getMinimumSize().height ) );
        area.setPreferredSize( new Dimension( 20, area.getPreferredSize().height ) );

        add( area,
            new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        // weightx 1.0 gives the status panel all extra width, while the note keeps weight 0.
        add( statusControl,
            new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );

    }

    @Override
    protected void setData()
    {
        if( statusControl != null )
        {
            try
            {
                // If loading fails, the error is shown in a dialog and the panel keeps whatever
                // list it had.
                statusControl.setStatusList( getContext().getWebService(ContractStatusService.class, 0).statusList() );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
    }

    @Override
    protected boolean doItemOperation( String cids )
    {
        // A start date is required. Without one the method returns false before any id parsing or
        // server call.
        if( statusControl.getDateFrom() == null )
        {
            ClientUtils.showErrorMessageDialog( "\u0423\u043A\u0430\u0436\u0438\u0442\u0435 \u043D\u0430\u0447\u0430\u043B\u043E \u043F\u0435\u0440\u0438\u043E\u0434\u0430" ); //$NON-NLS-1$
            return false;
        }
        // For example, "12, 15,7" gives [12, 15, 7], because trim removes the spaces. Any part
        // that is not an integer makes Integer.valueOf throw NumberFormatException.
        String[] mas = cids.split( "," ); //$NON-NLS-1$
        int[] cidsMass = new int[mas.length];
        for( int i = 0; i < mas.length; i++ )
        {
            cidsMass[i] = Integer.valueOf( mas[i].trim() );
        }

        try
        {
            // All ids go in a single call. On BGException the error is shown and false is
            // returned, so the tree refresh below is skipped.
            getContractStatusService()
                .changeContractStatus( cidsMass, statusControl.getStatusId(), statusControl.getDateFrom(), statusControl.getDateTo(),
                    statusControl.getComment(), true );
        }
        catch( BGException e )
        {
            ClientUtils.showErrorMessageDialog( e );
            return false;
        }

        // Runs only after the server call succeeded.
        EventBus.publish( new UpdateContractTreeEvent( 0, -1 ) );

        return true;
    }

    @Override
    protected String getOperationTitle()
    {
        return "\u0418\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0435 \u0441\u0442\u0430\u0442\u0443\u0441\u0430"; //$NON-NLS-1$
    }

    /**
     * Created on first use and then reused.
     */
    private ContractStatusService getContractStatusService()
    {
        if( contractStatusService == null )
        {
            contractStatusService = getContext().getPort( ContractStatusService.class );
        }
        return contractStatusService;
    }
}
