/*
 * Dialog that edits one date parameter. It shows the parameter title and, when the current value
 * in data is an EntityAttrDate, that date formatted. On apply the text is parsed as dd.MM.yyyy.
 * For a contract parameter the value is sent straight to ContractService and the contract tree is
 * told to refresh. For other entity types the result is left in data.value for the caller.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JTextField;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * Параметр-дата: дата dd.MM.yyyy; пустая дата удаляет значение. Текущее значение - в data.value.
 */
public class ContractParamDateEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private final JTextField date = new JTextField( 10 );

    public ContractParamDateEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data );
    }

    @Override
    public void doDialogPanel()
    {
        panel.removeAll();
        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        addField( "Дата (дд.мм.гггг):", date );
        if( data.getValue() instanceof EntityAttrDate )
        {
            date.setText( TimeUtils.formatDate( ((EntityAttrDate)data.getValue()).getValue() ) );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        String text = date.getText().trim();
        Date value = TimeUtils.parseDate( text, "dd.MM.yyyy" );
        // Empty text parses to null and is allowed, meaning the value is cleared; only non-empty
        // text that fails to parse, such as "abc", stops the apply.
        if( !text.isEmpty() && value == null )
        {
            ClientUtils.showErrorMessageDialog( "Неверная дата: " + text );
            return false;
        }
        // The attribute is built even when the date is null, so a contract parameter is sent with
        // a null value to clear it.
        EntityAttrDate attr = new EntityAttrDate( data.contractId, data.parameterId, value );
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterUpdate( data.contractId, attr );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;
            default:
                // For other entity types a null date leaves data.value null instead of an
                // attribute without a date.
                data.value = value != null ? attr : null;
                break;
        }
        return true;
    }
}
