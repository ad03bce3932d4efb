/*
 * Dialog that edits an e-mail parameter as text, one address per line. When the panel is built, a
 * contract parameter's current value is re-read from ContractService; for other entity types it
 * comes from data. Each contact is written on its own line using its text form. On apply, line
 * breaks become commas, EntityAttrEmail.parse splits the text into contacts, and check runs before
 * the value is sent to the server or kept in data.value.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Параметр e-mail: адреса по строке "Имя &lt;адрес&gt;" (или просто адрес); без адресов значение удаляется.
 */
public class ContractParamEmailEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private final JTextArea addresses = new JTextArea( 5, 40 );

    public ContractParamEmailEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data );
    }

    @Override
    public void doDialogPanel()
    {
        panel.removeAll();
        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JLabel( "Адреса, по одному в строке: Имя <адрес>" ), new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( addresses ), new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        // If loading fails, the error is shown in a message box and the area keeps its earlier
        // text, empty on first build.
        try
        {
            EntityAttr value = data.getValue();
            if( data.entityType == ru.seltevo.oss.kernel.entity.common.bean.EntityType.CONTRACT_PARAMETER )
            {
                // For a contract parameter the server's stored value replaces the one in data
                // before the text is filled.
                value = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
            }
            StringBuilder text = new StringBuilder();
            if( value instanceof EntityAttrEmail )
            {
                ((EntityAttrEmail)value).getContactList().forEach( contact -> text.append( contact ).append( '\n' ) );
            }
            addresses.setText( text.toString() );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // Joining the lines with commas lets parse read them as one comma-separated list; two
        // lines "x" and "y" become "x,y".
        EntityAttrEmail value = EntityAttrEmail.parse( data.contractId, data.parameterId, addresses.getText().replace( '\n', ',' ) );
        // check runs before anything is saved, so an exception from it ends the apply with nothing
        // sent or stored.
        EntityAttrEmail.check( value );
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterUpdate( data.contractId, value );
                EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );
                break;
            default:
                // An empty contact list is kept as null rather than as an empty attribute.
                data.value = value.getContactList().isEmpty() ? null : value;
                break;
        }
        return true;
    }
}
