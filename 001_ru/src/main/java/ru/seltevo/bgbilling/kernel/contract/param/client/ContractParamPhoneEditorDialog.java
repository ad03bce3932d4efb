/*
 * Dialog that edits a phone parameter as text, one number per line, with an optional comment after
 * a semicolon. A contract parameter's current value is re-read from ContractService; for other
 * entity types it is taken from data. Each contact is written as "phone; comment", or as the phone
 * alone when the comment is blank. On apply the lines are parsed back into an EntityAttrPhone.
 * That value is sent to the server for a contract parameter and left in data.value otherwise. The
 * formats string is only shown in the hint label.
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
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Параметр-телефон: номера по строке "номер; комментарий"; форматы номеров (настройка сервера phones.formats) - подсказкой.
 * Без номеров значение удаляется.
 */
public class ContractParamPhoneEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    private final String formats;
    private final JTextArea phones = new JTextArea( 5, 40 );

    public ContractParamPhoneEditorDialog( String title, ContractParamEditorData data, String formats )
    {
        super( title, data );
        this.formats = formats;
    }

    @Override
    public void doDialogPanel()
    {
        panel.removeAll();
        panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // The "(formats: ...)" suffix is added only when formats is not blank.
        panel.add( new JLabel( "Номера, по одному в строке: номер; комментарий" + (Utils.notBlankString( formats ) ? " (форматы: " + formats + ")" : "") ),
            new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( phones ), new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
        try
        {
            EntityAttr value = data.getValue();
            if( data.entityType == ru.seltevo.oss.kernel.entity.common.bean.EntityType.CONTRACT_PARAMETER )
            {
                value = data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
            }
            StringBuilder text = new StringBuilder();
            if( value instanceof EntityAttrPhone )
            {
                for( EntityAttrPhone.PhoneContact contact : ((EntityAttrPhone)value).getContactList() )
                {
                    // The "; " separator is written only for a non-blank comment, so reading the
                    // text back gives the same phone and comment.
                    text.append( contact.getPhone() ).append( Utils.notBlankString( contact.getComment() ) ? "; " + contact.getComment() : "" ).append( '\n' );
                }
            }
            phones.setText( text.toString() );
        }
        catch( Exception ex )
        {
            // If loading fails, the error is shown and the area keeps its earlier text, empty on
            // first build.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        EntityAttrPhone value = new EntityAttrPhone( data.contractId, data.parameterId );
        // Blank lines are skipped; the text is split only on \n, and any \r left at a line end is
        // removed by trim.
        for( String line : phones.getText().split( "\n" ) )
        {
            if( Utils.notBlankString( line ) )
            {
                // Only the first semicolon splits the line; "123; home; work" gives phone "123"
                // and comment "home; work", and a line without ';' gives an empty comment.
                int pos = line.indexOf( ';' );
                value.addContact( (pos < 0 ? line : line.substring( 0, pos )).trim(), pos < 0 ? "" : line.substring( pos + 1 ).trim() );
            }
        }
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
