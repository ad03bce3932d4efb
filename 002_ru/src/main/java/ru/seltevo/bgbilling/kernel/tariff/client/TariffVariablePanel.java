/*
 * Lists a contract tariff's variables with their default and own values, keeping the full list in
 * vars and showing a filtered copy in the table. showTariffVariables reloads vars from
 * ContractTariffService and applies the "only set" filter; a double click opens an input dialog
 * whose result is saved or deleted through the same service, after which the list is reloaded.
 * contractTariffId remembers which tariff to reload after an edit.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Переменные тарифа договора: значения переменных плана на выбранном тарифе. Двойной щелчок - задать значение
 * (пустое - значение по умолчанию); "только заданные" - скрыть переменные без своего значения.
 */
public class TariffVariablePanel
    extends BGUPanel
{
    /**
     * Full unfiltered list; the table model receives only the filtered view built by
     * doFilterTariffVariables.
     */
    private final List<ContractTariffVar> vars = new ArrayList<>();
    private final JCheckBox onlySet = new JCheckBox( "только заданные" );
    /**
     * 0 means no tariff is shown.
     */
    private int contractTariffId = 0;

    private final BGTableModel<ContractTariffVar> model = new BGTableModel<>( TariffVariablePanel.class.getName() )
    {
        @Override
        protected void initColumns()
        {
            addColumn( "Переменная", 100, 200, -1, "title", true );
            addColumn( "По умолчанию", 100, 150, -1, "defaultValue", true );
            addColumn( "Значение", 100, 150, -1, "value", true );
        }
    };

    @Override
    protected void jbInit()
    {
        BGUTable table = new BGUTable( model );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // Only a left double click edits, and it edits the selected row.
                if( e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton( e ) )
                {
                    editValue( model.getSelectedRow() );
                }
            }
        } );
        // Toggling the checkbox refilters the cached list without calling the service.
        onlySet.addActionListener( e -> doFilterTariffVariables() );
        JScrollPane scrollPane = new JScrollPane( table );
        scrollPane.setPreferredSize( new Dimension( 400, 120 ) );
        setLayout( new BorderLayout() );
        add( onlySet, BorderLayout.NORTH );
        add( scrollPane, BorderLayout.CENTER );
    }

    /**
     * Переменные тарифа договора с кодом contractTariffId (0 - ни одного).
     */
    public void showTariffVariables( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        // Old variables are cleared first, so a failed load or an id of 0 leaves the table empty.
        clearContractTariffVars();
        if( contractTariffId > 0 )
        {
            try
            {
                vars.addAll( getContext().getWebService( ContractTariffService.class, 0 ).contractTariffVars( contractTariffId ) );
            }
            catch( BGException ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        }
        doFilterTariffVariables();
    }

    public void clearContractTariffVars()
    {
        vars.clear();
    }

    public void doFilterTariffVariables()
    {
        // With the box unchecked every variable passes; checked, only variables with a non-null
        // own value remain.
        model.setData( vars.stream().filter( var -> !onlySet.isSelected() || var.getValue() != null ).toList() );
    }

    private void editValue( ContractTariffVar var )
    {
        if( var == null )
        {
            return;
        }
        // Prefilled with the variable's own value, or with the default when it has none.
        Object value = JOptionPane.showInputDialog( this, var.getTitle() + ":", "Значение переменной", JOptionPane.QUESTION_MESSAGE, null, null,
                                                    var.getValue() != null ? var.getValue() : var.getDefaultValue() );
        // Null means the dialog was cancelled, and nothing is sent.
        if( value == null )
        {
            return;
        }
        try
        {
            ContractTariffService service = getContext().getWebService( ContractTariffService.class, 0 );
            // Blank input clears the own value and deletes it, so the default applies again; other
            // input is trimmed, e.g. " 5 " is stored as "5".
            var.setValue( value.toString().isBlank() ? null : value.toString().trim() );
            if( var.getValue() == null )
            {
                service.contractTariffVarDelete( var );
            }
            else
            {
                service.contractTariffVarUpdate( var );
            }
        }
        catch( BGException ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        // Reloads from the service whether or not the save succeeded, so the table shows what is
        // stored.
        showTariffVariables( contractTariffId );
    }
}
